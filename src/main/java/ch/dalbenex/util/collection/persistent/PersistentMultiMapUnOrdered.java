/*
 * An immutable multimap that stores, for each key, a persistent unordered set of values inside one
 * persistent map. Every update reads the key's current set through get, derives a new set, and
 * wraps the updated map in a new instance. When the derived set is the very same instance, the
 * current multimap is returned instead. The two single-key removal paths drop a key whose set
 * becomes empty, so those paths never store an empty set. Nothing is mutated in place, so earlier
 * versions stay valid after later updates.
 */
package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.collection.ICollection;
import ch.dalbenex.util.collection.IEntryIterator;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class PersistentMultiMapUnOrdered<K, V> extends AbstractPersistentMultiMap<K, V>
		implements
			IPersistentMultiMapUnOrdered<K, V> {
	private static final long serialVersionUID = 1;

	/**
	 * A single shared instance serves every key and value type, because it holds no entries.
	 */
	private static final IPersistentMultiMapUnOrdered<Object, Object> EMPTY_MAP = new PersistentMultiMapUnOrdered<>();

	public static <K, V> IPersistentMultiMapUnOrdered<K, V> empty() {
		return (IPersistentMultiMapUnOrdered<K, V>) EMPTY_MAP;
	}

	/**
	 * Maps each key to its set of values. It is replaced, never mutated, on every update.
	 */
	private final IPersistentMap<K, IPersistentUnOrderedSet<V>> fMap;

	public PersistentMultiMapUnOrdered() {
		this(PersistentCollections.<K, IPersistentUnOrderedSet<V>>emptyMap());
	}

	public PersistentMultiMapUnOrdered(IPersistentMap<K, IPersistentUnOrderedSet<V>> mapping) {
		fMap = mapping;
	}

	protected IPersistentUnOrderedSet<V> emptyValueSet() {
		return PersistentCollections.<V>emptyUnOrderedSet();
	}

	@Override
	protected final IPersistentMap<K, ? extends ICollection<V>> getMap() {
		return fMap;
	}

	@Override
	public IPersistentUnOrderedSet<V> get(K key) {
		IPersistentUnOrderedSet<V> values = fMap.get(key);
		if (values == null) {
			// An absent key reads as the empty set rather than null, so put, remove and contains
			// can chain set operations without null checks.
			return emptyValueSet();
		}
		return values;
	}

	@Override
	public IPersistentMultiMapUnOrdered<K, V> put(K key, V value) {
		final IPersistentUnOrderedSet<V> currentValues = get(key);
		final IPersistentUnOrderedSet<V> newValues = currentValues.add(value);
		// An unchanged set instance means there is nothing to store, so no new map or wrapper is
		// allocated.
		if (currentValues == newValues) {
			return this;
		}
		return new PersistentMultiMapUnOrdered<K, V>(fMap.put(key, newValues));
	}

	@Override
	public IPersistentMultiMapUnOrdered<K, V> putAll(K key, ICollection<? extends V> values) {
		// An empty input cannot change anything, so the method returns early before looking up the
		// key.
		if (values.isEmpty()) {
			return this;
		}
		final IPersistentUnOrderedSet<V> currentValues = get(key);
		final IPersistentUnOrderedSet<V> newValues = currentValues.addAll(values);
		if (currentValues == newValues) {
			return this;
		}
		return new PersistentMultiMapUnOrdered<K, V>(fMap.put(key, newValues));
	}

	@Override
	public IPersistentMultiMapUnOrdered<K, V> remove(K key) {
		IPersistentMap<K, IPersistentUnOrderedSet<V>> newMap = fMap.remove(key);
		// The map comes back as the same instance when the key was absent, which is reported as no
		// change.
		if (fMap == newMap) {
			return this;
		}
		return new PersistentMultiMapUnOrdered<K, V>(newMap);
	}

	@Override
	public IPersistentMultiMapUnOrdered<K, V> remove(K key, V value) {
		final IPersistentUnOrderedSet<V> currentValues = get(key);
		final IPersistentUnOrderedSet<V> newValues = currentValues.remove(value);
		if (currentValues == newValues) {
			return this;
		}
		// Removing the last value drops the key entirely instead of storing an empty set. For
		// example, {a:{1}} with remove(a, 1) gives {}.
		if (newValues.isEmpty()) {
			return remove(key);
		}
		return new PersistentMultiMapUnOrdered<K, V>(fMap.put(key, newValues));
	}

	@Override
	public IPersistentMultiMapUnOrdered<K, V> removeAll(K key, ICollection<? extends V> values) {
		final IPersistentUnOrderedSet<V> currentValues = get(key);
		final IPersistentUnOrderedSet<V> newValues = currentValues.removeAll(values);
		if (currentValues == newValues) {
			return this;
		}
		if (newValues.isEmpty()) {
			return remove(key);
		}
		return new PersistentMultiMapUnOrdered<K, V>(fMap.put(key, newValues));
	}

	@Override
	public IPersistentMultiMapUnOrdered<K, V> clear() {
		// A new wrapper is built even when the map was already empty.
		return new PersistentMultiMapUnOrdered<K, V>(fMap.clear());
	}

	@Override
	public boolean contains(K key, V value) {
		return get(key).contains(value);
	}

	@Override
	public String toString() {
		return fMap.toString();
	}

	@Override
	public IEntryIterator<K, ? extends ICollection<V>> entryIterator() {
		// Iterates the backing map directly, so each entry pairs a key with its whole value set.
		return fMap.iterator();
	}
}
