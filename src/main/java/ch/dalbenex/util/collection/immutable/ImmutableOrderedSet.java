/*
 * Immutable set that keeps insertion order. It holds the same elements twice: in a hash set for
 * membership checks and in a list for indexed access and iteration. The builder gathers elements
 * in a LinkedHashSet, which drops duplicates while keeping first-seen order, then copies them into
 * both structures together.
 */
package ch.dalbenex.util.collection.immutable;

import ch.dalbenex.util.collection.AbstractCollectionBuilder;
import ch.dalbenex.util.collection.AbstractOrderedCollection;
import ch.dalbenex.util.collection.ReverseList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;

@Immutable
public class ImmutableOrderedSet<E> extends AbstractOrderedCollection<E> implements IImmutableOrderedSet<E> {

  public static class Builder<E> extends AbstractCollectionBuilder<E, IImmutableOrderedSet<E>> {

    /**
     * Null until the first add, so an untouched builder produces the shared empty ordered set.
     */
    @CheckForNull private LinkedHashSet<E> fElements = null;

    @Override
    public boolean add(E element) {
      if (fElements == null) {
        fElements = new LinkedHashSet<E>();
      }
      return fElements.add(element);
    }

    /**
     * Removing from a builder that never received an element returns false without creating the
     * set.
     */
    public boolean remove(E element) {
      if (fElements == null) {
        return false;
      }
      return fElements.remove(element);
    }

    @Override
    public IImmutableOrderedSet<E> createCollection() {
      if (fElements == null) {
        return ImmutableCollections.emptyOrderedSet();
      }
      try {
        // E.g. adding b, a, b leaves the LinkedHashSet as b, a, so the list is [b, a] and size is
        // 2.
        return new ImmutableOrderedSet<E>(new HashSet<E>(fElements), new ArrayList<E>(fElements));
      }
      finally {
        // Reset in finally, so the builder starts empty even if building throws, and later adds
        // cannot reach the returned set.
        fElements = null;
      }
    }

  }

  public static <E> IImmutableOrderedSet<E> of(Iterable<E> elements) {
    final Builder<E> builder = new Builder<E>();
    builder.addAll(elements);
    return builder.createCollection();
  }

  private final List<E> fList;
  private final Set<E> fSet;

  /**
   * Set and list must hold the same elements; the list's order is the iteration order.
   */
  protected ImmutableOrderedSet(Set<E> set, List<E> list) {
    this.fSet = set;
    this.fList = list;
  }

  @Override
  public int size() {
    return fList.size();
  }

  @Override
  public boolean isEmpty() {
    return fList.isEmpty();
  }

  @Override
  public E getFirstOrNull() {
    if (fList.isEmpty()) {
      return null;
    }
    return fList.get(0);
  }

  @Override
  public E getLastOrNull() {
    if (fList.isEmpty()) {
      return null;
    }
    return fList.get(size() - 1);
  }

  @Override
  public boolean contains(E element) {
    return containsAny(element);
  }

  @Override
  public boolean containsAny(Object object) {
    // Hash lookup rather than a scan of the list.
    return fSet.contains(object);
  }

  @Override
  public Iterator<E> iterator() {
    // Wrapped so that remove on the iterator throws.
    return Collections.unmodifiableList(fList).iterator();
  }

  @Override
  public Iterator<E> reverseIterator() {
    return new ReverseList<E>(fList).iterator();
  }

  @Override
  public E get(int index) {
    return fList.get(index);
  }

  public static <E> Builder<E> buildOrderedSet() {
    return new Builder<E>();
  }

}
