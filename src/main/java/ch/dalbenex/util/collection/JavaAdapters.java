/*
 * Wraps the library's own collection interfaces as java.util views. Each adapter forwards size,
 * iteration and emptiness to the wrapped object, and the JDK abstract base classes derive the
 * remaining read operations from those. The views keep a reference to the wrapped object rather
 * than a copy, so later changes to it show through. Mutating calls such as add are left to the
 * base classes, which throw UnsupportedOperationException.
 */
package ch.dalbenex.util.collection;

import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class JavaAdapters {

	private static class CollectionAdapter<E> extends AbstractCollection<E> {

		private final ICollection<E> fCollection;

		private CollectionAdapter(ICollection<E> collection) {
			super();
			fCollection = collection;
		}

		@Override
		public int size() {
			return fCollection.size();
		}

		@Override
		public Iterator<E> iterator() {
			return fCollection.iterator();
		}

		@Override
		public boolean isEmpty() {
			return fCollection.isEmpty();
		}

	}

	private static class SetAdapter<E> extends AbstractSet<E> {

		private final ISet<E> fSet;

		public SetAdapter(ISet<E> set) {
			super();
			fSet = set;
		}

		@Override
		public int size() {
			return fSet.size();
		}

		@Override
		public Iterator<E> iterator() {
			return fSet.iterator();
		}

		@Override
		public boolean isEmpty() {
			return fSet.isEmpty();
		}
	}

	/**
	 * AbstractList builds its iterator from get(index) and size(), so iteration walks the wrapped
	 * collection by index rather than through its own iterator.
	 */
	private static class ListAdapter<E> extends AbstractList<E> {

		private final IIndexedCollection<E> fIndexedCollection;

		public ListAdapter(IIndexedCollection<E> indexedCollection) {
			super();
			fIndexedCollection = indexedCollection;
		}

		@Override
		public E get(int index) {
			return fIndexedCollection.get(index);
		}

		@Override
		public int size() {
			return fIndexedCollection.size();
		}

		@Override
		public boolean isEmpty() {
			return fIndexedCollection.isEmpty();
		}
	}

	/**
	 * Overrides contains so that a lookup goes to the wrapped collection instead of
	 * AbstractCollection's linear scan over the iterator.
	 */
	private static class FastContainmentAdapter<E> extends CollectionAdapter<E> {

		private final IFastContainment<E> fContainment;

		public FastContainmentAdapter(IFastContainment<E> containment) {
			super(containment);
			fContainment = containment;
		}

		@Override
		public boolean contains(Object o) {
			return fContainment.contains((E) o);
		}

	}

	public static <E> List<E> asList(IIndexedCollection<E> indexedCollection) {
		return new ListAdapter<E>(indexedCollection);
	}

	public static <E> Set<E> asSet(ISet<E> set) {
		return new SetAdapter<E>(set);
	}

	public static <E> Collection<E> asCollection(ICollection<E> collection) {
		return new CollectionAdapter<E>(collection);
	}

	/**
	 * Overload resolution is static, so an argument whose declared type is IFastContainment gets
	 * this faster-lookup view rather than the plain one.
	 */
	public static <E> Collection<E> asCollection(IFastContainment<E> containment) {
		return new FastContainmentAdapter<E>(containment);
	}

}
