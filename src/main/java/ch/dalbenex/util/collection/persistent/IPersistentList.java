package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.collection.ICollection;
import ch.dalbenex.util.collection.immutable.IImmutableList;

import java.io.Serializable;

import javax.annotation.CheckReturnValue;

import net.jcip.annotations.Immutable;

/**
 * A persistent list.
 * <p>
 * To update the collection ({@code add()}, {@code set()}, {@code remove()}) an updated copy of the old collection is
 * returned. The old collection stays unchanged.
 * </p>
 * <h4>Generic Type: &lt;E&gt;</h4> The generic type &lt;E&gt; describes the elements of the list.
 */
@Immutable
public interface IPersistentList<E> extends IImmutableList<E>, Serializable {

   /**
    * Add an element to the list at the specified index.
    *
    * @param index
    *           the index
    * @param element
    *           the value.
    * @return the new list.
    */
   @CheckReturnValue
   IPersistentList<E> add(int index, E element);

   /**
    * Add an element to the list.
    *
    * @param element
    *           the value.
    * @return the new list.
    */
   @CheckReturnValue
   IPersistentList<E> add(E element);

   /**
    * Add all elements of the specified collection to the list.
    *
    * @param elements
    *           the collection.
    * @return the new list.
    */
   @CheckReturnValue
   IPersistentList<E> addAll(ICollection<? extends E> elements);

   /**
    * Replaces the element at the specified position in this list with the specified element.
    *
    * @param index
    *           the index
    * @param element
    *           the value.
    * @return the new list.
    */
   @CheckReturnValue
   IPersistentList<E> set(int index, E element);

   /**
    * Removes the element at the specified position in the list.
    *
    * @param index
    *           the position of the element to be removed.
    * @return the new list.
    */
   @CheckReturnValue
   IPersistentList<E> remove(int index);

   /**
    * Removes the specified element.
    *
    * @param element
    *           the element
    * @return the new list.
    */
   @CheckReturnValue
   IPersistentList<E> remove(E element);

   /**
    * Removes the elements that are contained in the specified collection.
    *
    * @param elements
    *           the collection of element, which to be removed.
    * @return the new list.
    */
   @CheckReturnValue
   IPersistentList<E> removeAll(ICollection<? extends E> elements);

   /**
    * Replaces the old element by the new element.
    * 
    * @param oldElement
    *           the old Element.
    * @param newElement
    *           the new Element.
    * @return the new List.
    */
   IPersistentList<E> replaceAll(E oldElement, E newElement);

}
