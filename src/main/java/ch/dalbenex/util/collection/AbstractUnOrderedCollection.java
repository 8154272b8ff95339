/*
 * Supplies the shared parts of unordered collections from the subclass's size, iterator and
 * containment test: emptiness, a first element, set equality, an order-independent hash code and a
 * text form in iteration order.
 */
package ch.dalbenex.util.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

/**
 * Base of the {@link IUnOrderedCollection}s: equality as mathematical sets, a hash code independent of the order.
 */
public abstract class AbstractUnOrderedCollection<E> implements IUnOrderedCollection<E> {

  @Override
  public boolean isEmpty() {
    return size() == 0;
  }

  @Override
  public E getFirst() throws NoSuchElementException {
    if (isEmpty()) {
      throw new NoSuchElementException();
    }
    // The first element is whichever the iterator yields first, so it need not be the first one
    // added.
    return iterator().next();
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean equals(@CheckForNull final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof IUnOrderedCollection)) {
      return false;
    }
    final IUnOrderedCollection<?> other = (IUnOrderedCollection<?>) obj;
    // Equal sizes plus every element of the other being contained here make the two equal as sets;
    // each element is cast unchecked because contains takes an E.
    if (size() != other.size()) {
      return false;
    }
    for (final Object element : other) {
      if (!contains((E) element)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Summing the element hashes gives the same result for any iteration order, as set equality
    // requires; null elements add 0. Elements with hashes 3 and 5 give 8 either way.
    int hashCode = 0;
    for (final E element : this) {
      hashCode += element == null ? 0 : element.hashCode();
    }
    return hashCode;
  }

  @Override
  public String toString() {
    return toString(iterator());
  }

  /**
   * Also used by the ordered base; an empty iterator gives [].
   */
  static String toString(final Iterator<?> iterator) {
    final StringBuilder result = new StringBuilder("[");
    while (iterator.hasNext()) {
      result.append(iterator.next());
      if (iterator.hasNext()) {
        result.append(", ");
      }
    }
    return result.append(']').toString();
  }
}
