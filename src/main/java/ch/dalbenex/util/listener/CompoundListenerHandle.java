/*
 * Bundles several listener handles so that a single remove call removes each of them in array
 * order. Both constructors copy the handles into a new array, so later changes to the caller's
 * list or array have no effect here.
 */
package ch.dalbenex.util.listener;

import ch.dalbenex.util.Assert;

import java.util.List;

import javax.annotation.CheckForNull;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class CompoundListenerHandle implements IListenerHandle {

    @CheckForNull
    private IListenerHandle[] fHandles;

    public CompoundListenerHandle(List<IListenerHandle> handles) {
        this.fHandles = handles.toArray(new IListenerHandle[handles.size()]);
    }

    public CompoundListenerHandle(IListenerHandle... handles) {
        this.fHandles = handles.clone();
    }

    @Override
    public void remove() {
        Assert.assertNotNull("Double remove of listener handles!", fHandles);
        for (IListenerHandle handle : fHandles) {
            handle.remove();
        }
        // Clearing the array makes a second remove fail the not-null assertion above.
        fHandles = null;
    }

}
