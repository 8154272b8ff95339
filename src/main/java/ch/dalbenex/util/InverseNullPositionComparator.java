/*
 * Wraps a comparator and negates its result whenever either argument is null, moving nulls to the
 * opposite end of the order while non-null pairs keep the base result.
 */
package ch.dalbenex.util;

import java.util.Comparator;

import javax.annotation.CheckForNull;

public class InverseNullPositionComparator<T> implements Comparator<T>
{
   private final Comparator<T> fBaseComparator;

   public InverseNullPositionComparator(Comparator<T> baseComparator)
   {
      fBaseComparator = baseComparator;
   }

   @Override
   public int compare(@CheckForNull T o1, @CheckForNull T o2)
   {
      final int v = fBaseComparator.compare(o1, o2);
      if (o1 == null || o2 == null)
      {
         return -v;
      }
      else
      {
         return v;
      }
   }
}
