/*
 * Result holder for a completed execution: it keeps the value given at construction, and
 * getOrThrow returns it without ever throwing T despite the declared exception.
 */
package ch.dalbenex.util;

import javax.annotation.Nullable;

public class ExecutionResult<R, T extends Throwable> implements IThrowableResult<R, T> {
  @Nullable
  private final R fResult;

  public ExecutionResult(R result) {
    fResult = result;
  }

  public R getOrThrow() throws T {
    return fResult;
  }

  public static <R, T extends Throwable> ExecutionResult<R, T> create(R result) {
    return new ExecutionResult<R, T>(result);
  }
}
