/*
 * Exposes ClockProCacheImpl through the IConcurrentCache contract and serializes every operation
 * by synchronizing on the wrapped instance. The anonymous subclass forwards the implementation's
 * disposal hooks to overridable methods here, so subclasses can release values that are dropped or
 * replaced.
 */
package ch.dalbenex.util.cache;

import java.util.Iterator;

import javax.annotation.CheckForNull;

public class ClockProCache<K, V> implements IConcurrentCache<K, V> {

    private final ClockProCacheImpl<K, V> fImpl;

    public ClockProCache(final int maxSize) {
        fImpl = new ClockProCacheImpl<K, V>(maxSize) {
            @Override
            protected void disposeValue(final V value) {
                ClockProCache.this.disposeValue(value);
            }

            @Override
            protected void disposeValues(final Iterator<V> itValues) {
                ClockProCache.this.disposeValues(itValues);
            }
        };
    }

    /**
     * By default, bulk disposal hands each value to disposeValue in iteration order.
     */
    protected void disposeValues(final Iterator<V> itValues) {
        while (itValues.hasNext()) {
            disposeValue(itValues.next());
        }
    }

    protected void disposeValue(final V value) {
    }

    @Override
    public boolean putIfAbsent(final K key, final V value) {
        synchronized (fImpl) {
            // Only resident pages count as present. A key kept only as a test page is treated as
            // absent, and set then brings it back as a hot page.
            if (fImpl.is_cached(key)) {
                return false;
            }
            fImpl.set(key, value);
            return true;
        }
    }

    @Override
    public boolean containsKey(final K key) {
        synchronized (fImpl) {
            return fImpl.is_cached(key);
        }
    }

    @Override
    @CheckForNull
    public V lookUpNoMove(final K key) {
        synchronized (fImpl) {
            // Both lookups call the same get, which sets the page's reference bit and updates the
            // hit or miss statistics.
            return fImpl.get(key);
        }
    }

    @Override
    @CheckForNull
    public V lookUp(final K key) {
        synchronized (fImpl) {
            return fImpl.get(key);
        }
    }

    @Override
    public void remove(final K key, final V value) {
        synchronized (fImpl) {
            // Removal happens only if the stored value is the identical object. The nested lookup
            // re-enters the same monitor and also marks the page as referenced.
            if (lookUpNoMove(key) == value) {
                fImpl.remove(key);
            }
        }
    }

    @Override
    public void clear() {
        synchronized (fImpl) {
            fImpl.cache_clear();
        }
    }

    @Override
    public boolean isEmpty() {
        synchronized (fImpl) {
            return fImpl.isEmpty();
        }
    }

    @Override
    public int size() {
        synchronized (fImpl) {
            return fImpl.size();
        }
    }
}
