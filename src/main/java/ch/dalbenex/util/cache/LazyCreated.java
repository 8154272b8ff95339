package ch.dalbenex.util.cache;

import javax.annotation.CheckForNull;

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
public abstract class LazyCreated<T> extends LazyCreatedThrows<T, RuntimeException> {

   /**
    * The returned carrier's create always yields staticValue. A null staticValue is never cached,
    * so each get calls create again.
    */
   @CheckForNull
   public static <T> LazyCreated<T> createStatic(final T staticValue) {
      return new LazyCreated<T>() {

         @Override
         protected T create() {
            return staticValue;
         }
      };
   }

   /**
    * Create this object. Implement in subclass.
    * 
    * @return a new object
    */
   @Override
   protected abstract T create();

}
