package ch.dalbenex.util.collection;

import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

/**
 * Root of the collection hierarchy. getFirst throws on empty, while getFirstOrNull returns null.
 */
public interface ICollection<E> extends Iterable<E> {

  public int size();

  public boolean isEmpty();

  /**
   * If the collection is empty null will be returned, else the first object.
   * 
   * @return null or first found object
   */
  public @CheckForNull E getFirstOrNull();

  /**
   * @throws NoSuchElementException if the collection is empty
   */
  public E getFirst() throws NoSuchElementException;

}
