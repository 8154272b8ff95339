package ch.dalbenex.util.collection;

/**
 * An {@link ICollection} builder builds the requested {@link ICollection} immutable. It is used to
 * translate a list of objects to the demanded {@link ICollection}.
 * 
 * @param <E>
 * 
 * The parameter type of the collection needed to be build.
 * @param <C>
 * 
 * The collection type to be build.
 * 
 */
public interface ICollectionBuilder<E, C extends ICollection<E>> {

  /**
   * Returns false when the builder rejects the element.
   */
  boolean add(E element);

  /**
   * Returns the number of elements added.
   */
  int addAll(Iterable<? extends E> elements);

  C createCollection();

}
