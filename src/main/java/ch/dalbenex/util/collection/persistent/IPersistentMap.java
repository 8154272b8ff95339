package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.IIdentificator;
import ch.dalbenex.util.collection.IEntryIterator;
import ch.dalbenex.util.collection.immutable.IImmutableCollection;

import java.io.Serializable;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.CheckReturnValue;

import net.jcip.annotations.Immutable;

/**
 * An immutable mapping from keys to values.
 * <p>
 * To update the map ({@code put()}, {@code remove()}) an updated copy of the old map is returned. The old map stays
 * unchanged.
 * </p>
 * <h4>Generic Type: &lt;K&gt;, &lt;V&gt;</h4> The generic types describes the keys and the value.
 */
@Immutable
public interface IPersistentMap<K, V> extends Serializable {

   /**
    * Returns the number of key-value mappings in this map.
    *
    * @return the number of key-value mappings in this map.
    */
   int size();

   /**
    * Returns {@code true} if this map contains no key-value mappings.
    *
    * @return {@code true} if this map contains no key-value mappings.
    */
   boolean isEmpty();

   /**
    * Returns {@code true} if this map contains a mapping for the specified key.
    *
    * @param key
    *           key whose presence in this map is returned.
    * @return {@code true} if this map contains a mapping for the specified key.
    */
   boolean containsKey(K key);

   /**
    * Returns the contained key or {@code null}, if the map does not contain an equal key. Use this function if the
    * internal key is different to the key used for the lookup.
    *
    * @param key
    *           key whose internal key is returned.
    * @return the containing key or {@code null}
    */
   @CheckForNull
   K getContainedKeyOrNull(K key);

   /**
    * Returns the value to which the specified key is mapped, or {@code null} if this map contains no mapping for the
    * key.
    *
    * @param key
    *           the key whose associated value is to be returned.
    * @return the value mapped to the key or {@code null} iff the key has no value.
    */
   @CheckForNull
   V get(K key);

   /**
    * Returns an immutable set view of the keys contained in this map.
    *
    * @return an immutable set view of the keys contained in this map.
    */
   IPersistentUnOrderedSet<K> keySet();

   /**
    * Return an iterator over the entries in this map.
    *
    * @return the iterator over all entries of this map.
    */
   IEntryIterator<K, V> iterator();

   /**
    * Returns a immutable Collection view of the values contained in this map.
    *
    * @return a immutable Collection view of the values contained in this map.
    */
   IImmutableCollection<V> values();

   /**
    * Associates the specified value with the specified key in this map.
    *
    * @param key
    *           the key with the specified value is to be associated.
    * @param value
    *           the value to be associated.
    * @return the new map or a reference to this map.
    */
   @CheckReturnValue
   IPersistentMap<K, V> put(K key, V value);

   /**
    * Removes the mapping for a key if present from this map.
    *
    * @param key
    *           key whose mapping is to be removed from the map.
    * @return the new map or a reference to this map.
    */
   @CheckReturnValue
   IPersistentMap<K, V> remove(K key);

   /**
    * Put all entries which are contained in the specified persistent map to the map.
    *
    * @param map
    *           the map which are to associated.
    * @return the new persistent map or a reference to this map.
    */
   @CheckReturnValue
   IPersistentMap<K, V> putAll(IPersistentMap<? extends K, ? extends V> map);

   /**
    * Put all entries which are contained in the specified map to the map.
    *
    * @param map
    *           the map which are to associated.
    * @return the new persistent map or a reference to this map.
    */
   @CheckReturnValue
   IPersistentMap<K, V> putAll(Map<? extends K, ? extends V> map);

   /**
    * Removes all mappings from the map.
    *
    * @return the empty map.
    */
   @CheckReturnValue
   IPersistentMap<K, V> clear();

   /**
    * Returns the Identificator of the Persistent Map. The returned identificator can be used to create other
    * Persistent Maps.
    *
    * @return the Identificator.
    */
   IIdentificator<? super K> getKeyIdentificator();

   /**
    * Compares this persistent map with another object.
    *
    * @param other
    *           the other object.
    * @return {@code true} if equal.
    */
   @Override
   boolean equals(Object other);

   /**
    * The immutable map hash code.
    *
    * @return the hash code.
    */
   @Override
   int hashCode();

}
