/*
 * Adapts an Enumeration to the Iterator interface by delegating hasNext and next to the wrapped
 * enumeration, so enumerations can be used wherever iterators are expected.
 */
package ch.dalbenex.util.collection;

import java.util.Enumeration;
import java.util.Iterator;

public class EnumerationIterator<T> implements Iterator<T> {

  private final Enumeration<T> fEnumeration;

  public EnumerationIterator(final Enumeration<T> enumeration) {
    fEnumeration = enumeration;
  }

  @Override
  public boolean hasNext() {
    return fEnumeration.hasMoreElements();
  }

  @Override
  public T next() {
    return fEnumeration.nextElement();
  }

  @Override
  public void remove() {
    // Enumeration offers no removal, so this always throws.
    throw new UnsupportedOperationException();
  }

  public static <T> Iterator<T> create(final Enumeration<T> enumeration) {
    return new EnumerationIterator<T>(enumeration);
  }

}
