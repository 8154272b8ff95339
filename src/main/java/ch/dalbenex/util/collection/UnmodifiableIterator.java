/*
 * Passes hasNext and next through to a wrapped iterator but rejects remove, so callers can read a
 * collection without changing it through the iterator.
 */
package ch.dalbenex.util.collection;

import java.util.Iterator;

/**
 * An iterator through which no element can be removed.
 */
public class UnmodifiableIterator<E> implements Iterator<E> {

  private final Iterator<E> fIterator;

  public UnmodifiableIterator(final Iterator<E> iterator) {
    fIterator = iterator;
  }

  @Override
  public boolean hasNext() {
    return fIterator.hasNext();
  }

  @Override
  public E next() {
    return fIterator.next();
  }

  @Override
  public void remove() {
    // Throws on every call, whatever the iteration state.
    throw new UnsupportedOperationException();
  }
}
