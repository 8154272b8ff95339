/*
 * Runs each runnable at once on the calling thread, with a begin and end notification to the
 * listeners around every single runnable; since nothing is ever pending, cancelling, updating now
 * and disposing do nothing.
 */
package ch.dalbenex.util.run;

import ch.dalbenex.util.listener.IListenerHandle;
import ch.dalbenex.util.listener.ListenerList;

public class ImmediateUpdater implements IDelayedUpdater {

	private final ListenerList<IUpdateListener> fListenerList = new ListenerList<IUpdateListener>();

	@Override
	public void cancelUpdates() {
	}

	@Override
	public void delayUpdate(Iterable<Runnable> runnables) {
		// Listeners see one begin/end pair per runnable, not one for the whole iterable.
		for (Runnable runnable : runnables) {
			delayUpdate(runnable);
		}
	}

	@Override
	public void delayUpdate(Runnable run) {
		for (IUpdateListener listener : fListenerList) {
			listener.beginUpdate();
		}
		
		try {
			run.run();
		} finally {
			for (IUpdateListener listener : fListenerList) {
				listener.endUpdate();
			}
		}
	}

	@Override
	public void dispose() {
	}

	@Override
	public void updateNow() {
	}

	@Override
	public IListenerHandle addUpdateListener(IUpdateListener listener) {
		return fListenerList.add(listener);
	}

}
