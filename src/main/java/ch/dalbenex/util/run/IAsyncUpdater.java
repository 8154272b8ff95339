package ch.dalbenex.util.run;

/**
 * Posts an update for later execution; the runnable must not be null.
 */
public interface IAsyncUpdater {

	/**
	 * Executes an update asynchronously.
	 * 
	 * @param runnable
	 *            the runnable, never null
	 */
	void asyncExec(Runnable runnable);

}
