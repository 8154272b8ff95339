/*
 * Immutable ordered set type combining IImmutableCollection and IOrderedSet, no members.
 */
package ch.dalbenex.util.collection.immutable;

import ch.dalbenex.util.collection.IOrderedSet;

import net.jcip.annotations.Immutable;

@Immutable
public interface IImmutableOrderedSet<E> extends IImmutableCollection<E>, IOrderedSet<E> {
}
