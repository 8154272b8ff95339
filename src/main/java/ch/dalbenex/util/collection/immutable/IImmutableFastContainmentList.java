/*
 * Joins the immutable list type with the fast-containment list type; no members.
 */
package ch.dalbenex.util.collection.immutable;

import ch.dalbenex.util.collection.IFastContainmentList;

public interface IImmutableFastContainmentList<E> extends IImmutableList<E>, IFastContainmentList<E> {
}
