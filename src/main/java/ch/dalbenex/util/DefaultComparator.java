/*
 * Comparator using natural order with nulls first, shared as one raw instance handed out for any
 * element type.
 */
package ch.dalbenex.util;

import java.io.Serializable;
import java.util.Comparator;

import javax.annotation.CheckForNull;

public class DefaultComparator<T extends Comparable<T>> implements Comparator<T>, Serializable {
  private static final long serialVersionUID = 1L;

  protected DefaultComparator() {
  }

  /**
   * Raw type so one instance can serve every T; instance() returns it through an unchecked
   * conversion.
   */
  private static final Comparator INSTANCE = new DefaultComparator();

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <T extends Comparable<T>> Comparator<T> instance() {
    return INSTANCE;
  }

  public int compare(@CheckForNull T o1, @CheckForNull T o2) {
    // Nulls sort first: compare(null, "a") is -1, compare("a", null) is 1, and two nulls give 0.
    if (o1 == null) {
      if (o2 == null) {
        return 0;
      }
      return -1;
    }
    if (o2 == null) {
      return 1;
    }
    return o1.compareTo(o2);
  }
}
