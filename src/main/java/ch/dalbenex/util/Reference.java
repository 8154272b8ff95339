/*
 * Mutable holder for a possibly null value, created only through the create factories; set returns
 * the same holder so calls can be chained, and isNull reports whether the current value is null.
 */
package ch.dalbenex.util;

import javax.annotation.CheckForNull;

public final class Reference<T> implements IReference<T>
{
   @CheckForNull
   private T fValue = null;

   private Reference()
   {
   }

   private Reference(T reference)
   {
      set(reference);
   }

   public static <T> Reference<T> create()
   {
      return new Reference<>();
   }

   public static <T> Reference<T> create(T object)
   {
      return new Reference<>(object);
   }

   public Reference<T> set(@CheckForNull T value)
   {
      fValue = value;
      return this;
   }

   @Override
   @CheckForNull
   public T get()
   {
      return fValue;
   }

   @Override
   public boolean isNull()
   {
      if (fValue != null)
         return false;
      return true;
   }

   @Override
   public String toString()
   {
      return "Reference(" + fValue + ")";
   }
}
