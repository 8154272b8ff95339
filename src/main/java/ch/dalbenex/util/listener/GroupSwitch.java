/*
 * Sets its own state, then pushes the same state to every switch in the group, even when its own
 * state did not change.
 */
package ch.dalbenex.util.listener;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class GroupSwitch extends Switch {

    private final Iterable<ISwitch> fSwitches;

    public GroupSwitch(Iterable<ISwitch> switches) {
	fSwitches = switches;
    }

    @Override
    public void setEnabled(boolean state) {
	super.setEnabled(state);
	for (ISwitch aSwitch : fSwitches) {
	    aSwitch.setEnabled(state);
	}
    }
}
