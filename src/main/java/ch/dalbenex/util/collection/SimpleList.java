/*
 * A growable list backed by an ArrayList that accepts null elements and duplicates; it only
 * appends, and reading goes through index access and forward and reverse iteration.
 */
package ch.dalbenex.util.collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.CheckForNull;

import net.jcip.annotations.NotThreadSafe;

/**
 * A plain modifiable {@link IList} which allows <code>null</code> elements.
 */
@NotThreadSafe
public class SimpleList<E> extends AbstractOrderedCollection<E> implements IList<E> {

  private final List<E> fList;

  public SimpleList() {
    fList = new ArrayList<E>();
  }

  /**
   * The capacity is passed to the ArrayList; the size still starts at 0.
   */
  public SimpleList(final int initialCapacity) {
    fList = new ArrayList<E>(initialCapacity);
  }

  public void add(@CheckForNull final E element) {
    fList.add(element);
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
    // The unmodifiable view makes iterator removal fail, so the list changes only through add.
    return Collections.unmodifiableList(fList).iterator();
  }

  @Override
  public Iterator<E> reverseIterator() {
    return ReverseList.iterator(this);
  }

  @Override
  @CheckForNull
  public E getFirstOrNull() {
    // Returns null for an empty list, which cannot be told apart from a stored null element.
    return isEmpty() ? null : fList.get(0);
  }

  @Override
  @CheckForNull
  public E getLastOrNull() {
    return isEmpty() ? null : fList.get(fList.size() - 1);
  }
}
