/*
 * A handle returned when a listener is registered, whose remove unregisters it. DUMMY removes
 * nothing.
 */
package ch.dalbenex.util.listener;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public interface IListenerHandle {

    public IListenerHandle DUMMY = new Dummy();

    void remove();

    public static class Dummy implements IListenerHandle {

	@Override
	public void remove() {
	    // Do Nothing
	}
    };

}
