package ch.dalbenex.util.cache;

import javax.annotation.CheckForNull;

public interface IConcurrentCache<K, V> {

    /**
     * @return true if a new value has been set (and inserted into the cache),
     *         otherwise false
     */
    public boolean putIfAbsent(K key, V value);

    public boolean containsKey(K key);

    @CheckForNull
    public V lookUpNoMove(K key);

    /**
     * FixedSizeLruCache moves the element to the front here but not in lookUpNoMove.
     */
    @CheckForNull
    public V lookUp(K key);

    /**
     * Removes only if the key still maps to this value. ClockProCache and FixedSizeLruCache
     * compare by identity.
     */
    public void remove(K key, V value);

    public void clear();

    public boolean isEmpty();

    public int size();

}
