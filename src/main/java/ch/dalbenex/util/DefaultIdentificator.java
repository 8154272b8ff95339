/*
 * Identificator that compares elements with their own equals and hashCode, shared as one instance
 * cast to any element type.
 */
package ch.dalbenex.util;

import java.io.Serializable;

public class DefaultIdentificator<T> implements IIdentificator<T>, Serializable {
  private static final long serialVersionUID = 1L;

  protected DefaultIdentificator() {
  }

  private static DefaultIdentificator<?> INSTANCE = new DefaultIdentificator<Object>();

  @SuppressWarnings("unchecked")
  public static <T> IIdentificator<T> instance() {
    return ObjectUtil.castIgnoreWarning(INSTANCE);
  }

  public boolean equals(T object1, T object2) {
    // The == test makes two nulls equal, but a null object1 with a non-null object2 throws
    // NullPointerException.
    if (object1 == object2 || object1.equals(object2)) {
      return true;
    }
    return false;
  }

  public int hashCode(T element) {
    // A null element throws NullPointerException.
    return element.hashCode();
  }
}
