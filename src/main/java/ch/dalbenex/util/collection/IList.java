package ch.dalbenex.util.collection;

/**
 * An {@link ICollection} which may contain duplicate elements and index based access.
 * 
 * @see ICollection
 * @param <E>
 */
public interface IList<E> extends IBag<E>, IIndexedCollection<E> {

   
    
}
