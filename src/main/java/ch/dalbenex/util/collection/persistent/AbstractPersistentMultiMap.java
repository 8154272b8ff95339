package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.collection.ICollection;
import ch.dalbenex.util.collection.immutable.IImmutableUnOrderedSet;

/**
 * Base of the persistent multi-maps: the key queries, answered from the map of each key to its values.
 */
public abstract class AbstractPersistentMultiMap<K, V> implements IPersistentMultiMap<K, V> {

	protected abstract IPersistentMap<K, ? extends ICollection<V>> getMap();

	@Override
	public boolean contains(K key) {
		return getMap().containsKey(key);
	}

	@Override
	public int numberOfValues(K key) {
		ICollection<V> values = getMap().get(key);
		return values == null ? 0 : values.size();
	}

	@Override
	public boolean isEmpty() {
		return getMap().isEmpty();
	}

	@Override
	public int numberOfKeys() {
		return getMap().size();
	}

	@Override
	public Iterable<K> keyIterable() {
		return getMap().keySet();
	}

	@Override
	public IImmutableUnOrderedSet<K> keySet() {
		return getMap().keySet();
	}
}
