/*
 * Cancellation query for long-running work, with the shared constant NEVER_CANCELLED whose
 * isCanceled always returns false.
 */
package ch.dalbenex.util;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface ICancelStatus {
  boolean isCanceled();

  @ThreadSafe
  static class NeverCancelled implements ICancelStatus {
    public boolean isCanceled() {
      return false;
    }
  }

  ICancelStatus NEVER_CANCELLED = new NeverCancelled();
}
