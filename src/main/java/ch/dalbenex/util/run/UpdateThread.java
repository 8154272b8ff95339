/*
 * Runs a task built by the runnable factory on its own low-priority thread once a requested delay
 * has passed without a cancel. schedule, cancel and dispose only set flags under one lock and
 * signal two conditions. run waits for a request, waits out the delay, then builds the task with a
 * cancel status and runs it outside the lock. The thread starts on the first schedule call.
 */
package ch.dalbenex.util.run;

import ch.dalbenex.util.ICancelStatus;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * {@link Thread} implementation that calls a runnable implementation specified by a {@link IRunnableFactory} after
 * the expiration of a configurable delay. The delay can be started using {@link #schedule(long)} and aborted using
 * {@link #cancel()}.
 * 
 */
public class UpdateThread extends Thread implements IUpdateThread {

	private final IRunnableFactory fRunnableFactory;

	private final Lock fLock = new ReentrantLock();
	private final Condition fWaitForSchedule = fLock.newCondition();
	private final Condition fWaitForDelay = fLock.newCondition();

	private long fDelay;
	private boolean fCancel = false;
	private boolean fExit = false;
	/**
	 * Set by schedule and cleared by run before the delay starts, so a schedule call during a
	 * running delay queues exactly one more cycle.
	 */
	private boolean fSchedule = false;

	public UpdateThread(final String name, final IRunnableFactory runnableFactory) {
		super(name);
		fRunnableFactory = runnableFactory;
		setPriority(MIN_PRIORITY);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ch.dalbenex.util.run.IUpdateThread#schedule(long)
	 */
	@Override
	public void schedule(final long delay) {
		fLock.lock();
		try {
			if (!fExit && !isAlive()) start();
			// A request not yet picked up by run keeps its first delay; further calls until then
			// change nothing.
			if (fSchedule) return;
			fDelay = delay;
			fSchedule = true;
			fWaitForSchedule.signal();
		} finally {
			fLock.unlock();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ch.dalbenex.util.run.IUpdateThread#cancel()
	 */
	@Override
	public void cancel() {
		fLock.lock();
		try {
			// A second cancel with no pending request has nothing to stop.
			if (fCancel && !fSchedule) return;
			fCancel = true;
			fSchedule = false;
			fWaitForDelay.signal();
		} finally {
			fLock.unlock();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ch.dalbenex.util.run.IUpdateThread#dispose()
	 */
	@Override
	public void dispose() {
		fLock.lock();
		try {
			fExit = true;
			fWaitForSchedule.signal();
			fWaitForDelay.signal();
		} finally {
			fLock.unlock();
		}
	}

	@SuppressWarnings("null")
	@Override
	public void run() {
		while (true) {
			final Runnable runnable;
			fLock.lock();
			try {
				while (!fSchedule && !fExit) {
					fWaitForSchedule.awaitUninterruptibly();
				}
				fSchedule = false;
				fCancel = false;
				// The wait ends early only when cancel sets fCancel and signals fWaitForDelay;
				// example: a delay of 500 ms waits 500,000,000 ns otherwise.
				waitForTimeoutOrInterrupt();
				if (fExit)
					return;
				if (fCancel)
					continue;
				// The cancel status reads fCancel under the lock, so a long task can poll it and
				// stop once cancel or a new cycle sets it.
				runnable = fRunnableFactory.createRunnable(new ICancelStatus() {
					@Override
					public boolean isCanceled() {
						fLock.lock();
						try {
							return fCancel;
						} finally {
							fLock.unlock();
						}
					}
				});
			} catch (InterruptedException e) {
				continue;
			} finally {
				fLock.unlock();
			}
			// Runs outside the lock so schedule, cancel and the task's own isCanceled checks are
			// not blocked by it.
			runnable.run();
		}
	}

	private boolean waitForTimeoutOrInterrupt() throws InterruptedException {
		long awaitNanos = TimeUnit.MILLISECONDS.toNanos(fDelay);
		for (; !fCancel && (awaitNanos > 0); awaitNanos = fWaitForDelay.awaitNanos(awaitNanos)) {
		}
		if (awaitNanos > 0)
			return true;
		return false;
	}
}
