/*
 * Wraps an iterable so that each iterator it hands out refuses removal, while reading still goes
 * through to the wrapped iterable.
 */
package ch.dalbenex.util.collection;

import java.util.Iterator;

/**
 * An iterable whose iterators cannot remove elements.
 */
public class UnmodifiableIterable<E> implements Iterable<E> {

  private final Iterable<E> fIterable;

  public UnmodifiableIterable(final Iterable<E> iterable) {
    fIterable = iterable;
  }

  @Override
  public Iterator<E> iterator() {
    return new UnmodifiableIterator<E>(fIterable.iterator());
  }
}
