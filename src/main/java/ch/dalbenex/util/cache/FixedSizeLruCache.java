/*
 * Bounds a cache to a fixed count with least-recently-used eviction. A ConcurrentHashMap answers
 * lookups without locking, while recency order lives in an intrusive list. List changes and fSize
 * are updated only under the list's monitor. An insert first wins the map atomically, then links
 * the element at the list front and evicts the tail through disposeValue when the cache is full.
 */
package ch.dalbenex.util.cache;

import ch.dalbenex.util.collection.IntrusiveList;
import ch.dalbenex.util.convert.ConvertingIterable;
import ch.dalbenex.util.convert.IConverter;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class FixedSizeLruCache<K, V> implements IConcurrentCache<K, V> {

    protected static class Element<K, V> extends IntrusiveList.Link<Element<K, V>> {
        private final K fKey;
        private final V fValue;

        public Element(final K key, final V value) {
            fKey = key;
            fValue = value;
        }

        public K getKey() {
            return fKey;
        }

        public V getValue() {
            return fValue;
        }
    }

    protected final IntrusiveList<Element<K, V>> fLruList;
    protected final int fMaxSize;
    protected final ConcurrentHashMap<K, Element<K, V>> fMap;
    /**
     * Counts only elements linked into fLruList, so it can briefly trail the map between a map
     * insert and its linking.
     */
    protected volatile int fSize = 0;

    public FixedSizeLruCache(final int maxsize) {
        fLruList = new IntrusiveList<Element<K, V>>();
        fMaxSize = maxsize;
        fMap = new ConcurrentHashMap<K, Element<K, V>>(fMaxSize);
    }

    @Override
    public boolean putIfAbsent(final K key, final V value) {
        final Element<K, V> element = new Element<K, V>(key, value);
        final Element<K, V> old = fMap.putIfAbsent(key, element);
        synchronized (fLruList) {
            if (old == null) {
                // A concurrent lookUp may already have linked this element, so it is linked here
                // only while it is still detached.
                if (element.isDetached()) {
                    lruInsert(element);
                }
            } else {
                // The existing entry keeps its value; the new element is dropped and the old one
                // becomes the most recent.
                moveToFront(old);
            }
        }
        if (old == null) {
            return true;
        } else {
            return false;
        }
    }

    private void moveToFront(final Element<K, V> element) {
        if (element.isDetached()) {
            lruInsert(element);
        } else {
            fLruList.moveToFront(element);
        }
    }

    protected void lruInsert(final Element<K, V> element) {
        if (fMap.get(element.fKey) != element) {
            // evicted or removed since it was put or looked up
            return;
        }
        fLruList.insertFront(element);
        // The list has already grown by one, so at capacity the tail is removed and fSize stays
        // the same. Example: with a maximum of 2 and list B,A, inserting C gives C,B,A and evicts
        // A.
        if (fSize == fMaxSize) {
            // eliminate the least recently used element
            final Element<K, V> elementToRemove = fLruList.removeTail();
            // The two-argument remove deletes the entry only if it still maps to this element, so
            // a newer element for the same key survives.
            fMap.remove(elementToRemove.fKey, elementToRemove);
            disposeValue(elementToRemove.fValue);
        } else {
            fSize++;
        }
    }

    protected void disposeValue(final V value) {
    }

    @Override
    public boolean containsKey(final K key) {
        return fMap.containsKey(key);
    }

    @Override
    @CheckForNull
    public V lookUpNoMove(final K key) {
        final Element<K, V> element = fMap.get(key);
        if (element == null) {
            return null;
        }
        return element.fValue;
    }

    @Override
    @CheckForNull
    public V lookUp(final K key) {
        final Element<K, V> element = fMap.get(key);
        if (element == null) {
            return null;
        }
        synchronized (fLruList) {
            // An element that was put but is not yet linked gets linked here through lruInsert.
            moveToFront(element);
        }
        return element.fValue;
    }

    @Override
    public void remove(final K key, final V value) {
        final Element<K, V> element = fMap.get(key);
        // Values are compared by identity, not by equals.
        if (element == null || element.getValue() != value) {
            // another item has already been placed -> ignore
            return;
        }
        if (fMap.remove(key, element)) {
            synchronized (fLruList) {
                // fSize is decremented only for linked elements, matching how lruInsert counts
                // them.
                if (!element.isDetached()) {
                    fLruList.remove(element);
                    fSize--;
                }
            }
        }
    }

    @Override
    public void clear() {
        // Values go to disposeValues before the map and list are emptied under the lock.
        disposeValues(ConvertingIterable.create(fMap.values(), new IConverter<Element<K, V>, V>() {

            @Nullable
            @Override
            public V convert(final Element<K, V> from) {
                return from.getValue();
            }

        }));
        synchronized (fLruList) {
            fMap.clear();
            fLruList.clear();
            fSize = 0;
        }
    }

    protected void disposeValues(final Iterable<V> itValues) {
    }

    @Override
    public boolean isEmpty() {
        return fMap.isEmpty();
    }

    @Override
    public int size() {
        return fSize;
    }

}
