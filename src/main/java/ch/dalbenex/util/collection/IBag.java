package ch.dalbenex.util.collection;

/**
 * An {@link ICollection} which may contain duplicate elements.
 * 
 * @see ICollection
 * @param <E>
 */
public interface IBag<E> extends ICollection<E> {

}
