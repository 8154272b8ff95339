package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.collection.ICollection;
import ch.dalbenex.util.collection.IMultiMapOrdered;

import java.io.Serializable;
import java.util.NoSuchElementException;

import javax.annotation.CheckReturnValue;

/**
 * An interface Persistent Ordered MultiMap.
 * <p>
 * <h4>Generic Type: &lt;K&gt;, &lt;V&gt;</h4> The generic types describes the keys and the value.
 * <p>
 * In contrast to the conventional map, also called a single-valued map, which maps keys to values, a multimap can map a
 * key to more than one value.
 * </p>
 * 
 */
public interface IPersistentMultiMapOrdered<K, V> extends IPersistentMultiMap<K, V>, IMultiMapOrdered<K, V>,
      Serializable {

   /**
    * get a collection of entries registered for the current key.
    *
    * @param key
    *           the key which to be registered.
    * 
    * @return the collection of the entries.
    */
   IPersistentList<V> get(K key);

   /**
    * Register this key-value entry.
    *
    * @param k
    *           the key which to be registered.
    * @param v
    *           the entry which to be registered.
    * 
    * @return the modified MultiMap.
    */
   @CheckReturnValue
   IPersistentMultiMapOrdered<K, V> put(K k, V v);

   /**
    * Register all the entries for this key.
    *
    * @param key
    *           the key which to be registered.
    * @param values
    *           the entries which to be registered.
    * 
    * @return the modified MultiMap.
    */
   @CheckReturnValue
   IPersistentMultiMapOrdered<K, V> putAll(K key, ICollection<? extends V> values);

   /**
    * Unregister the entries for this key.
    *
    * @param key
    *           the key which to be unregistered.
    * @param values
    *           the entries which to be unregistered.
    * 
    * @return the modified MultiMap.
    */
   @CheckReturnValue
   IPersistentMultiMapOrdered<K, V> removeAll(K key, ICollection<? extends V> values);

   /**
    * Unregister all entries for this key.
    *
    * @param key
    *           the key which to be unregistered.
    * 
    * @return the modified MultiMap.
    */
   @CheckReturnValue
   IPersistentMultiMapOrdered<K, V> remove(K key);

   /**
    * Unregister the entry for this key.
    *
    * @param k
    *           the key which to be unregistered.
    * @param v
    *           the entry which to be unregistered.
    * 
    * @return the modified MultiMap.
    */
   @CheckReturnValue
   IPersistentMultiMapOrdered<K, V> remove(K k, V v);

   /**
    * Unregister all entries.
    * 
    * @return the modified MultiMap.
    */
   @CheckReturnValue
   IPersistentMultiMapOrdered<K, V> clear();

   /**
    * put an entry at end of the list, assoziated with this key.
    *
    * @param key
    *           the key which to be registered.
    * @param value
    *           the value which to be registered.
    * @return the modified MultiMap.
    * 
    */
   @CheckReturnValue
   IPersistentMultiMapOrdered<K, V> putAtEnd(K key, V value);

   /**
    * put an entry at begin of the list, assoziated with this key.
    *
    * @param key
    *           the key which to be registered.
    * @param value
    *           the value which to be registered.
    * @return the modified MultiMap.
    * 
    */
   @CheckReturnValue
   IPersistentMultiMapOrdered<K, V> putAtBegin(K key, V value);

   /**
    * put an entry after an anchor, assoziated with this key.
    *
    * @param key
    *           the key which to be registered.
    * @param anchor
    *           the anchor to be referenced
    * @param value
    *           the value which to be registered.
    * @throws NoSuchElementException
    *            if the anchor is not found
    * @return the modified MultiMap.
    * 
    */
   @CheckReturnValue
   IPersistentMultiMapOrdered<K, V> putAfter(K key, V anchor, V value) throws NoSuchElementException;

   /**
    * put an entry before an anchor, assoziated with this key.
    *
    * @param key
    *           the key which to be registered.
    * @param anchor
    *           the anchor to be referenced
    * @param value
    *           the value which to be registered.
    * @throws NoSuchElementException
    *            if the anchor is not found
    * @return the modified MultiMap.
    * 
    */
   @CheckReturnValue
   IPersistentMultiMapOrdered<K, V> putBefore(K key, V anchor, V value) throws NoSuchElementException;

   /**
    * Deregister the old value and register the new value for this key.
    * 
    * @param key       the key which to be registered.
    * @param oldValues the oldValues which to be deregistered.
    * @param newValues the newValues which to be registered.
    * 
    * @return the modified MultiMap.
    * 
    */
   @CheckReturnValue
   IPersistentMultiMapOrdered<K, V> replaceAll(K key, V oldValues, V newValues);

}
