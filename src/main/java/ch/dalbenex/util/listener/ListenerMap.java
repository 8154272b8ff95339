/*
 * Maps keys to ListenerLists held in a persistent map. Each change stores the map returned by put
 * or remove under fLock. add creates a list the first time a key is used, and removing a handle
 * drops the key once its list is empty. snapshot pairs the current map with each list's current
 * revision. Iterating a snapshot therefore skips listeners added after it was taken, while
 * removals made since then still show, because the lists themselves are shared.
 */
package ch.dalbenex.util.listener;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.ObjectUtil;
import ch.dalbenex.util.Revision;
import ch.dalbenex.util.collection.CompoundIterable;
import ch.dalbenex.util.collection.CompoundIterator;
import ch.dalbenex.util.collection.HashMap;
import ch.dalbenex.util.collection.IEntryIterator;
import ch.dalbenex.util.collection.SimpleList;
import ch.dalbenex.util.collection.immutable.IImmutableCollection;
import ch.dalbenex.util.collection.immutable.ImmutableCollections;
import ch.dalbenex.util.collection.persistent.IPersistentMap;
import ch.dalbenex.util.collection.persistent.PersistentCollections;

import java.util.Iterator;

import javax.annotation.CheckForNull;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class ListenerMap<K, T> {

    /**
     * A fixed key set plus, for every key, the revision its list had when the snapshot was taken.
     */
    public static class ListenerMapSnapshot<K, T> {

        final IPersistentMap<K, ListenerList<T>> fListenerMap;

        private final HashMap<K, Revision> fRevisions;

        public ListenerMapSnapshot(IPersistentMap<K, ListenerList<T>> listenerMap, HashMap<K, Revision> revisions) {
            fListenerMap = listenerMap;
            fRevisions = revisions;
        }

        /**
         * For a key absent from the snapshot this returns an empty list. For a present key,
         * snapshot recorded a revision, so the null check passes and each iteration is capped at
         * that revision.
         */
        public Iterable<T> getListeners(final K key) {
            final ListenerList<T> list = fListenerMap.get(key);
            if (list == null) {
                return ImmutableCollections.<T> emptyList();
            }
            final Revision revision = ObjectUtil.checkForNull(fRevisions.get(key));
            return new Iterable<T>() {

                @Override
                public Iterator<T> iterator() {
                    return list.iterator(revision);
                }

            };
        }

        /**
         * Chains the per-key iterables in the order of the key set, so listeners come out grouped
         * by key.
         */
        public Iterable<T> getAllListeners() {
            return CompoundIterable.<T> create(new Iterable<Iterable<T>>() {

                @Override
                public Iterator<Iterable<T>> iterator() {
                    return new Iterator<Iterable<T>>() {

                        private final Iterator<K> fItKeys = fListenerMap.keySet().iterator();

                        @Override
                        public boolean hasNext() {
                            return fItKeys.hasNext();
                        }

                        @Override
                        public Iterable<T> next() {
                            K key = fItKeys.next();
                            return getListeners(key);
                        }

                        @Override
                        public void remove() {
                            throw new UnsupportedOperationException();
                        }
                    };
                }
            });
        }

        public int keyCount() {
            return fListenerMap.keySet().size();
        }

        public boolean isEmpty() {
            return fListenerMap.isEmpty();
        }

        public IImmutableCollection<K> keys() {
            return fListenerMap.keySet();
        }
    }

    /**
     * Wraps a list handle so that removing it can also drop the key's list once that list is
     * empty. Both fields are cleared afterwards, so a second remove fails the assertion.
     */
    private class ListenerHandle implements IListenerHandle {

        @CheckForNull
        private K fKey;

        @CheckForNull
        private IListenerHandle fHandle;

        protected ListenerHandle(K key, IListenerHandle handle) {
            fKey = key;
            fHandle = handle;
        }

        @Override
        public void remove() {
            Assert.assertNotNull("Double dispose of listener detected!", fHandle);
            fHandle.remove();
            synchronized (fLock) {
                // The emptiness check runs under fLock, the same lock add holds while inserting,
                // so a list that has just received a listener is not dropped.
                ListenerList<T> list = fListenerMap.get(fKey);
                if (list != null && list.isEmpty()) {
                    fListenerMap = fListenerMap.remove(fKey);
                }
            }
            fHandle = null;
            fKey = null;
        }

    }

    private final Object fLock = new Object();

    @GuardedBy("fLock")
    private IPersistentMap<K, ListenerList<T>> fListenerMap = PersistentCollections.emptyMap();

    public ListenerMap() {
    }

    public IListenerHandle add(K key, T listener) {
        synchronized (fLock) {
            ListenerList<T> list = fListenerMap.get(key);
            if (list == null) {
                list = new ListenerList<T>();
                fListenerMap = fListenerMap.put(key, list);
            }
            IListenerHandle handle = list.add(listener);
            return new ListenerHandle(key, handle);
        }
    }

    /**
     * Returns the live list itself, so iterators created later see listeners added in the
     * meantime. Once its key is dropped, the list stays usable but is detached from the map.
     */
    public Iterable<T> getListeners(K key) {
        synchronized (fLock) {
            ListenerList<T> list = fListenerMap.get(key);
            if (list == null) {
                return ImmutableCollections.<T> emptyList();
            }
            return list;
        }
    }

    /**
     * Each iterator call collects, under fLock, an iterator from every list, each capped at its
     * own list's current revision, and then chains them.
     */
    public Iterable<T> getAllListeners() {
        return new Iterable<T>() {

            @Override
            public Iterator<T> iterator() {
                SimpleList<Iterator<T>> listeners = new SimpleList<>();
                synchronized (fLock) {
                    for (ListenerList<T> list : fListenerMap.values()) {
                        listeners.add(list.iterator());
                    }
                }
                return CompoundIterator.create(listeners.iterator());
            }
        };
    }

    /**
     * Records every list's revision under the same lock that guards the map, so the revisions
     * match the map captured alongside them.
     */
    public ListenerMapSnapshot<K, T> snapshot() {
        synchronized (fLock) {
            HashMap<K, Revision> revisions = new HashMap<K, Revision>(fListenerMap.size());
            IEntryIterator<K, ListenerList<T>> iterator = fListenerMap.iterator();
            while (iterator.next()) {
                revisions.put(iterator.getCurrentKey(), iterator.getCurrentValue().getRevision());
            }
            return new ListenerMapSnapshot<K, T>(fListenerMap, revisions);
        }
    }

    public int keyCount() {
        synchronized (fLock) {
            return fListenerMap.keySet().size();
        }
    }

    public boolean isEmpty() {
        synchronized (fLock) {
            return fListenerMap.isEmpty();
        }
    }

    /**
     * Returns the key collection of the map held at the time of the call.
     */
    public IImmutableCollection<K> keys() {
        synchronized (fLock) {
            return fListenerMap.keySet();
        }
    }

}
