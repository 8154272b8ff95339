/*
 * Immutable list type combining IImmutableCollection and IList, with no members.
 */
package ch.dalbenex.util.collection.immutable;

import ch.dalbenex.util.collection.IList;

import net.jcip.annotations.Immutable;

@Immutable
public interface IImmutableList<E> extends IImmutableCollection<E>, IList<E> {
}
