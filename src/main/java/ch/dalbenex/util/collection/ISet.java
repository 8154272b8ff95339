package ch.dalbenex.util.collection;

/**
 * Collection that has no duplicate elements.
 * 
 * Environment must guarantee that the element o fulfills o.eq(o)==true (guaranteed by java).
 * 
 * They may or may not have an order depending on the implementation.
 * 
 * {@link #hashCode()} and {@link #equals(Object)} of this interface uses the default
 * {@link Object#hashCode()} and {@link Object#equals(Object)} implementation. To get other
 * semantics use the special interfaces {@link IOrderedSet} or {@link IUnOrderedSet}.
 * 
 * @param <E>
 */
public interface ISet<E> extends IFastContainment<E> {



}
