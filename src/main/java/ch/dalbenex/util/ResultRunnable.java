/*
 * Runnable that stores the value computed by resultRun for reading afterwards. getResult resets
 * the executed flag, so each run must be followed by one getResult before the next run, and a
 * resultRun that throws leaves the flag unset. wrap adapts a plain Runnable, yielding NO_RESULT.
 */
package ch.dalbenex.util;

import javax.annotation.Nullable;

public abstract class ResultRunnable<T> implements Runnable
{
   private boolean fExecuted = false;
   @Nullable
   private T fResult;

   @Override
   public final void run()
   {
      Assert.assertFalse("already executed", fExecuted);

      fResult = resultRun();

      fExecuted = true;
   }

   @Nullable
   protected abstract T resultRun();

   @Nullable
   public T getResult()
   {
      Assert.assertTrue("never executed", fExecuted);

      fExecuted = false;
      return fResult;
   }

   @Nullable
   public T runAndGetResult()
   {
      run();
      return getResult();
   }

   public boolean isExecuted()
   {
      return fExecuted;
   }

   public static ResultRunnable<NoResult> wrap(final Runnable runnable)
   {
      return new ResultRunnable<NoResult>()
      {
         @Override
         protected NoResult resultRun()
         {
            runnable.run();
            return NoResult.NO_RESULT;
         }
      };
   }
}
