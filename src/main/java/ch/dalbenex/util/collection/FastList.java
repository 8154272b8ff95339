/*
 * Keeps elements in insertion order in an ArrayList and, once the list holds USE_SET_MIN_SIZE
 * elements, mirrors them in a HashSet so contains becomes a hash lookup instead of a linear scan.
 * Each mutating method changes the list, then updates the set, then resets the cached hash code to
 * zero so hashCode recomputes it lazily. The list may hold duplicates while the set holds each
 * distinct value once, so a value leaves the set only when no copy remains in the list.
 */
package ch.dalbenex.util.collection;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.collection.immutable.ImmutableEmptyList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.CheckForNull;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class FastList<E> extends AbstractOrderedCollection<E> implements IFastContainmentList<E> {

  /**
   * Creates its list only on the first add; createCollection hands that list over and forgets it,
   * so a later add starts a fresh list instead of mutating one already returned.
   */
  public static class Builder<E> extends AbstractCollectionBuilder<E, FastList<E>> {

        @CheckForNull
        private FastList<E> fList = null;

        @Override
        public boolean add(final E element) {
            if (fList == null)
                fList = new FastList<E>();
            fList.add(element);
            return true; 
        }

        @Override
        public int addAll(final Iterable<? extends E> elements) {
            if (fList == null)
                fList = new FastList<E>();
            return fList.addAll(elements);
        }
        
        @Override
        public FastList<E> createCollection() {
            if (fList == null)
                return new FastList<E>();
            final FastList<E> result = fList;
            fList = null;
            return result;
        }
        
    }

  /**
   * List size at which the shadow set is created; below it contains scans the list.
   */
  private final static int USE_SET_MIN_SIZE = 28;

  private final ArrayList<E> fList;

  @CheckForNull
  private Set<E> fSet = null;

  /**
   * Zero means not yet computed, so a list whose real hash is zero is recomputed on every call.
   */
  @CheckForNull
  private int fHashCode = 0;

  public FastList() {
    fList = new ArrayList<E>();
  }

  /**
   * Pre-sizing to 28 or more creates the set up front instead of building it from a copy later.
   */
  public FastList(final int size) {
    fList = new ArrayList<E>(size);
    if (size >= USE_SET_MIN_SIZE) {
      fSet = new HashSet<E>(size);
    }
  }
  
  public FastList(final Collection<? extends E> elements) {
      this(elements, elements.size());
  }
  
  public FastList(final IOrderedCollection<? extends E> elements) {
      this(elements, elements.size());
  }
  
  public FastList(final Iterable<? extends E> elements, final int initialSize) {
      fList = new ArrayList<E>(initialSize);
      if (initialSize >= USE_SET_MIN_SIZE) {
          fSet = new HashSet<E>(initialSize);
        }
      final Iterator<? extends E> iter = elements.iterator();
      while(iter.hasNext())
          internalAdd(iter.next());
  }
  
  @SafeVarargs
  public FastList(final E... elements) {
      this(Arrays.asList(elements));
  }
  
  public void addAll(final Iterator<? extends E> elements) {
    while (elements.hasNext()) {
      add(elements.next());
    }
  }

  /**
   * Returns how many elements were consumed, duplicates included.
   */
  public int addAll(final Iterable<? extends E> elements) {
    int count = 0;
    for (final E element : elements) {
      internalAdd(element);
      count++;
    }
    return count;
  }

  public void add(E element) {
    internalAdd(element);
  }
  
  private void internalAdd(final E element) {
      Assert.assertNotNull(element);
      fList.add(element);
      addElementToSet(element);
      fHashCode = 0;
    }

  private void addElementToSet(final E element) {
    // When the list first reaches the threshold the set is filled from the whole list, which
    // already holds the new element, so the add below changes nothing.
    if (fSet == null && (fList.size() >= USE_SET_MIN_SIZE)) {
      fSet = new HashSet<E>(USE_SET_MIN_SIZE, 0.9f);
      fSet.addAll(fList);
    }
    if (fSet != null)
      fSet.add(element);
  }
  
  public void add(int index, E element) {
    Assert.assertNotNull(element);
    fList.add(index, element);
    addElementToSet(element);
    fHashCode = 0;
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
  public boolean contains(E element) {
    return fSet != null ? fSet.contains(element) : fList.contains(element);
  }

  @Override
  public Iterator<E> iterator() {
    // Wrapped so removal through the iterator cannot bypass the set and hash bookkeeping.
    return Collections.unmodifiableList(fList).iterator();
  }

  @Override
  public E get(int index) {
    return fList.get(index);
  }

  /**
   * Equal old and new values count as success without any change; otherwise only the first equal
   * occurrence is replaced, through set so the shadow set stays in step.
   */
  public boolean replace(final E oldElement, final E newElement) {
    if (oldElement.equals(newElement))
      return true;
    if (!contains(oldElement))
      return false;
    for (int i = 0; i < fList.size(); i++) {
      if (fList.get(i).equals(oldElement)) {
        set(i, newElement);
        return true;
      }
    }
    // Reached only when contains reports the element but no list entry equals it.
    throw Assert.fail("Illegal state: element found in set but not in list!");
  }

  @Override
  public int hashCode() {
    if (fHashCode == 0) {
      fHashCode = fList.hashCode();
    }
    return fHashCode;
  }

  public void set(int index, E element) {
    final E old = fList.set(index, element);
    fHashCode = 0;
    if (fSet == null)
      return;
    fSet.add(element);
    // The old value stays in the set while another copy remains; e.g. for [a, b, a], set(0, c)
    // keeps a because index 2 still holds it.
    if (!fList.contains(old)) {
      fSet.remove(old);
    }
  }

  public void clear() {
    fList.clear();
    // Back to list scanning; addElementToSet rebuilds the set once the list regrows to the
    // threshold.
    fSet = null;
    fHashCode = 0;
  }

  public void remove(E element) {
    if (!contains(element)) {
      return;
    }
    fList.remove(element);
    if (fSet != null && !fList.contains(element))
      fSet.remove(element);
    fHashCode = 0;
  }

  public void compact() {
    fList.trimToSize();
    // Below the threshold the set is discarded; otherwise it is kept.
    if (size() < USE_SET_MIN_SIZE)
      fSet = null;
  }

  public List<E> asSortedList(final Comparator<? super E> comparator) {
    final List<E> result = new ArrayList<E>(fList);
    Collections.sort(result, comparator);
    return result;
  }

  @Override
  public E getFirstOrNull() {
	  if (fList.isEmpty())
		  return null;
    return fList.get(0);
  }

  @Override
  public E getLastOrNull() {
	  if (fList.isEmpty())
		  return null;
    return fList.get(fList.size() - 1);
  }

  @Override
  public Iterator<E> reverseIterator() {
    return ReverseList.iterator(this);
  }

  public static <E> Builder<E> buildFastList() {
    return new Builder<E>();
  }

  public List<E> asUnmodifiableList() {
    return Collections.unmodifiableList(fList);
  }

  public static <V> IFastContainmentList<V> empty() {
	  return ImmutableEmptyList.instance();
  }

}
