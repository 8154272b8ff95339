package ch.dalbenex.util;

import ch.dalbenex.util.listener.IListenerHandle;

import javax.annotation.CheckForNull;

/**
 * An object provider shall provide a single object identified by an identifier. The object provider can
 * notify on changes. If the object cannot be found the result will be 'null'.
 * 
 * @param <I>
 *           Identifier
 * @param <T>
 *           Object
 */
public interface IObjectProvider<I, T>
{
   /**
    * Can return 'null' but can also create a object and return the same object twice.
    */
   @CheckForNull
   public T getObject(I identifier);

   public IListenerHandle addListener(IObjectChangeListener<I, T> listener);

   /**
    * A object provider as singleton. Only the specified object will be provided. It will never be changed
    * and events will never be fired.
    * 
    * The result can be 'null' if no object will be provided for any identifier. It cannot be 'null' if an
    * object will be provided.
    * 
    * @param <I>
    *           Identifier
    * @param <T>
    *           Object
    */
   public static class Singleton<I, T> implements IObjectProvider<I, T>
   {
      /**
       * Returned for every identifier, whichever one is asked for.
       */
      private final T fResult;

      /**
       * @param result
       *           The object which will be delivered. Can be 'null'.
       */
      public Singleton(T result)
      {
         fResult = result;
      }

      public static <I, T> IObjectProvider<I, T> create(T result)
      {
         return new Singleton<>(result);
      }

      /**
       * The listener is never notified since the object will never change.
       */
      @Override
      public IListenerHandle addListener(IObjectChangeListener<I, T> listener)
      {
         // A shared handle is returned because the listener is never stored and nothing can fire.
         return IListenerHandle.DUMMY;
      }

      @Override
      public T getObject(I identifier)
      {
         return fResult;
      }
   }
}
