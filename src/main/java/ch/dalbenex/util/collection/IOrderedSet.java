package ch.dalbenex.util.collection;

/**
 * Pure interface. to use all methods the user has to use the Implementation.
 * {@link #get(int)} cannot work in the interface, but must work if the implementation is one
 * wishes.
 * 
 *
 * @param <E>
 */
public interface IOrderedSet<E> extends ISet<E>, IFastAnyContainment<E>, IIndexedCollection<E> {

}
