package ch.dalbenex.util.run;

import java.util.concurrent.CountDownLatch;

/**
 * Runs runnables on one executing thread. With awaitAndDispatch a thread waiting on a latch still
 * runs posted runnables, including one that counts the latch down.
 */
public interface ISyncAsyncRunnableExecutor {

	/**
	 * Executes a <code>Runnable</code> asynchronously.
	 * <p>
	 * This method should not throw any exception, if thrown, it is a programmer failure and you must make
	 * sure that you make your <code>Runnable</code> to throw no Exception.
	 * 
	 * @param runnable
	 *            The <code>Runnable</code> passed.
	 */
	void asyncExec(Runnable runnable);

	/**
	 * Executes a <code>Runnable</code> synchronously.
	 * <p>
	 * This method should not throw any exception, if thrown, it is a programmer failure and you must make
	 * sure that you make your <code>Runnable</code> to throw no Exception.
	 * 
	 * @param runnable
	 *            The <code>Runnable</code> passed.
	 */
	void syncExec(Runnable runnable);

	/**
	 * Awaits the given latch while dispatching pending runnables.
	 * 
	 * @param latch
	 *            the latch to await
	 */
	void awaitAndDispatch(CountDownLatch latch);

}
