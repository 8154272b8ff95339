/*
 * Integer helpers that saturate instead of overflowing: power-of-two rounding, distance and
 * addition.
 */
package ch.dalbenex.util;

public class MathUtil
{
   private MathUtil()
   {
   }

   /**
    * Values above 2^30 give Integer.MAX_VALUE, and values up to 1, including 0 and negatives, give
    * 1; otherwise the top bit of doubled number - 1 is the smallest power of two at least number,
    * e.g. 5 gives highestOneBit(8) = 8, and 8 gives highestOneBit(14) = 8.
    */
   public static int roundToNextPowerOfTwo(int number)
   {
      if (number > (1 << 30))
      {
         return 0x7FFFFFFF;
      }
      else if (number > 1)
      {
         return Integer.highestOneBit((number - 1) << 1);
      }
      else
      {
         return 1;
      }
   }

   public static long distance(long value1, long value2)
   {
      if (value1 < value2)
      {
         return distance(value2, value1);
      }

      long difference = value1 - value2;
      return difference < 0L ? Long.MAX_VALUE : difference;
   }

   public static long addLimited(long value1, long value2)
   {
      if ((value1 >= 0L) != (value2 >= 0L))
      {
         return value1 + value2; // cannot overflow
      }
      if (value1 >= 0L)
      {
         // Subtracting Long.MAX_VALUE first keeps the same-sign sum in range, e.g. (MAX - 1) + 5
         // gives 4 > 0, so MAX.
         long result = value1 - Long.MAX_VALUE + value2;

         if (result > 0L)
         {
            return Long.MAX_VALUE;
         }
         else
         {
            return result + Long.MAX_VALUE;
         }
      }
      else
      {
         long result = value1 - Long.MIN_VALUE + value2;

         if (0L > result)
         {
            return Long.MIN_VALUE;
         }
         else
         {
            return result + Long.MIN_VALUE;
         }
      }
   }
}
