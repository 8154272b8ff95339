/*
 * Supplies the shared parts of ordered collections from the subclass's size, iterator and reverse
 * iterator: emptiness, the first and last element, order-sensitive equality, a hash code and a
 * bracketed text form.
 */
package ch.dalbenex.util.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

/**
 * Base of the {@link IOrderedCollection}s: equality by the elements in order, hash code as {@link java.util.List#hashCode()}.
 */
public abstract class AbstractOrderedCollection<E> implements IOrderedCollection<E> {

  @Override
  public boolean isEmpty() {
    return size() == 0;
  }

  @Override
  public E getFirst() throws NoSuchElementException {
    if (isEmpty()) {
      throw new NoSuchElementException();
    }
    return iterator().next();
  }

  @Override
  public E getLast() throws NoSuchElementException {
    if (isEmpty()) {
      throw new NoSuchElementException();
    }
    // The reverse iterator yields the last element first, so one call to next is enough.
    return reverseIterator().next();
  }

  @Override
  public boolean equals(@CheckForNull final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof IOrderedCollection)) {
      return false;
    }
    final IOrderedCollection<?> other = (IOrderedCollection<?>) obj;
    // Sizes are compared first, so collections of different length are unequal without iterating;
    // any ordered collection, of whatever class, with the same elements in the same order is
    // equal.
    return size() == other.size() && CollectionUtil.iteratesEqualSequence(this, other);
  }

  @Override
  public int hashCode() {
    return CollectionUtil.elementHashCode(iterator());
  }

  @Override
  public String toString() {
    // Shares the bracketed form with the unordered collections, e.g. [a, b].
    return AbstractUnOrderedCollection.toString(iterator());
  }
}
