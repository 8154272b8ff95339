/*
 * Stands in for an IJoinable that is supplied later through set, waiting first for that target and
 * then delegating the join to it.
 */
package ch.dalbenex.util.run;

import ch.dalbenex.util.Assert;

import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;

public class JoinableProxy implements IJoinable {

	@CheckForNull
	private IJoinable fJoinable;

	/**
	 * A negative timeOut waits without limit, since wait(0) has no timeout; null means time ran
	 * out or the thread was interrupted, and an interrupt stays set on the thread.
	 */
	private IJoinable getJoinable(long timeOut) {
		synchronized (this) {
			final long deadline = System.currentTimeMillis() + timeOut;
			// Looping rechecks the field after each wakeup and recomputes the remaining time.
			while (fJoinable == null) {
				final long remaining = deadline - System.currentTimeMillis();
				// A zero timeOut returns null at once if no target has been set.
				if (timeOut >= 0L && remaining <= 0L) {
					return null;
				}
				try {
					wait(timeOut < 0L ? 0L : remaining);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
			return this.fJoinable;
		}
	}

	@Override
	public boolean join() {
		IJoinable joinable = getJoinable(-1L); // no time-out
		
		if(joinable == null) {
			return false;
		}
		
		return joinable.join();
	}

	@Override
	public boolean join(long timeOut, TimeUnit unit) {
		// The deadline is fixed before waiting for the target, so that wait uses up part of the
		// budget; e.g. 500 ms, target set after 200 ms, the delegate gets about 300 ms, never less
		// than zero.
		final long deadline = System.currentTimeMillis() + unit.toMillis(timeOut);
		IJoinable joinable = getJoinable(unit.toMillis(timeOut));
		
		if (joinable == null) {
			return false;
		}
		
		return joinable.join(Math.max(0L, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
	}

	public void set(IJoinable joinable) {
		// Only one non-null target may be set; notifyAll wakes every thread blocked in
		// getJoinable.
		Assert.assertNotNull(joinable);
		
		synchronized (this) {
			// don't overwrite proxied object
			Assert.assertNull("attempt to proxy more than once", fJoinable);

			this.fJoinable = joinable;
			this.notifyAll();
		}
	}

}
