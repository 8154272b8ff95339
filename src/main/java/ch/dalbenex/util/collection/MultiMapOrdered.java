/*
 * Maps each key to the list of values put for it, in put order and with duplicates; keys keep the
 * order in which they first got a value, because the backing map is a LinkedHashMap. A key's list
 * is created on its first put, and nothing here removes a key or a value.
 */
package ch.dalbenex.util.collection;

import ch.dalbenex.util.collection.immutable.ImmutableCollections;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * A modifiable {@link IMultiMapOrdered} which keeps the values of each key, duplicates included, in the order they were put.
 */
@NotThreadSafe
public class MultiMapOrdered<K, V> implements IMultiMapOrdered<K, V> {

  /**
   * Holds a list only for keys that were put at least once, so every stored list has one or more
   * values.
   */
  private final Map<K, SimpleList<V>> fMap = new LinkedHashMap<K, SimpleList<V>>();

  public void put(final K key, final V value) {
    // Creating the list on the first put of a key is what makes contains(key) true from then on.
    SimpleList<V> values = fMap.get(key);
    if (values == null) {
      values = new SimpleList<V>();
      fMap.put(key, values);
    }
    values.add(value);
  }

  @Override
  public boolean contains(final K key) {
    return fMap.containsKey(key);
  }

  @Override
  public boolean contains(final K key, final V value) {
    final SimpleList<V> values = fMap.get(key);
    return values != null && CollectionUtil.contains(values, value);
  }

  @Override
  public int numberOfValues(final K key) {
    final SimpleList<V> values = fMap.get(key);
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
  public IList<V> get(final K key) {
    final SimpleList<V> values = fMap.get(key);
    // A key without values gives a shared empty immutable list instead of null; for a known key
    // the stored list itself is returned, so later puts show in it.
    return values == null ? ImmutableCollections.<V> emptyList() : values;
  }

  @Override
  public IEntryIterator<K, ? extends IList<V>> entryIterator() {
    // Entries come in the LinkedHashMap's key order, that is, the order of each key's first put.
    return MapEntryIterator.<K, IList<V>, SimpleList<V>> create(fMap);
  }
}
