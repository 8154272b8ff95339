/*
 * Concurrent map whose keys are held weakly: each key is wrapped in a WeakMapKeyReference
 * registered with one ReferenceCleanup queue shared by every instance. Every operation builds a
 * fresh wrapper, and the map finds the stored entry because wrappers hash by a cached key hash and
 * compare through the wrapped keys' equals. Once a key is collected, the wrapper's remove() can
 * drop its entry from the map it was made for.
 */
package ch.dalbenex.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.CheckForNull;

/**
 * Warning: do not use null keys.
 */
public class ConcurrentWeakHashMap<K, V> {
  /**
   * Static, so all maps share one reference queue and one cleanup.
   */
  private static final ReferenceCleanup sCleanup = ReferenceCleanup.getAutoCleanup();

  private static class WeakMapKeyReference<K> extends WeakReference<K> implements ReferenceCleanup.ICleanupRemovable {
    private final ConcurrentHashMap<WeakMapKeyReference<K>, ?> fMap;
    /**
     * Cached so hashCode stays stable after the referent is cleared, letting remove() still find
     * the bucket of its entry.
     */
    private final int fHashCode;

    public WeakMapKeyReference(ConcurrentHashMap<WeakMapKeyReference<K>, ?> map,
      ReferenceQueue<? super K> queue, K key) {
      super(key, queue);
      fMap = map;
      // A null key throws NullPointerException here, which is why null keys cannot be used.
      fHashCode = key.hashCode();
    }

    public K getKey() {
      return get();
    }

    @Override
    public int hashCode() {
      return fHashCode;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      WeakMapKeyReference<K> other = (WeakMapKeyReference<K>)obj;
      K key = getKey();
      // A cleared wrapper equals only itself, through the identity test above, so after collection
      // only the stored wrapper's own remove() still matches its entry.
      if (key == null) {
        return false;
      }
      if (!key.equals(other.getKey())) {
        return false;
      }
      return true;
    }

    public void remove() {
      // Removes by this wrapper, which works after clearing because of the identity match in
      // equals.
      fMap.remove(this);
    }
  }

  private final ConcurrentHashMap<WeakMapKeyReference<K>, V> fData = new ConcurrentHashMap<WeakMapKeyReference<K>, V>();

  private WeakMapKeyReference<K> createKeyRef(K key) {
    // Lookup wrappers are registered with the queue too; once cleared, their remove() matches no
    // stored entry.
    return new WeakMapKeyReference<K>(fData, sCleanup.getReferenceQueue(), key);
  }

  @CheckForNull
  public V put(K key, V value) {
    internalCleanup();
    // When an equal key is already present, ConcurrentHashMap keeps the existing wrapper and only
    // replaces the value, so the new wrapper is discarded.
    return fData.put(createKeyRef(key), value);
  }

  @CheckForNull
  public V putIfAbsent(K key, V value) {
    internalCleanup();
    return fData.putIfAbsent(createKeyRef(key), value);
  }

  @CheckForNull
  public V get(K key) {
    internalCleanup();
    WeakMapKeyReference<K> keyRef = createKeyRef(key);
    return fData.get(keyRef);
  }

  public boolean containsKey(K key) {
    internalCleanup();
    WeakMapKeyReference<K> keyRef = createKeyRef(key);
    return fData.containsKey(keyRef);
  }

  @CheckForNull
  public V remove(K key) {
    internalCleanup();
    return fData.remove(createKeyRef(key));
  }

  /**
   * Empty hook called at the start of every operation.
   */
  private static void internalCleanup() {
  }

  public static void cleanup() {
    // Drains the shared cleanup, which serves every instance of this class, not just one map.
    sCleanup.cleanupAll();
  }
}
