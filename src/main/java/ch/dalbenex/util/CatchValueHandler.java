/*
 * Handler that stores the one value passed to handleObject and hands it out through getValue or
 * getValueOrNull.
 */
package ch.dalbenex.util;

import javax.annotation.CheckForNull;

public class CatchValueHandler<V> implements IObjectHandler<V, NoResult> {
  @CheckForNull
  private V fValue = null;

  public NoResult handleObject(V value) {
    // A second call fails while a value is stored; a stored null does not count, so
    // handleObject(null) may be followed by another call.
    Assert.assertNull("there is already a value stored", fValue);
    fValue = value;
    return NoResult.NO_RESULT;
  }

  public V getValue() {
    return ObjectUtil.checkForNull(getValueOrNull());
  }

  @CheckForNull
  public V getValueOrNull() {
    return fValue;
  }

  public static <V> CatchValueHandler<V> create() {
    return new CatchValueHandler<V>();
  }
}
