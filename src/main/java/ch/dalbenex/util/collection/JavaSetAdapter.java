/*
 * Exposes a java.util.Set as the library's unordered set, forwarding size, emptiness, iteration
 * and contains to it. getFirstOrNull is delegated to CollectionUtil.firstOrNull. getSet returns
 * the wrapped set itself, so changes made through it show in this adapter.
 */
package ch.dalbenex.util.collection;

import java.util.Iterator;
import java.util.Set;

public class JavaSetAdapter<E> extends AbstractUnOrderedCollection<E> implements IUnOrderedSet<E> {

	private final Set<E> fSet;

	public JavaSetAdapter(Set<E> set) {
		super();
		fSet = set;
	}

	@Override
	public int size() {
		return fSet.size();
	}

	@Override
	public boolean isEmpty() {
		return fSet.isEmpty();
	}

	@Override
	public E getFirstOrNull() {
		return CollectionUtil.firstOrNull(fSet);
	}

	@Override
	public Iterator<E> iterator() {
		return fSet.iterator();
	}

	@Override
	public boolean contains(E element) {
		return fSet.contains(element);
	}

	public Set<E> getSet() {
		return fSet;
	}

}
