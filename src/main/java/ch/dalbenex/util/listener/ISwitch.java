/*
 * A boolean on/off state that can be set and queried.
 */
package ch.dalbenex.util.listener;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface ISwitch {

    void setEnabled(boolean state);

    boolean isEnabled();

}
