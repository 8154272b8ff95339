package ch.dalbenex.util.listener;

import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class CombinationSwitch implements ISwitch {

    private final AtomicInteger fState = new AtomicInteger(0);

    private final ISwitch fBaseSwitch;

    public CombinationSwitch() {
	this(new Switch());
    }

    public CombinationSwitch(ISwitch baseSwitch) {
	fBaseSwitch = baseSwitch;
    }

    @Override
    public boolean isEnabled() {
	return fBaseSwitch.isEnabled();
    }

    /**
     * Counts enable requests. The base switch turns on at the first request and off when the count
     * falls back to zero. Synchronized so base switch updates follow counter order.
     */
    @Override
    public synchronized void setEnabled(boolean state) {
	if (state) {

	    // When the counter is 0 before the atomic manipulation, only after the manipulation the switch is
	    // enabled. So the inverse is also true.

	    if (fState.addAndGet(1) == 1) {
		fBaseSwitch.setEnabled(true);
	    }

	} else {

	    if (fState.addAndGet(-1) == 0) {
		fBaseSwitch.setEnabled(false);
	    }

	}
    }

}
