package ch.dalbenex.util;

/**
 * Rounds either up or down. The semantic of the 'down' rounding is the same as the 'floor' method and for
 * the 'up' rounding, the same as the 'ceiling' method.
 * 
 * The 'divide' methods are working on negative numbers to, and the negative result is rounded.
 */
public enum Round
{
   UP
   {
      @Override
      public long round(double value)
      {
         // The cast saturates at Long.MIN_VALUE and Long.MAX_VALUE and maps NaN to 0.
         return (long) Math.ceil(value);
      }

      @Override
      public int divide(int value, int div)
      {
         // Signs differ or value is 0: the exact quotient is not positive, so truncation toward
         // zero already rounds up.
         if (Integer.signum(value) != Integer.signum(div))
         {
            // Truncates towards zero
            return value / div;
         }
         else
         {
            // Same signs: adding div minus one unit before truncating gives the ceiling. Example:
            // 7/2 gives (7+2-1)/2 = 4, and -7/-2 gives (-7-2+1)/-2 = 4.
            return (value + div - Integer.signum(div)) / div;
         }
      }

      @Override
      public long divide(long value, long div)
      {
         if (Long.signum(value) != Long.signum(div))
         {
            // Truncates towards zero
            return value / div;
         }
         else
         {
            return (value + div - Long.signum(div)) / div;
         }
      }
   },
   DOWN
   {
      @Override
      public long round(double value)
      {
         return (long) Math.floor(value);
      }

      @Override
      public int divide(int value, int div)
      {
         // Same non-zero signs: the quotient is positive, so truncation toward zero is the floor.
         if (Integer.signum(value) == Integer.signum(div))
         {
            // Truncates towards zero
            return value / div;
         }
         else
         {
            // Example: -7/2 gives (-7-2+1)/2 = -4, and 0/2 gives (0-2+1)/2 = 0.
            return (value - div + Integer.signum(div)) / div;
         }
      }

      @Override
      public long divide(long value, long div)
      {
         if (Long.signum(value) == Long.signum(div))
         {
            // Truncates towards zero
            return value / div;
         }
         else
         {
            return (value - div + Long.signum(div)) / div;
         }
      }
   };

   public abstract long round(double value);

   public byte divide(byte value, byte div)
   {
      // Computed in int, then narrowed; -128 / -1 gives 128, which wraps to -128.
      return (byte) divide(value, (int) div);
   }

   public short divide(short value, short div)
   {
      return (short) divide(value, (int) div);
   }

   public abstract int divide(int value, int div);

   public abstract long divide(long value, long div);
}
