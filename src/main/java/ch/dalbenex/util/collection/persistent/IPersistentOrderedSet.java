package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.collection.ICollection;
import ch.dalbenex.util.collection.immutable.IImmutableOrderedSet;

import java.io.Serializable;

import javax.annotation.CheckReturnValue;

/**
 * An interface Persistent Ordered Set.<br>
 * <br>
 * A collection that contains no duplicate elements.<br>
 * <br>
 * The persistent set is modified by the operation add, remove and clear, which return the modified set.
 *
 * @param <E>
 *           the type of elements in this collection.
 */
public interface IPersistentOrderedSet<E> extends IImmutableOrderedSet<E>, Serializable {

   /**
    * Adds the specified element to this set if it is not already present.
    * 
    * @param element
    *           element to be added to this set.
    * @return the reference of the persistent set.
    */
   @CheckReturnValue
   IPersistentOrderedSet<E> add(E element);

   /**
    * Adds all of the elements in the specified collection to this set.
    *
    * @param elements
    *           elements to be stored in this set.
    * @return the reference of the persistent set.
    */
   @CheckReturnValue
   IPersistentOrderedSet<E> addAll(ICollection<? extends E> elements);

   /**
    * Removes the specified element from this set if it is present.
    *
    * @param element
    *           object to be removed from this set, if present.
    * @return the reference of the persistent set.
    */
   @CheckReturnValue
   IPersistentOrderedSet<E> remove(E element);

   /**
    * Removes all of the elements in the specified collection from this set if they are present.
    * 
    * @param elements
    *           elements to be removed from this set.
    * @return the reference of the persistent set.
    */
   @CheckReturnValue
   IPersistentOrderedSet<E> removeAll(ICollection<? extends E> elements);

   /**
    * Removes all of the elements in this set.
    * 
    * @return the reference of the persistent set.
    */
   @CheckReturnValue
   IPersistentOrderedSet<E> clear();

}
