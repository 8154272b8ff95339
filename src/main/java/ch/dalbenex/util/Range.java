/*
 * Immutable, serializable pair of int bounds with value equality; it counts as empty when both
 * bounds are equal, as the one-argument constructor makes it.
 */
package ch.dalbenex.util;

import java.io.Serializable;

public class Range implements Serializable
{
   private static final long serialVersionUID = -9026225113329360836L;

   private final int fFrom;
   private final int fTo;

   public Range(int from, int to)
   {
      fFrom = from;
      fTo = to;
   }

   public Range(int range)
   {
      fFrom = range;
      fTo = range;
   }

   public int from()
   {
      return fFrom;
   }

   public int to()
   {
      return fTo;
   }

   public boolean isEmpty()
   {
      return fFrom == fTo;
   }

   @Override
   public String toString()
   {
      return "Range(" + from() + "/" + to() + ")";
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      // The hash is 419514787 + 31 * from + to, e.g. Range(1, 2) gives 419514820; int overflow
      // simply wraps.
      int hash = 419514787;

      hash += prime * fFrom + fTo;

      return hash;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }

      // Requires the exact same class, so an instance of a subclass never equals a plain Range.
      if ((obj == null) || (getClass() != obj.getClass()))
      {
         return false;
      }

      final Range other = (Range) obj;

      if (fFrom != other.fFrom)
      {
         return false;
      }

      if (fTo != other.fTo)
      {
         return false;
      }

      return true;
   }
}
