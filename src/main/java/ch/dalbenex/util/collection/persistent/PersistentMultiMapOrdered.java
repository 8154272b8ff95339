/*
 * An immutable multi-map in which each key maps to a persistent list of values; a change returns a
 * new map over a changed inner persistent map, or this same map when the list came back unchanged.
 * All value changes go through update, which compares the old and new lists by identity, drops the
 * key when its list became empty and stores the list otherwise, so no key maps to an empty list.
 * get substitutes an empty list for absent keys, which lets the put and remove methods treat all
 * keys alike.
 */
package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.collection.CollectionUtil;
import ch.dalbenex.util.collection.ICollection;
import ch.dalbenex.util.collection.IEntryIterator;

import java.util.NoSuchElementException;

import net.jcip.annotations.Immutable;

/**
 * A persistent multi-map which keeps the values of each key in a list; a key goes with its last value.
 */
@Immutable
public class PersistentMultiMapOrdered<K, V> extends AbstractPersistentMultiMap<K, V>
		implements
			IPersistentMultiMapOrdered<K, V> {
	private static final long serialVersionUID = 1;

	/**
	 * Shared by all type arguments, since the empty map holds no key or value; empty() casts it.
	 */
	private static final IPersistentMultiMapOrdered<Object, Object> EMPTY_MAP = new PersistentMultiMapOrdered<>(
			PersistentCollections.<Object, IPersistentList<Object>>emptyMap());

	@SuppressWarnings("unchecked")
	public static <K, V> IPersistentMultiMapOrdered<K, V> empty() {
		return (IPersistentMultiMapOrdered<K, V>) EMPTY_MAP;
	}

	/**
	 * Persistent map from each key to its non-empty value list.
	 */
	private final IPersistentMap<K, IPersistentList<V>> fMap;

	private PersistentMultiMapOrdered(IPersistentMap<K, IPersistentList<V>> mapping) {
		fMap = mapping;
	}

	@Override
	protected final IPersistentMap<K, ? extends ICollection<V>> getMap() {
		return fMap;
	}

	@Override
	public IPersistentList<V> get(K key) {
		IPersistentList<V> values = fMap.get(key);
		if (values == null) {
			return PersistentCollections.<V>emptyList();
		}
		return values;
	}

	private IPersistentMultiMapOrdered<K, V> update(K key, IPersistentList<V> currentValues,
			IPersistentList<V> newValues) {
		// When the list operation gave back the very same list, this map is returned as it is
		// instead of a new instance.
		if (currentValues == newValues) {
			return this;
		}
		// An emptied list removes the key: removing the only value of a key gives a map without
		// that key.
		if (newValues.isEmpty()) {
			return remove(key);
		}
		return new PersistentMultiMapOrdered<K, V>(fMap.put(key, newValues));
	}

	/**
	 * Finds the anchor's position for putAfter and putBefore; an absent anchor throws with the
	 * anchor as message instead of letting a negative index reach the list.
	 */
	private int indexOf(IPersistentList<V> values, V anchor) throws NoSuchElementException {
		int index = CollectionUtil.indexOf(values, anchor);
		if (index < 0) {
			throw new NoSuchElementException(String.valueOf(anchor));
		}
		return index;
	}

	@Override
	public IPersistentMultiMapOrdered<K, V> put(K key, V value) {
		return putAtEnd(key, value);
	}

	@Override
	public IPersistentMultiMapOrdered<K, V> putAtEnd(K key, V value) {
		final IPersistentList<V> currentValues = get(key);
		return update(key, currentValues, currentValues.add(value));
	}

	@Override
	public IPersistentMultiMapOrdered<K, V> putAtBegin(K key, V value) {
		final IPersistentList<V> currentValues = get(key);
		return update(key, currentValues, currentValues.add(0, value));
	}

	@Override
	public IPersistentMultiMapOrdered<K, V> putAfter(K key, V anchor, V value) throws NoSuchElementException {
		final IPersistentList<V> currentValues = get(key);
		// Inserting at the anchor's index plus one places the value right after it: values [a, b]
		// with anchor a give index 1 and [a, x, b].
		return update(key, currentValues, currentValues.add(indexOf(currentValues, anchor) + 1, value));
	}

	@Override
	public IPersistentMultiMapOrdered<K, V> putBefore(K key, V anchor, V value) throws NoSuchElementException {
		final IPersistentList<V> currentValues = get(key);
		// Inserting at the anchor's own index shifts the anchor back by one, so the value lands
		// just before it.
		return update(key, currentValues, currentValues.add(indexOf(currentValues, anchor), value));
	}

	@Override
	public IPersistentMultiMapOrdered<K, V> putAll(K key, ICollection<? extends V> values) {
		final IPersistentList<V> currentValues = get(key);
		// An empty collection returns this map at once, without touching the list.
		return values.isEmpty() ? this : update(key, currentValues, currentValues.addAll(values));
	}

	@Override
	public IPersistentMultiMapOrdered<K, V> remove(K key) {
		IPersistentMap<K, IPersistentList<V>> newMap = fMap.remove(key);
		// When the inner map returns itself, nothing was removed, so this map is returned.
		if (fMap == newMap) {
			return this;
		}
		return new PersistentMultiMapOrdered<K, V>(newMap);
	}

	@Override
	public IPersistentMultiMapOrdered<K, V> remove(K key, V value) {
		final IPersistentList<V> currentValues = get(key);
		return update(key, currentValues, currentValues.remove(value));
	}

	@Override
	public IPersistentMultiMapOrdered<K, V> removeAll(K key, ICollection<? extends V> values) {
		final IPersistentList<V> currentValues = get(key);
		return update(key, currentValues, currentValues.removeAll(values));
	}

	@Override
	public IPersistentMultiMapOrdered<K, V> replaceAll(K key, V oldValue, V newValue) {
		final IPersistentList<V> currentValues = get(key);
		return update(key, currentValues, currentValues.replaceAll(oldValue, newValue));
	}

	@Override
	public IPersistentMultiMapOrdered<K, V> clear() {
		// Always makes a new instance, even when this map is already empty.
		return new PersistentMultiMapOrdered<K, V>(fMap.clear());
	}

	@Override
	public boolean contains(K key, V value) {
		// Unknown keys are looked up in the empty list, so they give false.
		return CollectionUtil.contains(get(key), value);
	}

	@Override
	public String toString() {
		return fMap.toString();
	}

	@Override
	public IEntryIterator<K, ? extends IPersistentList<V>> entryIterator() {
		return fMap.iterator();
	}
}
