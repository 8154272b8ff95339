/*
 * Extends a collection with an order, adding last-element access and a reverse iterator, and
 * redeclares equals and hashCode so implementations define them.
 */
package ch.dalbenex.util.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

public interface IOrderedCollection<E> extends ICollection<E> {

  public Iterator<E> reverseIterator();

  public @CheckForNull E getLastOrNull();

  public E getLast() throws NoSuchElementException;

  @Override
  public boolean equals(final Object obj);

  @Override
  public int hashCode();

}
