/*
 * Per-thread storage: values sit in a ConcurrentHashMap keyed by weak references to threads,
 * registered with one shared ReferenceCleanup queue, so a thread's entry can be removed after the
 * thread is collected. Values pass through ObjectUtil.wrapNull on the way in and unwrapNull on the
 * way out, since ConcurrentHashMap rejects null values. get fills in initialValue lazily for a
 * thread that has no entry, and subclasses may override initialValue.
 */
package ch.dalbenex.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.CheckForNull;

/**
 * ThreadLocal-like storage keyed by weakly referenced threads.<br>
 * <br>
 * Values are lost once garbage collection removes the mapping.
 */
public class GCThreadLocal<T> {
  private static final ReferenceCleanup sCleanup = ReferenceCleanup.getAutoCleanup();

  private static class WeakMapKeyReference<K> extends WeakReference<K> implements ReferenceCleanup.ICleanupRemovable {
    private final ConcurrentHashMap<WeakMapKeyReference<Thread>, ?> fMap;
    /**
     * Cached so hashCode still works after the thread is cleared, letting remove() find the bucket
     * of its entry.
     */
    private final int fHashCode;

    public WeakMapKeyReference(ConcurrentHashMap<WeakMapKeyReference<Thread>, ?> map,
      ReferenceQueue<? super K> queue, K key) {
      super(key, queue);
      fMap = map;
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
      // A cleared reference matches only itself, through the identity test above.
      if (key == null) {
        return false;
      }
      if (!key.equals(other.getKey())) {
        return false;
      }
      return true;
    }

    public void remove() {
      fMap.remove(this);
    }
  }

  /**
   * Values are Object because they are stored wrapped, not as T.
   */
  private final ConcurrentHashMap<WeakMapKeyReference<Thread>, Object> fData = new ConcurrentHashMap<WeakMapKeyReference<Thread>, Object>();

  @CheckForNull
  protected T initialValue() {
    return null;
  }

  private WeakMapKeyReference<Thread> createKey() {
    // A fresh wrapper around the calling thread on each call, so a thread can only reach its own
    // entry.
    return new WeakMapKeyReference<Thread>(fData, sCleanup.getReferenceQueue(), Thread.currentThread());
  }

  @SuppressWarnings("unchecked")
  @CheckForNull
  public void set(@CheckForNull T data) {
    internalCleanup();
    // set(null) stores a wrapped null, leaving an entry, unlike remove().
    fData.put(createKey(), ObjectUtil.wrapNull(data));
  }

  @CheckForNull
  public T get() {
    internalCleanup();
    WeakMapKeyReference<Thread> key = createKey();
    // initialValue runs once per absence: with initialValue() returning "x", putIfAbsent stores
    // "x" and returns null, so "x" is returned. After remove(), the next get calls initialValue
    // again.
    if (!fData.containsKey(key)) {
      T initialValue = initialValue();
      T last = ObjectUtil.unwrapNull(fData.putIfAbsent(key, ObjectUtil.wrapNull(initialValue)));
      // If a value appeared between the two calls, putIfAbsent returns it and it wins over the new
      // initial value.
      return last != null ? last : initialValue;
    } else {
      return ObjectUtil.unwrapNull(fData.get(key));
    }
  }

  @CheckForNull
  public T remove() {
    internalCleanup();
    return ObjectUtil.unwrapNull(fData.remove(createKey()));
  }

  private static void internalCleanup() {
  }

  public static void cleanup() {
    sCleanup.cleanupAll();
  }

  public void setOrRemove(@CheckForNull T data) {
    // A null removes the entry, so the next get yields initialValue again instead of a stored
    // null.
    if (data == null) {
      remove();
    } else {
      set(data);
    }
  }
}
