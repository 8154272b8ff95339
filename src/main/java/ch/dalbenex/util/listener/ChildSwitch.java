/*
 * A switch that passes each real change of its own state on to the parent switch it was given.
 */
package ch.dalbenex.util.listener;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class ChildSwitch extends Switch {

    private final ISwitch fParent;

    public ChildSwitch(ISwitch parent) {
	fParent = parent;
    }

    @Override
    public void stateChanged(boolean newState) {
	fParent.setEnabled(newState);
    }

}
