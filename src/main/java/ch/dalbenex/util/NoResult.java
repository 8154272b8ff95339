/*
 * Marker value for results without content; the private constructor keeps NO_RESULT unique.
 */
package ch.dalbenex.util;

public class NoResult
{
   public static final NoResult NO_RESULT = new NoResult();

   private NoResult()
   {
   }
}
