/*
 * Runs commands on a backing executor through at most maxWorkers pooled workers, each of which
 * creates one context from the factory, hands it to every command it takes from the shared queue,
 * and disposes it once the queue is empty. The worker count, running count and queue are read and
 * changed only under the queue's lock, so execute and the workers agree on how many workers are
 * needed. The shutdown and termination methods delegate to the backing executor.
 */
package ch.dalbenex.util.run;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.AssertionFailure;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

public class ContextawareMultiThreadedExecutor<C> extends AbstractExecutorService {

	public interface IContextRunnable<C> {

		/**
		 * Executes the runnable
		 * 
		 * @param context
		 *            the execution context
		 */
		void run(C context);
	}

	public interface IThreadContextFactory<C> {

		/**
		 * Creates a new context for the thread
		 * @return the context
		 */
		C createContext();

		void disposeContext(C context);
	}

	private final ExecutorService fExecutorService;

	private final int fMaxWorkers;
	private final IThreadContextFactory<C> fContextFactory;

	/**
	 * A worker counts as active from the moment it is submitted until it finds the queue empty or
	 * its context cannot be created.
	 */
	@GuardedBy("fQueue")
	private int fActiveWorkers;
	@GuardedBy("fQueue")
	private int fRunningCommands;
	@GuardedBy("fQueue")
	private Queue<IContextRunnable<C>> fQueue = new LinkedList<IContextRunnable<C>>();

	public ContextawareMultiThreadedExecutor(ExecutorService executor, int maxWorkers, IThreadContextFactory<C> contextFactory) {
		this.fExecutorService = executor;
		this.fMaxWorkers = maxWorkers;
		this.fContextFactory = contextFactory;
	}

	@Override
	public void execute(final Runnable command) {
		// Wraps a plain Runnable so that it ignores the context.
		execute(new IContextRunnable<C>() {

			@Override
			public void run(C context) {
				command.run();
			}
		});
	}

	public void execute(IContextRunnable<C> command) {
		synchronized (fQueue) {
			fQueue.offer(command);
			// Starts workers until there is one per running or queued command, capped at
			// maxWorkers; e.g. max 2, one running, one queued and one active gives min(2, 2) = 2,
			// so one more worker is started.
			while (fActiveWorkers < Math.min(fRunningCommands + fQueue.size(), fMaxWorkers)) {
				startWorker();
				fActiveWorkers++;
			}
		}

	}

	private void startWorker() {
		fExecutorService.execute(new Runnable() {

			@Override
			public void run() {
				final C threadContext;
				try {
					threadContext = fContextFactory.createContext();
				} catch (RuntimeException | Error e) {
					synchronized (fQueue) {
						fActiveWorkers--;
					}
					throw e;
				}

				// first command can be null
				IContextRunnable<C> command = readCommand(false);
				try {
					while (command != null) {
						saveExecute(command, threadContext);
						command = readCommand(true);
					}
				} finally {
					// The context is disposed even if a command escapes the loop, and only after
					// the last command taken has run.
					fContextFactory.disposeContext(threadContext);
				}
			}

			// Counts one command as finished when ranCommand is true, then either takes the next
			// one or, on an empty queue, retires the worker in the same locked step, so execute
			// never sees a worker that is about to quit as available.
			private IContextRunnable<C> readCommand(boolean ranCommand) {
				IContextRunnable<C> command;
				synchronized (fQueue) {
					if (ranCommand) {
						fRunningCommands--;
					}
					command = fQueue.poll();
					if (command == null) {
						fActiveWorkers--;
					} else {
						fRunningCommands++;
					}
				}
				return command;
			}

			// RuntimeExceptions and AssertionFailures are logged rather than thrown, so one
			// failing command does not end the worker or lose its context.
			private void saveExecute(IContextRunnable<C> command, C threadContext) {
				try {
					command.run(threadContext);
				} catch (RuntimeException | AssertionFailure e) {
					Assert.logError(e);
				}
			}
		});
	}

	public int getActiveWorkers() {
		synchronized (fQueue) {
			return fActiveWorkers;
		}
	}

	public int getMaxWorkers() {
		return fMaxWorkers;
	}

	@Override
	public void shutdown() {
		fExecutorService.shutdown();
	}

	@Override
	public List<Runnable> shutdownNow() {
		return fExecutorService.shutdownNow();
	}

	@Override
	public boolean isShutdown() {
		return fExecutorService.isShutdown();
	}

	@Override
	public boolean isTerminated() {
		return fExecutorService.isTerminated();

	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		return fExecutorService.awaitTermination(timeout, unit);
	}

}
