/*
 * Runs cleanup actions for references enqueued by the garbage collector. References created with
 * the queue from getReferenceQueue land in it once their referent is collected; each dequeued
 * reference that itself implements ICleanupRemovable gets remove called, and other references are
 * dropped. Draining happens through explicit cleanupAll or cleanupOne calls, or through a lazily
 * created shared instance whose daemon thread blocks on the queue forever.
 */
package ch.dalbenex.util;

import java.lang.ref.ReferenceQueue;
import java.util.concurrent.atomic.AtomicReference;

public class ReferenceCleanup
{
   public interface ICleanupRemovable
   {
      public void remove();
   }

   private final ReferenceQueue<Object> fReferenceQueue;

   public ReferenceCleanup()
   {
      fReferenceQueue = new ReferenceQueue<>();
   }

   public ReferenceQueue<Object> getReferenceQueue()
   {
      return fReferenceQueue;
   }

   private static AtomicReference<ReferenceCleanup> sAutoCleanup = new AtomicReference<>();

   public static ReferenceCleanup getAutoCleanup()
   {
      final ReferenceCleanup cleanup = sAutoCleanup.get();
      if (cleanup != null)
      {
         return cleanup;
      }

      return getOrCreateCleanup();
   }

   /**
    * compareAndSet settles races: only the thread that installs its instance starts the daemon
    * thread, while a losing thread discards its instance and returns the winner's.
    */
   private static ReferenceCleanup getOrCreateCleanup()
   {
      final ReferenceCleanup newCleanup = new ReferenceCleanup();

      if (sAutoCleanup.compareAndSet(null, newCleanup))
      {
         startAutoCleanupDaemonThread(newCleanup);
         return newCleanup;
      }

      return sAutoCleanup.get();
   }

   private static void startAutoCleanupDaemonThread(final ReferenceCleanup newCleanup)
   {
      final Thread cleanupThread = new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            while (true)
            {
               newCleanup.waitAndCleanupOne();
            }
         }
      }, "ReferenceCleanupThread");

      // As a daemon, the endless loop does not keep the JVM from exiting.
      cleanupThread.setDaemon(true);
      cleanupThread.start();
   }

   /**
    * Remove all objects from the reference queue and call 'remove' on the objects.
    */
   public void cleanupAll()
   {
      java.lang.ref.Reference<?> poll;
      while ((poll = fReferenceQueue.poll()) != null)
      {
         cleanup(poll);
      }
   }

   /**
    * Remove one object from the reference queue and call 'remove' on the object.
    */
   public void cleanupOne()
   {
      final java.lang.ref.Reference<?> poll = fReferenceQueue.poll();
      if (poll != null)
      {
         cleanup(poll);
      }
   }

   /**
    * Waits until an object is removed from the reference queue and call 'remove' on the object.
    */
   public void waitAndCleanupOne()
   {
      try
      {
         final java.lang.ref.Reference<?> poll = fReferenceQueue.remove();
         cleanup(poll);
      }
      catch (InterruptedException e)
      {
         // The interrupt is only logged; the daemon loop then waits on the queue again.
         Assert.logInfo("Cleanup was interrupted -> ignore");
      }
   }

   private static void cleanup(java.lang.ref.Reference<?> ref)
   {
      final ICleanupRemovable removable = ObjectUtil.castOrNull(ref, ICleanupRemovable.class);

      if (removable != null)
      {
         removable.remove();
      }
   }
}
