/*
 * Runs submitted runnables on a backing executor through at most maxWorkers pooled workers that
 * keep taking commands from a shared queue until it is empty. The worker count, running count and
 * queue change only under the queue's lock. A worker ended by a throwing command gives up its slot
 * and starts replacements, so queued commands still run.
 */
package ch.dalbenex.util.run;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class MultiThreadedExecutor extends AbstractExecutorService {

	private final ExecutorService fExecutorService;

	private final int fMaxWorkers;

	private int fActiveWorkers;

	private int fRunningCommands;

	private Queue<Runnable> fQueue = new LinkedList<Runnable>();

	public MultiThreadedExecutor(ExecutorService executor, int maxWorkers) {
		this.fExecutorService = executor;
		this.fMaxWorkers = maxWorkers;
	}

	@Override
	public void execute(Runnable command) {
		synchronized (fQueue) {
			fQueue.offer(command);
			startWorkers();
		}

	}

	/**
	 * Callers must hold the queue's lock; this starts workers until there is one per running or
	 * queued command, capped at maxWorkers.
	 */
	private void startWorkers() {
		while (fActiveWorkers < Math.min(fRunningCommands + fQueue.size(), fMaxWorkers)) {
			startWorker();
			fActiveWorkers++;
		}
	}

	private void startWorker() {
		fExecutorService.execute(new Runnable() {

			@Override
			public void run() {
				// first command can be null
				Runnable command = readCommand(false);
				try {
					while (command != null) {
						command.run();
						command = readCommand(true);
					}
				} catch (RuntimeException | Error e) {
					synchronized (fQueue) {
						fRunningCommands--;
						fActiveWorkers--;
						startWorkers();
					}
					throw e;
				}
			}
		});
	}

	/**
	 * Finishing a command and taking the next, or retiring the worker on an empty queue, happen in
	 * one locked step.
	 */
	private Runnable readCommand(boolean ranCommand) {
		synchronized (fQueue) {
			if (ranCommand) {
				fRunningCommands--;
			}
			Runnable command = fQueue.poll();
			if (command == null) {
				fActiveWorkers--;
			} else {
				fRunningCommands++;
			}
			return command;
		}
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
		// Commands still in the queue are drained and returned as not started.
		fExecutorService.shutdownNow();
		synchronized (fQueue) {
			final List<Runnable> pending = new ArrayList<Runnable>(fQueue);
			fQueue.clear();
			return pending;
		}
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
