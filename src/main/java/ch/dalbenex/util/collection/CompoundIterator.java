/*
 * Chains a sequence of iterators into one, pulling the next inner iterator from the outer one only
 * when the current one runs dry. hasNext does the advancing. next calls hasNext first, then
 * records which inner iterator produced the element, and remove delegates to that recorded
 * iterator. The nested SetUp builder collects iterators, iterables or loose elements into a list
 * and turns it into a CompoundIterator over that list.
 */
package ch.dalbenex.util.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * Iterator that concatenates multiple iterators to one.
 */
@NotThreadSafe
public final class CompoundIterator<T> implements Iterator<T> {

  public interface ISetUp<E> {

    ISetUp<E> add(Iterator<? extends E> iterator);
    ISetUp<E> add(Iterable<? extends E> iterable);
    ISetUp<E> add(@SuppressWarnings("unchecked") E ... element);
    Iterator<E> asIterator();

  }

  private final Iterator<? extends Iterator<? extends T>> fIterators;
  private Iterator<? extends T> fCurrentIterator;
  private Iterator<? extends T> fLastIterator;

  private static class SetUp<E> implements ISetUp<E> {

    private final List<Iterator<? extends E>> fIterators = new ArrayList<>();

    @Override
    public ISetUp<E> add(final Iterator<? extends E> iterator) {
      fIterators.add(iterator);
      return this;
    }

    @Override
    public ISetUp<E> add(final Iterable<? extends E> iterable) {
      return add(iterable.iterator());
    }

    @SuppressWarnings("unchecked")
    @Override
    public ISetUp<E> add(final E... element) {
      // Wraps the elements with Arrays.asList and goes through the Iterable overload.
      return add(Arrays.asList(element));
    }

    @Override
    public Iterator<E> asIterator() {
      return new CompoundIterator<E>(fIterators.iterator());
    }

  }

  public CompoundIterator(final Iterator<? extends Iterator<? extends T>> iterators) {
    fIterators = iterators;
    // An empty outer iterator is replaced by an empty iterator, so hasNext and next never meet a
    // null current iterator.
    fCurrentIterator = fIterators.hasNext() ? fIterators.next() : Collections.<T>emptySet().iterator();
    fLastIterator = fCurrentIterator;
  }

  public static <E> CompoundIterator<E> create(final Iterator<? extends Iterator<? extends E>> iterators) {
    return new CompoundIterator<E>(iterators);
  }

  @SafeVarargs
  public static <E> CompoundIterator<E> create(final Iterator<? extends E>... iterators) {
    return new CompoundIterator<E>(Arrays.asList(iterators).iterator());
  }

  public static <E> ISetUp<E> setUp() {
    return new SetUp<E>();
  }

  @Override
  public T next() {
    // Called for its side effect of skipping exhausted inner iterators; when all are exhausted,
    // next is delegated to the last one, whose own next decides the outcome.
    hasNext();
    // Recording the producer lets remove target it even after a later hasNext has moved on. With
    // inner iterators [1] and [2], next returns 1, hasNext switches to the second iterator, and
    // remove still removes 1 from the first.
    fLastIterator = fCurrentIterator;
    return fLastIterator.next();
  }

  @Override
  public boolean hasNext() {
    while (!fCurrentIterator.hasNext()) {
      if (!fIterators.hasNext()) {
        return false;
      }
      fCurrentIterator = fIterators.next();
    }
    return true;
  }

  @Override
  public void remove() {
    // Before any next call this is the initial inner iterator, so what happens then is up to that
    // iterator's remove.
    fLastIterator.remove();
  }
}
