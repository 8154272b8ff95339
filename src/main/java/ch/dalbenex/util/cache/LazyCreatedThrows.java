package ch.dalbenex.util.cache;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

/**
 * A carrier of a lazily created value. The value is created on first access and
 * cached until cleared.
 * <p>
 * Implementors must provide {@link #create()}.
 * 
 * @param <T>
 *             the type of the carried value
 */
@ThreadSafe
public abstract class LazyCreatedThrows<T, E extends Throwable> {

   private final AtomicReference<T> fReference = new AtomicReference<T>();

   /**
    * A single permit guards creation, so concurrent first calls run create only once for an empty
    * slot.
    */
   private final Semaphore fSemaphore = new Semaphore(1);

   /**
    * Return the cached object. If it was not created yet, create it. Then
    * return it.
    * 
    * @return the object
    * @throws E
    */
   public T get() throws E {
      // Fast path without the semaphore. A non-null value stays in place until clear empties the
      // slot.
      T object = fReference.get();
      if (object != null) {
         return object;
      }
      // Uninterruptible, so get declares only E. The re-read below lets waiting threads return the
      // value the first thread created.
      fSemaphore.acquireUninterruptibly();
      // If create throws, the slot stays empty and finally still releases the permit, so a later
      // get tries again.
      try {
         object = fReference.get();
         if (object == null) {
            object = create();
            // A null from create is stored but counts as empty, so the next get creates again.
            fReference.set(object);
         }
      } finally {
         fSemaphore.release();
      }
      return object;
   }

   /**
    * Clear the cached value, if it was previously created.
    */
   public void clear() {
      // Disposes the current value before emptying the slot. This does not take the semaphore.
      dispose();
      fReference.set(null);
   }

   /**
    * If the value was already initialized, return true.
    * 
    * @return tells if an object was created already, so that a call to
    *         {@link #get()} will not trigger a create.
    */
   public boolean isInitialized() {
      if (fReference.get() != null) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Call {@link #internalDispose(Object)}, if the slot is filled.
    * 
    * @see LazyCreatedThrows#clear()
    */
   public void dispose() {
      if (!isInitialized()) {
         return;
      }
      internalDispose(fReference.get());
   }

   /**
    * Create this object. Implement in subclass.
    * 
    * @return a new object
    * @throws E
    */
   protected abstract T create() throws E;

   /**
    * Dispose the object. Called when cleared. Implement in subclass.
    * <p>
    * Make it public if required.
    * 
    * @param value
    */
   protected void internalDispose(final T value) {
   }

}
