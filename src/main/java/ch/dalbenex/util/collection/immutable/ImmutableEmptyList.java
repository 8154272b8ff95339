/*
 * The empty immutable list: a single instance serves every element type, since with no elements
 * the type argument is never used, and every query answers as for size 0.
 */
package ch.dalbenex.util.collection.immutable;

import ch.dalbenex.util.collection.AbstractOrderedCollection;

import java.util.Collections;
import java.util.Iterator;

import javax.annotation.CheckForNull;

/**
 * The empty immutable list; {@link #instance()} hands out its one instance.
 */
public final class ImmutableEmptyList<E> extends AbstractOrderedCollection<E> implements IImmutableFastContainmentList<E> {

  /**
   * Created once with Object as type argument and cast on request.
   */
  private static final ImmutableEmptyList<?> INSTANCE = new ImmutableEmptyList<Object>();

  private ImmutableEmptyList() {
  }

  @SuppressWarnings("unchecked")
  public static <E> ImmutableEmptyList<E> instance() {
    // The unchecked cast holds because no element of type E is ever stored or returned.
    return (ImmutableEmptyList<E>) INSTANCE;
  }

  @Override
  public boolean contains(final E element) {
    return false;
  }

  @Override
  public E get(final int index) {
    // Every index is out of range; index 3 gives the message "Index: 3, Size: 0".
    throw new IndexOutOfBoundsException("Index: " + index + ", Size: 0");
  }

  @Override
  public int size() {
    return 0;
  }

  @Override
  public Iterator<E> iterator() {
    return Collections.emptyIterator();
  }

  @Override
  public Iterator<E> reverseIterator() {
    return Collections.emptyIterator();
  }

  @Override
  @CheckForNull
  public E getFirstOrNull() {
    return null;
  }

  @Override
  @CheckForNull
  public E getLastOrNull() {
    return null;
  }
}
