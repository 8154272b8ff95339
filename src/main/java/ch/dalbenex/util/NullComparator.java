/*
 * Comparator that treats all elements as equal, returning 0 for every pair; instance() hands out
 * one shared raw instance, which works for any T because compare never looks at its arguments.
 */
package ch.dalbenex.util;

import java.io.Serializable;
import java.util.Comparator;

public class NullComparator<T> implements Comparator<T>, Serializable
{
   private static final long serialVersionUID = 2L;
   
   @SuppressWarnings("rawtypes")
   private static final Comparator INSTANCE = new NullComparator<>();
   
   @Deprecated
   public NullComparator()
   {  
   }

   @SuppressWarnings("unchecked")
   public static <T> Comparator<T> instance()
   {
      return INSTANCE;
   }

   @Override
   public int compare(T o1, T o2)
   {
      return 0;
   }
}
