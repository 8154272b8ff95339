/*
 * Per-thread value that nested scopes override and undo in last-in-first-out order. set stores a
 * new value and returns a state remembering the previous one; closing or restoring that state puts
 * the previous value back, or removes the entry when there was none. getOrCreate reuses an
 * existing value through a state that restores nothing, so only the scope that created the value
 * clears it.
 */
package ch.dalbenex.util;

import javax.annotation.CheckForNull;

public class ReentrancyThreadLocal<T>
{
   public static interface IFactory<T>
   {
      public T create();
   }

   public static interface IState<T> extends AutoCloseable
   {
      public T get();

      @Override
      public void close();

      /**
       * Restores the value which was set before this state was created.
       */
      public void restore();

      /**
       * Can be called to know what has been done before.
       */
      @CheckForNull
      public T getOldValueOrNull();
   }

   private static class State<T> implements IState<T>
   {
      private ThreadLocal<T> fThreadLocal;
      private final T fNewValue;
      @CheckForNull
      private final T fOldValue;

      /**
       * Reads the old value before setting the new one, e.g. set(A) on an empty thread keeps null,
       * and a nested set(B) keeps A.
       */
      private State(ThreadLocal<T> threadLocal, T newValue)
      {
         fThreadLocal = threadLocal;
         fOldValue = threadLocal.get();
         fThreadLocal.set(newValue);
         fNewValue = newValue;
      }

      @Override
      public T get()
      {
         return fNewValue;
      }

      @CheckForNull
      @Override
      public T getOldValueOrNull()
      {
         return fOldValue;
      }

      @Override
      public void close()
      {
         restore();
      }

      /**
       * The current value must be this state's, so nested states restore innermost first;
       * restoring A while B is current fails, and clearing fThreadLocal makes a second restore
       * fail.
       */
      @Override
      public void restore()
      {
         Assert.assertNotNull("state cannot be restored twice", fThreadLocal);

         if (fThreadLocal.get() != fNewValue)
         {
            throw Assert.fail("tried to restore states in wrong order");
         }

         if (fOldValue != null)
         {
            fThreadLocal.set(fOldValue);
         }
         else
         {
            fThreadLocal.remove();
         }
         fThreadLocal = null;
      }
   }

   private final ThreadLocal<T> fThreadLocal = new ThreadLocal<>();

   @CheckForNull
   public T getOrNull()
   {
      return fThreadLocal.get();
   }

   public IState<T> set(T value)
   {
      return new State<>(fThreadLocal, value);
   }

   public IState<T> getOrCreate(final IFactory<T> factory)
   {
      final T value = getOrNull();
      if (value == null)
      {
         return set(factory.create());
      }
      else
      {
         // Neither close nor restore touches the thread local here, and the existing value doubles
         // as the reported old value.
         return new IState<T>()
         {
            @Override
            public void close()
            {
            }

            @Override
            public T get()
            {
               return value;
            }

            @Override
            public T getOldValueOrNull()
            {
               return value;
            }

            @Override
            public void restore()
            {
            }
         };
      }
   }
}
