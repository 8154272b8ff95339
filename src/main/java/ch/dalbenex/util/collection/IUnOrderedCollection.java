package ch.dalbenex.util.collection;

import javax.annotation.CheckForNull;

/**
 * A collection without specific order.
 * 
 * This means that the equals and hashCode is implemented such that it just works like mathematical
 * sets. For example (1, 2, 3) == (2, 1, 3)
 * 
 */
public interface IUnOrderedCollection<E> extends IFastContainment<E> {

  /**
   * This equals implementation must mathematically work.
   * 
   * @see Object#equals(Object)
   */
  @Override
  public boolean equals(@CheckForNull final Object obj);

  /**
   * This implementation must return the same hash code for every order of the collection.
   * 
   * @see Object#hashCode()
   */
  @Override
  public int hashCode();

}
