/*
 * Keeps distinct elements in the order they were first added by storing each element twice: a
 * HashSet answers containment and rejects duplicates, and an ArrayList keeps the order and serves
 * index access, size and iteration. The two must change together, so add updates the list only
 * when the set accepted the element. The nested builder fills a set and hands it over.
 */
package ch.dalbenex.util.collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.CheckForNull;

import net.jcip.annotations.NotThreadSafe;

/**
 * A modifiable set which keeps the order of insertion.
 */
@NotThreadSafe
public class OrderedSet<E> extends AbstractOrderedCollection<E> implements IOrderedSet<E> {

  public static class Builder<E> extends AbstractCollectionBuilder<E, OrderedSet<E>> {

    /**
     * The set being filled; it is replaced by a fresh one when the collection is created, so the
     * builder can be reused and the set already handed out no longer changes through it.
     */
    private OrderedSet<E> fSet = new OrderedSet<E>();

    @Override
    public boolean add(final E element) {
      return fSet.add(element);
    }

    @Override
    public OrderedSet<E> createCollection() {
      final OrderedSet<E> result = fSet;
      fSet = new OrderedSet<E>();
      return result;
    }
  }

  /**
   * Insertion order; holds exactly the elements of fSet.
   */
  private final List<E> fList = new ArrayList<E>();

  private final Set<E> fSet = new HashSet<E>();

  /**
   * @return <code>true</code> if the element was added, <code>false</code> if it was contained already.
   */
  public boolean add(final E element) {
    // HashSet.add returns false for an element already present, so a duplicate never reaches the
    // list: adding a, b, a gives the list [a, b].
    if (!fSet.add(element)) {
      return false;
    }
    fList.add(element);
    return true;
  }

  @Override
  public boolean contains(final E element) {
    return fSet.contains(element);
  }

  @Override
  public boolean containsAny(final Object element) {
    return fSet.contains(element);
  }

  @Override
  public E get(final int index) {
    return fList.get(index);
  }

  @Override
  public int size() {
    return fList.size();
  }

  @Override
  public Iterator<E> iterator() {
    // The unmodifiable view makes iterator removal fail; such a removal would take an element out
    // of the list but not out of the set.
    return Collections.unmodifiableList(fList).iterator();
  }

  @Override
  public Iterator<E> reverseIterator() {
    // Walks backwards by index through get.
    return ReverseList.iterator(this);
  }

  @Override
  @CheckForNull
  public E getFirstOrNull() {
    return isEmpty() ? null : fList.get(0);
  }

  @Override
  @CheckForNull
  public E getLastOrNull() {
    return isEmpty() ? null : fList.get(fList.size() - 1);
  }

  public static <E> Builder<E> buildOrderedSet() {
    return new Builder<E>();
  }
}
