/*
 * Receives progress reports as step counts; NULL_HANDLER is a shared implementation that ignores
 * every report.
 */
package ch.dalbenex.util;

public interface IProgressHandler
{
   public static IProgressHandler NULL_HANDLER = new IProgressHandler.NullProgressHandler();

   public void progress(int numberOfSteps);

   public static class NullProgressHandler implements IProgressHandler
   {
      @Override
      public void progress(int numberOfSteps)
      {
      }
   }
}
