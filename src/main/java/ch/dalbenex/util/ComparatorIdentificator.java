package ch.dalbenex.util;

import java.util.Comparator;

public class ComparatorIdentificator<K> implements IIdentificator<K> {
  protected final Comparator<? super K> fComparator;

  public ComparatorIdentificator(Comparator<? super K> comparator) {
    fComparator = comparator;
  }

  /**
   * Two objects count as identical when the comparator returns 0. Null handling is up to the
   * comparator.
   */
  public boolean equals(K object1, K object2) {
    if (fComparator.compare(object1, object2) == 0) {
      return true;
    }
    return false;
  }

  public int hashCode(K object) {
    // a comparator tells no hash code, so objects equal under it share one
    return 0;
  }
}
