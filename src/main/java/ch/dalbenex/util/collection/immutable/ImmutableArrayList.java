/*
 * Immutable list backed by a plain object array, with a builder that gathers elements in an
 * ArrayList and turns them into an array on createCollection. Reads index straight into the array,
 * and reverse iteration is delegated to ReverseList.
 */
package ch.dalbenex.util.collection.immutable;

import ch.dalbenex.util.collection.AbstractCollectionBuilder;
import ch.dalbenex.util.collection.AbstractOrderedCollection;
import ch.dalbenex.util.collection.ArrayIterator;
import ch.dalbenex.util.collection.ReverseList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.CheckForNull;

public class ImmutableArrayList<E> extends AbstractOrderedCollection<E> implements IImmutableList<E> {

  public static class Builder<E> extends AbstractCollectionBuilder<E, IImmutableList<E>> {
    /**
     * Stays null until the first add unless the sized constructor preallocates it, so a default
     * builder that never received an element yields the shared empty list.
     */
    @CheckForNull private List<E> fElements = null;

    public Builder() {
    }

    public Builder(int expectedSize) {
      fElements = new ArrayList<E>(expectedSize);
    }

    @Override
    public boolean add(E element) {
      if (fElements == null) {
        fElements = new ArrayList<E>();
      }
      return fElements.add(element);
    }

    @Override
    public IImmutableList<E> createCollection() {
      // After the sized constructor with no adds, the list exists but is empty, so a new
      // zero-length ImmutableArrayList is returned instead of the shared instance.
      if (fElements == null) {
        return ImmutableCollections.emptyList();
      }
      final ImmutableArrayList<E> result = new ImmutableArrayList<E>(fElements.toArray());
      // Resetting lets the builder be reused from empty without touching the list already
      // returned.
      fElements = null;
      return result;
    }
  }

  private final Object[] fElements;

  /**
   * The array is kept as passed, so the caller must not modify it afterwards.
   */
  public ImmutableArrayList(final Object[] elements) {
    fElements = elements;
  }

  @Override
  public int size() {
    return fElements.length;
  }

  @Override
  public E getFirstOrNull() {
    if (isEmpty()) {
      return null;
    }
    return get(0);
  }

  @Override
  public E getLastOrNull() {
    if (isEmpty()) {
      return null;
    }
    return get(size() - 1);
  }

  @Override
  public Iterator<E> iterator() {
    return new ArrayIterator<E>((E[]) fElements);
  }

  @Override
  @SuppressWarnings("unchecked")
  public E get(int index) {
    // An index outside 0 to size minus 1 throws ArrayIndexOutOfBoundsException from the array
    // access.
    return (E)fElements[index];
  }

  @Override
  public Iterator<E> reverseIterator() {
    return ReverseList.iterator(this);
  }

  public static <E> Builder<E> builder() {
    return new Builder<E>();
  }

  public static <E> Builder<E> builder(int expectedSize) {
    return new Builder<E>(expectedSize);
  }

}
