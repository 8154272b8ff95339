package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.collection.ICollection;

import java.io.Serializable;

/**
 * An interface Persistent Orderless MultiMap.
 * <p>
 * <h4>Generic Type: &lt;K&gt;, &lt;V&gt;</h4> The generic types describes the keys and the value.
 * <p>
 * In contrast to the conventional map, also called a single-valued map, which maps keys to values, a multimap can map a
 * key to more than one value.
 * </p>
 * 
 */
public interface IPersistentMultiMapUnOrdered<K, V> extends IPersistentMultiMap<K, V>, Serializable {

   // ACCESS

   /**
    * get a collection of entries registered for the current key.
    *
    * @param key
    *           the key which to be registered.
    * 
    * @return the collection of the entries.
    */
   IPersistentUnOrderedSet<V> get(K key);

   // MODIFICATION

   /**
    * Register this key-value entry.
    *
    * @param key
    *           the key which to be registered.
    * @param value
    *           the value which to be registered.
    * 
    * @return the modified MultiMap.
    */
   IPersistentMultiMapUnOrdered<K, V> put(K key, V value);

   /**
    * Register all the entries for this key.
    *
    * @param key
    *           the key which to be registered.
    * @param values
    *           the values which to be registered.
    * 
    * @return the modified MultiMap.
    */
   IPersistentMultiMapUnOrdered<K, V> putAll(K key, ICollection<? extends V> values);

   /**
    * Unregister all entries for this key.
    *
    * @param key
    *           the key which to be unregistered.
    * 
    * @return the modified MultiMap.
    */
   IPersistentMultiMapUnOrdered<K, V> remove(K key);

   /**
    * Unregister the entry for this key.
    *
    * @param key
    *           the key which to be unregistered.
    * @param value
    *           the entry which to be unregistered.
    * 
    * @return the modified MultiMap.
    */
   IPersistentMultiMapUnOrdered<K, V> remove(K key, V value);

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
   IPersistentMultiMapUnOrdered<K, V> removeAll(K key, ICollection<? extends V> values);

   /**
    * Unregister all entries.
    * 
    * @return the modified MultiMap.
    */
   IPersistentMultiMapUnOrdered<K, V> clear();

}
