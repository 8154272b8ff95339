/*
 * Maps each key to a set of distinct values in a HashMap, so neither keys nor values keep an
 * order. The per-key set is created on the first put and dropped when remove(key, value) takes out
 * its last value, which keeps the rule that every stored key has at least one value;
 * contains(key), isEmpty and numberOfKeys rely on it. get hands out the stored set, or a shared
 * empty set for an unknown key.
 */
package ch.dalbenex.util.collection;

import ch.dalbenex.util.collection.immutable.ImmutableCollections;

import java.util.Collections;
import java.util.Map;

import javax.annotation.CheckForNull;

import net.jcip.annotations.NotThreadSafe;

/**
 * A modifiable {@link IMultiMap} which holds a set of values for each key. A key goes when its last value does.
 */
@NotThreadSafe
public class MultiMapUnOrdered<K, V> implements IMultiMap<K, V> {

  private final Map<K, LinearHashSet<V>> fMap = new java.util.HashMap<K, LinearHashSet<V>>();

  /**
   * @return <code>true</code> if the value was added, <code>false</code> if the key held it already.
   */
  public boolean put(final K key, final V value) {
    LinearHashSet<V> values = fMap.get(key);
    if (values == null) {
      values = new LinearHashSet<V>();
      fMap.put(key, values);
    }
    // The set's add reports whether the value was new: putting "a" twice under one key gives true,
    // then false.
    return values.add(value);
  }

  /**
   * @return <code>true</code> if the key held the value.
   */
  public boolean remove(final K key, final V value) {
    final LinearHashSet<V> values = fMap.get(key);
    // An unknown key and a value not in the key's set both give false without changing anything.
    if (values == null || !values.remove(value)) {
      return false;
    }
    // Dropping the emptied set keeps contains(key) false and the key count right once a key's last
    // value is gone; put(k, v) then remove(k, v) leaves the map empty.
    if (values.isEmpty()) {
      fMap.remove(key);
    }
    return true;
  }

  public void remove(final K key) {
    // Removes the key with all its values at once; an unknown key leaves the map unchanged.
    fMap.remove(key);
  }

  public void clear() {
    fMap.clear();
  }

  @CheckForNull
  public V getContainedOrNull(final K key, final V value) {
    final LinearHashSet<V> values = fMap.get(key);
    // Delegates to the key's set; an unknown key gives null.
    return values == null ? null : values.getContainedOrNull(value);
  }

  @Override
  public boolean contains(final K key) {
    return fMap.containsKey(key);
  }

  @Override
  public boolean contains(final K key, final V value) {
    final LinearHashSet<V> values = fMap.get(key);
    return values != null && values.contains(value);
  }

  @Override
  public int numberOfValues(final K key) {
    final LinearHashSet<V> values = fMap.get(key);
    return values == null ? 0 : values.size();
  }

  @Override
  public boolean isEmpty() {
    return fMap.isEmpty();
  }

  @Override
  public int numberOfKeys() {
    return fMap.size();
  }

  @Override
  public Iterable<K> keyIterable() {
    return Collections.unmodifiableSet(fMap.keySet());
  }

  @Override
  @Deprecated
  public ISet<K> keySet() {
    return new JavaSetAdapter<K>(Collections.unmodifiableSet(fMap.keySet()));
  }

  @Override
  public IUnOrderedSet<V> get(final K key) {
    final LinearHashSet<V> values = fMap.get(key);
    // Unknown keys give a shared empty immutable set rather than null.
    return values == null ? ImmutableCollections.<V> emptyUnOrderedSet() : values;
  }

  @Override
  public IEntryIterator<K, ? extends IUnOrderedSet<V>> entryIterator() {
    return MapEntryIterator.<K, IUnOrderedSet<V>, LinearHashSet<V>> create(fMap);
  }
}
