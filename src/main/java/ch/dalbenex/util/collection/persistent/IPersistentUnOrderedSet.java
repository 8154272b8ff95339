/*
 * Declares an immutable, serializable unordered set whose add, addAll, remove, removeAll and clear
 * return a set rather than altering the receiver. Their results are marked as meant to be used.
 */
package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.collection.immutable.IImmutableUnOrderedSet;

import java.io.Serializable;

import javax.annotation.CheckForNull;
import javax.annotation.CheckReturnValue;

import net.jcip.annotations.Immutable;

@Immutable
public interface IPersistentUnOrderedSet<E> extends IImmutableUnOrderedSet<E>, Serializable {

    @CheckReturnValue
    public IPersistentUnOrderedSet<E> add(E element);

    @CheckReturnValue
    public IPersistentUnOrderedSet<E> addAll(Iterable<? extends E> elements);

    @CheckReturnValue
    public IPersistentUnOrderedSet<E> remove(E element);

    @CheckReturnValue
    public IPersistentUnOrderedSet<E> removeAll(Iterable<? extends E> elements);

    /**
     * Marked as possibly returning null, so callers must check the result before using it.
     */
    @CheckForNull
    public E getContainedOrNull(E element);

    @CheckReturnValue
    public IPersistentUnOrderedSet<E> clear();

}
