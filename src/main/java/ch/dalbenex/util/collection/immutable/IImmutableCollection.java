/*
 * Type for collections whose contents are fixed once created, adding no methods.
 */
package ch.dalbenex.util.collection.immutable;

import ch.dalbenex.util.collection.ICollection;

import net.jcip.annotations.Immutable;

@Immutable
public interface IImmutableCollection<E> extends ICollection<E> {
}
