/*
 * Prints one random int drawn from SecureRandom to standard output.
 */
package ch.dalbenex.util;

import java.security.SecureRandom;

public class PrintRandomNumber
{
   public static void main(String[] args)
   {
      SecureRandom secureRandom = new SecureRandom();

      System.out.println(secureRandom.nextInt());
   }
}
