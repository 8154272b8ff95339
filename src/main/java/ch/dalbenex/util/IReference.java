package ch.dalbenex.util;

import javax.annotation.CheckForNull;

public interface IReference<T>
{
   /**
    * The result can be 'null'.
    */
   @CheckForNull
   public T get();

   /**
    * Lets callers test for absence without fetching the value.
    */
   public boolean isNull();
}
