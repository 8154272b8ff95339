package ch.dalbenex.util.run;

import ch.dalbenex.util.listener.IListenerHandle;

/**
 * Collects runnables and runs them later as one update, with listeners called before and after
 * each update.
 */
public interface IDelayedUpdater {
	
	public interface IUpdateListener {
		/**
		 * This method is called before any runnable, delayed to be updated, is executed.
		 */
		void beginUpdate();

		/**
		 * This method is called after all runnables delayed to be updated have been executed.
		 */
		void endUpdate();
	}
	
	/**
	 * Listeners are told when an update starts and when it ends.
	 */
	IListenerHandle addUpdateListener(IUpdateListener listener);
	
	/**
	 * Cancels current updates
	 */
	void cancelUpdates();
	
	/**
	 * Delays updates
	 * 
	 * @param run
	 *            the runnable, never null
	 */
	void delayUpdate(Runnable run);
	
	/**
	 * Delays updates
	 * 
	 * @param runnables
	 *            the list of runnable, never null
	 */
	void delayUpdate(Iterable<Runnable> runnables);
	
	/**
	 * Updates now
	 */
	void updateNow();
	
	/**
	 * Cleanup stuff
	 */
	void dispose();

}
