package ch.dalbenex.util.run;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An object that awaits that the latch operation has finished.
 * <p>
 * The {@link JoinableLatch#join()} method waits until the operation
 * is finished which will be signaled with calling {@link #succeeded()}.
 * <p>
 * When the answer is not required anymore, the object signals this
 * with {@link #canceled()}.
 */
public class JoinableLatch implements IJoinable {

	/**
	 * Holds true after succeeded and false after canceled. Calling either twice, or both, fails
	 * the assertion in setResult.
	 */
	private final AsyncResult<Boolean> fResult = new AsyncResult<Boolean>();

	@Override
	public boolean join() {
		try {
			return fResult.get();
		} catch (InterruptedException e) {
			// The interrupt flag is restored for callers, and the interrupt counts as a failed
			// join.
			Thread.currentThread().interrupt();
			return false;
		} catch (ExecutionException e) {
			return false;
		}
	}

	@Override
	public boolean join(long timeOut, TimeUnit unit) {
		try {
			return fResult.get(timeOut, unit);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		} catch (ExecutionException | TimeoutException e) {
			return false;
		}
	}

	public void succeeded() {
		fResult.setResult(true);
	}

	public void canceled() {
		fResult.setResult(false);
	}

}
