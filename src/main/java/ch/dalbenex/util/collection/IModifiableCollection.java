/*
 * Adds typed element addition and removal to the read-only collection contract.
 */
package ch.dalbenex.util.collection;

public interface IModifiableCollection<E> extends ICollection<E> {

  boolean add(E element);

  boolean remove(E element);

}
