package ch.dalbenex.util.run;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.AssertionFailure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;

/**
 * Helper class for {@link DelayedRunnableExecutor} and different runnable lists that must be executed
 * sequentially.
 */
public class OrderedRunnableList implements ISyncAsyncRunnableExecutor {

	/**
	 * At most one instance is pending in the executor at a time.
	 */
	private class RunAsync implements Runnable {

		private final AtomicBoolean fIsScheduled = new AtomicBoolean(false);

		@Override
		public void run() {
			// Cleared before taking runnables, so an asyncExec arriving during this pass schedules
			// another pass instead of being missed.
			fIsScheduled.set(false);

			// -1 drains everything in one pass. A positive count runs at most that many per pass
			// and then reschedules, so other work on the executor can run in between.
			if (fNumberOfRunnableToMerge == -1) {
				// process all
				fRunSync.run();
			} else {
				// process only a few
				final Iterable<Runnable> runnables = getNext(fNumberOfRunnableToMerge);

				// if heavy execution, split it in pieces of fNumberOfRunnableToMerge runnables
				for (Runnable runnable : runnables) {
					saveRun(runnable);
				}

				// continue if more
				if (hasNext()) {
					schedule(fExecutor);
				}
			}
		}

		public void schedule(ISyncAsyncRunnableExecutor executor) {
			// Many asyncExec calls share one scheduled pass.
			if (fIsScheduled.compareAndSet(false, true)) {
				executor.asyncExec(this);
			}
		}
	}

	private final class RunSync implements Runnable {

		@Override
		public void run() {
			// Takes all pending runnables, so a syncExec also runs the earlier asyncExec runnables
			// first, in order.
			final Iterable<Runnable> runnables = getRunnables();

			for (Runnable runnable : runnables) {
				saveRun(runnable);
			}

		}
	}

	/**
	 * A list of runnables to be run later.
	 */
	private final LinkedList<Runnable> fRunnables = new LinkedList<Runnable>();

	private final ISyncAsyncRunnableExecutor fExecutor;

	private final Runnable fRunSync;

	private final RunAsync fRunAsync;

	private final int fNumberOfRunnableToMerge;

	public OrderedRunnableList(final ISyncAsyncRunnableExecutor executor) {
		// Default: one runnable per asynchronous pass.
		this(executor, 1);
	}

	public OrderedRunnableList(final ISyncAsyncRunnableExecutor executor, int numberOfRunnablesToMerge) {
		fExecutor = executor;
		fRunSync = new RunSync();
		fRunAsync = new RunAsync();
		fNumberOfRunnableToMerge = numberOfRunnablesToMerge;
	}

	/**
	 * Runs one runnable of a taken batch; a failing one is logged so that the rest of the batch still runs.
	 */
	private static void saveRun(Runnable runnable) {
		try {
			runnable.run();
		} catch (RuntimeException | AssertionFailure e) {
			Assert.logError(e);
		}
	}

	@CheckForNull
	private Iterable<Runnable> getNext(int numberOfRunnables) {
		// guard fRunnables list
		synchronized (fRunnables) {
			if (fRunnables.isEmpty()) {
				return Collections.emptyList();
			} else {
				// return next numberOfRunnables, at most as many as are available
				final List<Runnable> sublist = fRunnables.subList(0, Math.min(numberOfRunnables, fRunnables.size()));
				final Iterable<Runnable> runnables = new ArrayList<Runnable>(sublist);
				sublist.clear();
				return runnables;
			}
		}
	}

	private boolean hasNext() {
		// guard fRunnables list
		synchronized (fRunnables) {
			return !fRunnables.isEmpty();
		}
	}

	/**
	 * @return Iterable of runnables that must be executed. Will return empty iteration if there are no more
	 *         runnables to execute.
	 */
	private Iterable<Runnable> getRunnables() {
		Iterable<Runnable> clone;
		// guard fRunnables list
		synchronized (fRunnables) {
			if (fRunnables.isEmpty()) {
				// return empty list, do not return null.
				clone = Collections.emptyList();
			} else {
				// Copied and cleared under the lock and run outside it, so runnables can add new
				// ones without blocking.
				clone = (Iterable<Runnable>) fRunnables.clone();
				fRunnables.clear();
			}

		}

		return clone;
	}

	@Override
	public void syncExec(Runnable runnable) {
		addRunnable(runnable);

		syncExecNow();
	}

	public void syncExecNow() {
		fExecutor.syncExec(fRunSync);
	}

	private void addRunnable(Runnable runnable) {
		synchronized (fRunnables) {
			fRunnables.add(runnable);
		}
	}

	@Override
	public void asyncExec(Runnable runnable) {
		addRunnable(runnable);
		// Added before scheduling, so the pass that runs is sure to see it.
		fRunAsync.schedule(fExecutor);
	}

	@Override
	public void awaitAndDispatch(CountDownLatch latch) {
		fExecutor.awaitAndDispatch(latch);
	}

}
