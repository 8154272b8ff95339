/*
 * Lets a java.util.Map be used as an IMap: each query and change is passed straight to the wrapped
 * map, which is stored by reference, so changes through either the adapter or the original map
 * show in the other.
 */
package ch.dalbenex.util.collection;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;

import net.jcip.annotations.NotThreadSafe;

/**
 * An {@link IMap} which delegates to a {@link java.util.Map}.
 */
@NotThreadSafe
public class JavaMapAdapter<K, V> implements IMap<K, V> {

  private static final long serialVersionUID = 1L;

  /**
   * The wrapped map; its own rules for null keys, null values and ordering apply to every call
   * here.
   */
  private final Map<K, V> fMap;

  public JavaMapAdapter(final Map<K, V> map) {
    fMap = map;
  }

  @Override
  public int size() {
    return fMap.size();
  }

  @Override
  public boolean isEmpty() {
    return fMap.isEmpty();
  }

  @Override
  @CheckForNull
  public V get(final K key) {
    return fMap.get(key);
  }

  @Override
  public boolean containsKey(final K key) {
    return fMap.containsKey(key);
  }

  @Override
  @CheckForNull
  public V put(final K key, final V value) {
    return fMap.put(key, value);
  }

  @Override
  @Deprecated
  public void putAll(final Map<? extends K, ? extends V> values) {
    fMap.putAll(values);
  }

  @Override
  public void putAll(final IMap<? extends K, ? extends V> values) {
    // Copies each entry of the other map's entry set one by one; keys already present get the new
    // value.
    for (final Map.Entry<? extends K, ? extends V> entry : values.entrySet()) {
      fMap.put(entry.getKey(), entry.getValue());
    }
  }

  @Override
  @CheckForNull
  public V remove(final K key) {
    return fMap.remove(key);
  }

  @Override
  public boolean containsValue(final V value) {
    return fMap.containsValue(value);
  }

  @Override
  public Set<K> keySet() {
    // keySet, values and entrySet return the wrapped map's live views, so removing through them
    // changes this map.
    return fMap.keySet();
  }

  @Override
  public Collection<V> values() {
    return fMap.values();
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    return fMap.entrySet();
  }

  @Override
  public void clear() {
    fMap.clear();
  }

  @Override
  public boolean equals(@CheckForNull final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof IMap)) {
      return false;
    }
    // Compares entry sets, so this adapter equals any IMap with the same mappings, also one backed
    // by a different java.util.Map class.
    return fMap.entrySet().equals(((IMap<?, ?>) obj).entrySet());
  }

  @Override
  public int hashCode() {
    // Agrees with equals because a java.util.Map's hash code is the sum of its entries' hash
    // codes, the same sum its entry set gives.
    return fMap.hashCode();
  }

  @Override
  public String toString() {
    return fMap.toString();
  }
}
