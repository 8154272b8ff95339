/*
 * Map whose values are held only through weak references that carry their key, so a value can be
 * reclaimed while its entry still exists. Each reference is registered with one shared queue;
 * cleanup drains that queue and drops the matching entries, and most public methods call it first,
 * so stale entries are purged lazily on access. A lookup can still return null for a key whose
 * value was collected but not yet purged.
 */
package ch.dalbenex.util.collection;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.WeakReferenceWithKey;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;

public class WeakValueMap<K, V> {
  private final ReferenceQueue<V> fRefQueue = new ReferenceQueue<V>();
  private final IMap<K, Reference<V>> fInternalMap;

  public WeakValueMap() {
    this(new HashMap<K, Reference<V>>());
  }

  public WeakValueMap(int size) {
    this(new HashMap<K, Reference<V>>(size));
  }

  private WeakValueMap(IMap<K, Reference<V>> hashMap) {
    fInternalMap = hashMap;
  }

  @CheckForNull
  public V put(K key, V value) {
    // Null values are rejected because a null result from get or put already means absent or
    // collected.
    Assert.assertNotNull(value);
    WeakReferenceWithKey<K, V> newRef = createReference(key, value);
    // Returns the previous value, or null if there was none or it had already been collected.
    return getValueOrNull(fInternalMap.put(key, newRef));
  }

  private WeakReferenceWithKey<K, V> createReference(K key, V value) {
    return new WeakReferenceWithKey<K, V>(key, value, fRefQueue);
  }

  @CheckForNull
  public V get(K key) {
    Reference<V> ref = fInternalMap.get(key);
    return getValueOrNull(ref);
  }

  @CheckForNull
  public V remove(K key) {
    Reference<V> ref = fInternalMap.remove(key);
    return getValueOrNull(ref);
  }

  @CheckForNull
  private V getValueOrNull(@CheckForNull Reference<V> reference) {
    // Purging here cannot affect the reference passed in, which the caller already holds.
    cleanup();
    if (reference == null) {
      return null;
    }
    return reference.get();
  }

  public void cleanup() {
    Class<K> keyType = (Class<K>)Object.class;
    Reference<?> ref;
    while ((ref = fRefQueue.poll()) != null) {
      K key = WeakReferenceWithKey.getKey(ref, keyType);
      // Compared with ==, e.g. put(k, v1), put(k, v2), then v1 is collected: the queued reference
      // is not the one stored, so the entry for v2 stays.
      if (fInternalMap.get(key) == ref) { // the key may have been put again meanwhile
        fInternalMap.remove(key);
      }
    }
  }

  public void clear() {
    fInternalMap.clear();
    // Draining after the clear discards queued references whose entries are already gone.
    cleanup();
  }

  public int size() {
    cleanup();
    return fInternalMap.size();
  }

  public boolean isEmpty() {
    cleanup();
    return fInternalMap.isEmpty();
  }

  public void putAll(Map<? extends K, ? extends V> m) {
    cleanup();
    for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
      fInternalMap.put(entry.getKey(), createReference(entry.getKey(), entry.getValue()));
    }
  }

  /**
   * Only potential keys, since any value may be collected right after this snapshot is taken.
   */
  public Set<K> getPotentialKeys() {
    cleanup();
    return new HashSet<K>(fInternalMap.keySet());
  }

  /**
   * Strong copy: entries whose value was collected are skipped, and the result keeps its values
   * alive independently of this map.
   */
  public Map<K, V> nonWeakCopy() {
    cleanup();
    java.util.HashMap<K, V> map = new java.util.HashMap<K, V>();
    for (Map.Entry<K, Reference<V>> entry : fInternalMap.entrySet()) {
      V valueOrNull = entry.getValue().get();
      if (valueOrNull != null) {
        map.put(entry.getKey(), valueOrNull);
      }
    }
    return map;
  }
}
