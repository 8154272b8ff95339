/*
 * An atomic on/off state that starts disabled. setEnabled calls the stateChanged hook, which
 * subclasses override, only when the value actually flips, so repeated sets of the same value do
 * nothing.
 */
package ch.dalbenex.util.listener;

import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class Switch implements ISwitch {

    private final AtomicBoolean fState = new AtomicBoolean(false);

    public Switch() {
    }

    @Override
    public boolean isEnabled() {
	return fState.get();
    }

    @Override
    public void setEnabled(boolean state) {
	if (fState.getAndSet(state) != state) {
	    stateChanged(state);
	}
    }

    protected void stateChanged(boolean newState) {}

}
