/*
 * A listener list that can be muted. While any disabler from getDisabler is enabled, iteration
 * yields nothing and isEmpty reports true, but the listeners stay registered.
 */
package ch.dalbenex.util.listener;

import java.util.Collections;
import java.util.Iterator;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class ControlledListenerList<T> extends ListenerList<T> {

    private final CombinationSwitch fEventsDisabled = new CombinationSwitch();

    public ControlledListenerList() {
    }

    @Override
    public Iterator<T> iterator() {
        if (!isActive()) {
            return Collections.<T> emptyList().iterator();
        }
        return super.iterator();
    }

    @Override
    public boolean isEmpty() {
        if (!isActive()) {
            return true;
        }
        return super.isEmpty();
    }

    public boolean isActive() {
        return !fEventsDisabled.isEnabled();
    }

    /**
     * Each disabler is a ChildSwitch counted into the shared CombinationSwitch, so events resume
     * only after every enabled disabler has been disabled again.
     */
    public ISwitch getDisabler() {
        return new ChildSwitch(fEventsDisabled);
    }

}
