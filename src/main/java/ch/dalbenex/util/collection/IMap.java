/*
 * Declares a minimal serializable map contract whose lookups take typed keys and values instead of
 * Object, so mismatches are caught at compile time; get, put and remove may return null. Of the
 * two putAll overloads, the java.util.Map one is deprecated in favour of the IMap one.
 */
package ch.dalbenex.util.collection;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;

import net.jcip.annotations.NotThreadSafe;

/**
 * Minimal set of Map functions. Do not use the lazy {@link java.util.Map} interface.
 * 
 * @param <K>
 * @param <V>
 */
@NotThreadSafe
public interface IMap<K, V> extends Serializable {

  int size();

  boolean isEmpty();

  @CheckForNull
  V get(final K key);

  boolean containsKey(final K key);
  
  @CheckForNull
  V put(final K key, final V value);
  
  @Deprecated
  void putAll(final Map<? extends K, ? extends V> values);
  
  void putAll(final IMap<? extends K, ? extends V> values);

  @CheckForNull
  V remove(final K key);

  boolean containsValue(final V value);

  Set<K> keySet();

  Collection<V> values();

  Set<Map.Entry<K, V>> entrySet();

  void clear();

  @Override
  boolean equals(final Object obj);

  @Override
  int hashCode();
  
}
