package ch.dalbenex.util.run;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.ICancelStatus;
import ch.dalbenex.util.listener.IListenerHandle;
import ch.dalbenex.util.listener.ListenerList;

import java.util.LinkedHashSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An instance of {@link DelayedRunnableExecutor} executes runnables delayed. If a runnable is already
 * scheduled it is removed and inserted again at the end. The length of the delay time (in milliseconds)
 * is passed in its constructor.
 * <p>
 * Runnables are executed on the given executor.
 * <p>
 * The given executor must be fast and should execute any <code>Runnable</code> in the same
 * order they are passed.
 */
public class DelayedRunnableExecutor implements IDelayedUpdater {

	/**
	 * Posts beginUpdate, each runnable of one snapshot and endUpdate to the ordered list, so
	 * listeners see them in that order on the executor.
	 */
	private final class UpdateRunnable implements Runnable {

		private final ICancelStatus fCancelStatus;
		private final Iterable<Runnable> fRunnables;

		private UpdateRunnable(ICancelStatus cancelStatus, Iterable<Runnable> runnables) {
			super();
			this.fRunnables = runnables;
			fCancelStatus = cancelStatus;
		}

		@Override
		public void run() {
			run(new Runnable() {

				@Override
				public void run() {
					beginUpdate();
				}
			});

			// run all runnables, stop the loop if canceled
			for (Runnable runnable : fRunnables) {
				// Cancellation is checked between runnables. The remaining ones are dropped,
				// because the snapshot already removed them from the pending set.
				if (fCancelStatus.isCanceled()) {
					break;
				}
				run(runnable);
			}

			// Posted even after a cancel, so every beginUpdate is matched by an endUpdate.
			run(new Runnable() {

				@Override
				public void run() {
					endUpdate();
				}
			});
		}

		protected void run(Runnable runnable) {
			fOrderedRunnables.asyncExec(runnable);
		}
	}

	/** guards {@link #fDelayRunnables} */
	private final Lock fLock = new ReentrantLock();

	/**
	 * Keeps insertion order and holds each runnable once; a repeated runnable is moved to the end.
	 */
	private final LinkedHashSet<Runnable> fDelayRunnables = new LinkedHashSet<Runnable>();

	private final IUpdateThread fUpdateThread;
	private final long fDelay;

	private final OrderedRunnableList fOrderedRunnables;

	private final ListenerList<IUpdateListener> fUpdateListenerList;

	private volatile boolean fDisposed = false;

	/**
	 * Constructs a delayed runnable executor.
	 * 
	 * @param executor
	 *            The executor must perform all runnables in a synchronous way and in the same order as they
	 *            have been added.
	 * @param delay
	 *            The delay time.
	 */
	public DelayedRunnableExecutor(final ISyncAsyncRunnableExecutor executor, long delay) {
		this.fOrderedRunnables = new OrderedRunnableList(executor);
		this.fDelay = delay;

		this.fUpdateThread = new UpdateThread(DelayedRunnableExecutor.class.getName(), new IUpdateThread.IRunnableFactory() {
			@Override
			public Runnable createRunnable(ICancelStatus cancelStatus) {
				// Each execution takes a snapshot that also empties the pending set, so a runnable
				// runs in at most one update.
				return new UpdateRunnable(cancelStatus, getAllRunnables());
			}
		});

		fUpdateListenerList = new ListenerList<IDelayedUpdater.IUpdateListener>();
	}

	@Override
	public IListenerHandle addUpdateListener(IUpdateListener listener) {
		return fUpdateListenerList.add(listener);
	}

	@Override
	public void cancelUpdates() {
		fLock.lock();
		try {
			fDelayRunnables.clear();
		} finally {
			fLock.unlock();
		}

		// The pending set is cleared first. An update that is already running finishes with its
		// own snapshot.
		stopAndResetTimer();
	}

	/**
	 * Delays and executes a runnable in a asynchronous way.
	 */
	@Override
	public void delayUpdate(Runnable runnable) {
		Assert.assertFalse("DelayedUpdater already disposed!", fDisposed); //$NON-NLS-1$

		fLock.lock();
		try {
			replaceInsertAtEnd(runnable);
		} finally {
			fLock.unlock();
		}
		// Every call restarts the delay, so runnables run only once calls pause for fDelay
		// milliseconds.
		resetAndStartCounter();
	}

	/**
	 * Delays and executes a list of runnable in a asynchronous way.
	 */
	@Override
	public void delayUpdate(Iterable<Runnable> runnables) {
		fLock.lock();
		try {
			// replace all
			for (Runnable runnable : runnables) {
				replaceInsertAtEnd(runnable);
			}
		} finally {
			fLock.unlock();
		}

		resetAndStartCounter();
	}

	private void replaceInsertAtEnd(Runnable run) {
		// Removing first is required, because adding an element already present leaves it at its
		// old position.
		fDelayRunnables.remove(run);
		fDelayRunnables.add(run);
	}

	private void resetAndStartCounter() {
		stopAndResetTimer();
		startTimer();
	}

	/**
	 * Update immediately
	 */
	@Override
	public void updateNow() {
		// Cancels the scheduled execution first, so the timer does not start a second, empty
		// update.
		stopAndResetTimer();

		// execute in this thread
		new UpdateRunnable(ICancelStatus.NEVER_CANCELLED, getAllRunnables()).run();
	}

	private void beginUpdate() {
		for (IUpdateListener listener : fUpdateListenerList) {
			listener.beginUpdate();
		}
	}

	private void endUpdate() {
		for (IUpdateListener listener : fUpdateListenerList) {
			listener.endUpdate();
		}
	}

	private Iterable<Runnable> getAllRunnables() {
		Iterable<Runnable> clone;
		fLock.lock();
		try {
			// The pending set is copied and cleared under one lock, so a concurrent delayUpdate
			// goes either into this snapshot or into the next one.
			clone = (Iterable<Runnable>) fDelayRunnables.clone();
			fDelayRunnables.clear();
		} finally {
			fLock.unlock();
		}
		return clone;
	}

	// Timer:
	private void stopAndResetTimer() {
		fUpdateThread.cancel();
	}

	private void startTimer() {
		fUpdateThread.schedule(fDelay);
	}

	@Override
	public void dispose() {
		// Disposing the update thread waits for a running update. Only then is the executor marked
		// as disposed.
		cancelUpdates();
		fUpdateThread.dispose();

		fDisposed = true;
	}

}
