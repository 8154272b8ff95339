package ch.dalbenex.util.cache;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.CheckForNull;

import net.jcip.annotations.ThreadSafe;

/**
 * A carrier of a lazily created value. The value is created on first access and
 * cached as WeakReference until the referent is gced.
 * <p>
 * Implementors must provide {@link #create()}.
 * 
 * @param <T>
 *             the type of the carried value
 */
@ThreadSafe
public abstract class RecreatableWeakReference<T> {

   /**
    * Holds only a weak reference, so the value may vanish once no caller keeps it strongly; get
    * then recreates it.
    */
   private final AtomicReference<Reference<T>> fReference = new AtomicReference<Reference<T>>();

   /**
    * Return the cached object. If it was not created yet, create it. Then
    * return it.
    * 
    * @return the object
    */
   public T get() {
      // The local variable keeps the referent strongly reachable until it is returned.
      T object = tryGet();
      if (object != null) {
         return object;
      }
      // Locks on this instance, shared with any subclass code that synchronizes on it. The second
      // tryGet avoids creating twice.
      synchronized (this) {
         object = tryGet();
         if (object == null) {
            object = create();
            fReference.set(new WeakReference<T>(object));
         }
      }
      return object;
   }

   @CheckForNull
   private T tryGet() {
      // Stays null when never created, after clear, or after the referent was collected.
      T object = null;
      final Reference<T> objectRef = fReference.get();
      if (objectRef != null) {
         object = objectRef.get();
      }
      return object;
   }

   /**
    * Clear the cached value, if it was previously created. After this method is
    * called, the next call to {@link #get()} recreates the object.
    */
   public void clear() {
      fReference.set(null);
   }

   /**
    * If the value was already initialized, return true.
    * 
    * @return tells if an object was created already, so that a call to
    *         {@link #get()} will not trigger a create.
    */
   public boolean isInitialized() {
      Reference<T> ref = fReference.get();
      if (ref != null && ref.get() != null) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Create this object. Implement in subclass.
    * 
    * @return a new object
    */
   protected abstract T create();

}
