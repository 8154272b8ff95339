package ch.dalbenex.util.run;

import ch.dalbenex.util.ICancelStatus;

/**
 * Thread for delayed execution of some code.
 */
public interface IUpdateThread {
	/**
	 * Called for each execution with that execution's cancel status, so the runnable can find out
	 * that a later cancel or schedule stopped it.
	 */
	public interface IRunnableFactory {
		Runnable createRunnable(ICancelStatus cancelStatus);
	}
	
	/**
	 * Schedules the execution of this thread,
	 * will be executed after {@code delay} milliseconds.
	 * Prior executions not yet started will be stopped.
	 */
	void schedule(long delay);
	
	/**
	 * Cancels prior executions requests.
	 * The currently running request will be executed till the end.
	 */
	void cancel();
	
	/**
	 * Waits for the current execution to finish.
	 */
	void join() throws InterruptedException;
	
	/**
	 * Cancels current executions and prevents any further execution.
	 * Waits for any current execution to finish.
	 */
	void dispose();
}
