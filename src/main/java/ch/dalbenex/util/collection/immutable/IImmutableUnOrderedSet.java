/*
 * Immutable unordered set type combining IImmutableCollection and IUnOrderedSet, no members.
 */
package ch.dalbenex.util.collection.immutable;

import ch.dalbenex.util.collection.IUnOrderedSet;

import net.jcip.annotations.Immutable;

@Immutable
public interface IImmutableUnOrderedSet<E> extends IImmutableCollection<E>, IUnOrderedSet<E> {
}
