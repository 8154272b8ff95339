/*
 * A persistent set that remembers insertion order by keeping two structures side by side. A
 * persistent list holds the order and serves positional and iteration calls, while a persistent
 * unordered set answers membership. add consults the set first and appends to the list only when
 * the element is new, so both structures always hold the same elements. Elements can only be
 * appended: remove and removeAll throw UnsupportedOperationException. The nested Builder collects
 * elements by repeated add.
 */
package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.collection.AbstractCollectionBuilder;
import ch.dalbenex.util.collection.AbstractOrderedCollection;
import ch.dalbenex.util.collection.ICollection;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class PersistentOrderedSet<E> extends AbstractOrderedCollection<E> implements IPersistentOrderedSet<E> {
	private static final long serialVersionUID = 1;

	/**
	 * Holds the latest persistent version and swaps in each result of add.
	 */
	public static class Builder<E> extends AbstractCollectionBuilder<E, IPersistentOrderedSet<E>> {
		private IPersistentOrderedSet<E> fSet;

		public Builder() {
			super();
			this.fSet = PersistentOrderedSet.empty();
		}

		@Override
		public boolean add(E element) {
			final int oldSize = this.fSet.size();
			this.fSet = this.fSet.add(element);
			// A duplicate leaves the size unchanged, which is how add reports false.
			if (oldSize != this.fSet.size())
				return true;
			else
				return false;
		}

		@Override
		public IPersistentOrderedSet<E> createCollection() {
			final IPersistentOrderedSet<E> set = this.fSet;
			// Resets to empty, so the next collection built starts fresh.
			this.fSet = PersistentOrderedSet.empty();
			return set;
		}
	}

	@SuppressWarnings("rawtypes")
	private static final PersistentOrderedSet EMPTY_ORDERED_SET = new PersistentOrderedSet(PersistentCollections.emptyList(),
			PersistentCollections.emptyUnOrderedSet());

	@SuppressWarnings("unchecked")
	public static <E> PersistentOrderedSet<E> empty() {
		return (PersistentOrderedSet<E>) EMPTY_ORDERED_SET;
	}

	/**
	 * The list fixes the iteration order and answers index-based calls.
	 */
	private final IPersistentList<E> fList;
	/**
	 * The set answers membership without scanning the list.
	 */
	private final IPersistentUnOrderedSet<E> fSet;

	private PersistentOrderedSet(IPersistentList<E> list, IPersistentUnOrderedSet<E> set) {
		this.fList = list;
		this.fSet = set;
	}

	@Override
	public int size() {
		return fList.size();
	}

	@Override
	public boolean isEmpty() {
		return fList.isEmpty();
	}

	@Override
	public E getFirstOrNull() {
		return fList.getFirstOrNull();
	}

	@Override
	public E getFirst() throws NoSuchElementException {
		return fList.getFirst();
	}

	@Override
	public E getLastOrNull() {
		return fList.getLastOrNull();
	}

	@Override
	public E getLast() throws NoSuchElementException {
		return fList.getLast();
	}

	@Override
	public Iterator<E> iterator() {
		return fList.iterator();
	}

	@Override
	public boolean contains(E element) {
		return fSet.contains(element);
	}

	@Override
	public boolean containsAny(Object object) {
		try {
			// The cast to E is unchecked at run time, so a ClassCastException raised during the
			// lookup itself is reported as not contained.
			return fSet.contains((E) object);
		} catch (ClassCastException e) {
			return false;
		}
	}

	@Override
	public Iterator<E> reverseIterator() {
		return this.fList.reverseIterator();
	}

	@Override
	public E get(int index) {
		return this.fList.get(index);
	}

	@Override
	public IPersistentOrderedSet<E> add(E element) {
		IPersistentUnOrderedSet<E> newSet = fSet.add(element);
		// A duplicate returns this with the list untouched, so the element keeps its first
		// position. For example, [a, b] with add(a) stays [a, b].
		if (newSet == fSet) {
			return this;
		}
		final IPersistentList<E> newList = fList.add(element);
		return new PersistentOrderedSet<E>(newList, newSet);
	}

	@Override
	public IPersistentOrderedSet<E> addAll(ICollection<? extends E> elements) {
		// Adds one element at a time, so duplicates inside the input are skipped in the same way
		// as existing ones.
		IPersistentOrderedSet<E> result = this;
		for (E element : elements) {
			result = result.add(element);
		}
		return result;
	}

	@Override
	public IPersistentOrderedSet<E> remove(E element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IPersistentOrderedSet<E> removeAll(ICollection<? extends E> elements) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IPersistentOrderedSet<E> clear() {
		// Returns the shared empty instance rather than building a new one.
		return empty();
	}

	public static <E> Builder<E> buildOrderedSet() {
		return new Builder<E>();
	}
}
