package ch.dalbenex.util.collection;

/**
 * A set where equals, hashCode and toString do not make any order assumptions.
 * 
 *
 * @param <E>
 */
public interface IUnOrderedSet<E> extends ISet<E>, IUnOrderedCollection<E> {



}
