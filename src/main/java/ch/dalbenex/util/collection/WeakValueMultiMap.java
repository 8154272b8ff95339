/*
 * Multimap from a key to several values, each held through a weak reference that carries its key
 * and is registered with one shared queue. Calls drain the queue first and remove each collected
 * reference from its key's values. Lookups by value build a fresh reference for the same key and
 * value and pass it to the underlying unordered multimap, so matching rests on how
 * WeakReferenceWithKey defines equality.
 */
package ch.dalbenex.util.collection;

import ch.dalbenex.util.WeakReferenceWithKey;
import ch.dalbenex.util.collection.immutable.ImmutableCollections;
import ch.dalbenex.util.filter.FilteredConvertingIterable;
import ch.dalbenex.util.filter.MoveNextIterator;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;

import javax.annotation.CheckForNull;

public class WeakValueMultiMap<K, V> {
  private final ReferenceQueue<V> fRefQueue = new ReferenceQueue<V>();
  private final MultiMapUnOrdered<K, Reference<V>> fInternalMap;

  /**
   * The only way to create an instance, since the constructor is private.
   */
  public static <K, V> WeakValueMultiMap<K, V> createUnordered() {
    return new WeakValueMultiMap<K, V>(new MultiMapUnOrdered<K, Reference<V>>());
  }

  private WeakValueMultiMap(MultiMapUnOrdered<K, Reference<V>> map) {
    fInternalMap = map;
  }

  private WeakReferenceWithKey<K, V> createReference(K key, V value) {
    return new WeakReferenceWithKey<K, V>(key, value, fRefQueue);
  }

  public boolean put(K key, V value) {
    cleanup();
    return fInternalMap.put(key, createReference(key, value));
  }

  public boolean remove(K key, V value) {
    cleanup();
    // The temporary reference serves only as a match key and is never stored.
    return fInternalMap.remove(key, createReference(key, value));
  }

  public void cleanup() {
    Class<K> keyType = (Class<K>)Object.class;
    Reference<V> ref;
    while ((ref = (Reference<V>)fRefQueue.poll()) != null) {
      K key = WeakReferenceWithKey.getKey(ref, keyType);
      // Removes just the collected reference; other values under the same key stay.
      fInternalMap.remove(key, ref);
    }
  }

  public void clear() {
    fInternalMap.clear();
    cleanup();
  }

  public Iterable<K> keyIterable() {
    cleanup();
    return fInternalMap.keyIterable();
  }

  @Deprecated
  public ISet<K> keySet() {
    cleanup();
    return fInternalMap.keySet();
  }

  public ICollection<V> get(K key) {
    cleanup();
    // Values come from a lazy filtered view over the key's references that yields live values
    // only.
    return ImmutableCollections.asList(FilteredConvertingIterable.create(fInternalMap.get(key), new FilteredConvertingIterable.IMoveNextFactory<Reference<V>, V>() {
      @Override
      public MoveNextIterator.IMoveNext<V> create(final MoveNextIterator.IMoveNext<Reference<V>> source) {
        return new MoveNextIterator.AbstractMoveNext<V>() {
          @Override
          public boolean moveNext() {
            V value;
            do {
              if (!source.moveNext()) {
                return false;
              }
              value = source.current().get();
            } while (value == null);
            setCurrent(value);
            return true;
          }
        };
      }
    }));
  }

  @CheckForNull
  public V getContainedOrNull(K key, V value) {
    cleanup();
    Reference<V> ref = fInternalMap.getContainedOrNull(key, createReference(key, value));
    // Can still be null if the matched stored value is collected after cleanup.
    return ref == null ? null : ref.get();
  }

  public void remove(K resource) {
    fInternalMap.remove(resource);
    // Draining after the removal discards queued references that belonged to the removed values.
    cleanup();
  }
}
