package ch.dalbenex.util.collection;

/**
 * An ordered collection that also supports positional access through get(int).
 */
public interface IIndexedCollection<E> extends IOrderedCollection<E> {

  /**
   * Index based get. If the collection is too small to get the needed value a IllegalArgumentException will be thrown.
   * 
   * @param index
   * @return
   * @throws IllegalArgumentException in case the value is not contained in the collection.
   */
  E get(int index);

}
