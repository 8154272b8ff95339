/*
 * Static factories that hand out persistent lists, sets and maps, either empty or filled from
 * arrays, iterables or other collections. Each method delegates to one concrete class:
 * PersistentArrayList, PersistentHamtSet, PersistentOrderedSet, the map classes or their builders.
 * The set factories fill a builder with add or addAll and finish with createCollection. The
 * empty-input paths return the matching empty factory result without touching a builder. The
 * persist overloads return an input that already has the persistent type as is, rather than
 * copying it.
 */
package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.IIdentificator;
import ch.dalbenex.util.collection.ICollectionBuilder;
import ch.dalbenex.util.collection.IOrderedCollection;
import ch.dalbenex.util.collection.IOrderedSet;
import ch.dalbenex.util.collection.IUnOrderedSet;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Utility class for persistent collections with static methods.
 */
public class PersistentCollections {

	/**
	 * The private constructor stops instantiation, so the class is used only through its static
	 * methods.
	 */
	private PersistentCollections() {
		// utility class
	}

	public static <E> IPersistentList<E> emptyList() {
		return PersistentArrayList.empty();
	}

	public static <E> IPersistentUnOrderedSet<E> emptyUnOrderedSet() {
		return PersistentHamtSet.empty();
	}

	/**
	 * The identificator is passed on to PersistentHamtSet, which decides element identity with it.
	 */
	public static <E> IPersistentUnOrderedSet<E> emptyUnOrderedSet(IIdentificator<? super E> identificator) {
		return PersistentHamtSet.empty(identificator);
	}

	public static <E> IPersistentOrderedSet<E> emptyOrderedSet() {
		return PersistentOrderedSet.empty();
	}

	public static <K, V> IPersistentMap<K, V> emptyMap() {
		return PersistentHamtMap.empty();
	}

	public static <K, V> IPersistentMap<K, V> emptyMap(IIdentificator<K> identificator) {
		return PersistentHamtMap.empty(identificator);
	}

	public static <K extends Comparable<K>, V> IPersistentMap<K, V> emptyTreeMap() {
		// PersistentTreeMap.empty() is cast through IPersistentMap<?, ?> so the compiler accepts
		// the unchecked cast to the caller's K and V; nothing is checked at runtime.
		return (IPersistentMap<K, V>) (IPersistentMap<?, ?>) PersistentTreeMap.empty();
	}

	public static <K, V> IPersistentMultiMapOrdered<K, V> emptyMultiMapOrdered() {
		return PersistentMultiMapOrdered.empty();
	}

	public static <K, V> IPersistentMultiMapUnOrdered<K, V> emptyMultiMapUnOrdered() {
		return PersistentMultiMapUnOrdered.empty();
	}

	@SafeVarargs
	public static <E> IPersistentList<E> asList(E ... elements) {
		// An empty varargs call, asList(), returns the empty list instead of an array-backed one.
		if (elements.length == 0) {
			return emptyList();
		}
		return new PersistentArrayList<E>(elements);
	}

	public static <E> ICollectionBuilder<E, ? extends IPersistentUnOrderedSet<E>> buildUnOrderedSet() {
		return PersistentHamtSet.buildHamtSet();
	}

	public static <E> ICollectionBuilder<E, ? extends IPersistentUnOrderedSet<E>> buildUnOrderedSet(IIdentificator<? super Object> identificator) {
		return PersistentHamtSet.buildHamtSet(identificator);
	}

	/**
	 * A single argument that is not an Iterable resolves to this overload rather than the varargs
	 * one, so no array is created.
	 */
	public static <E> IPersistentUnOrderedSet<E> asUnOrderedSet(E element) {
		ICollectionBuilder<E, ? extends IPersistentUnOrderedSet<E>> builder = buildUnOrderedSet();
		builder.add(element);
		return builder.createCollection();
	}

	@SafeVarargs
	public static <E> IPersistentUnOrderedSet<E> asUnOrderedSet(E ... elements) {
		// With no arguments, the builder is skipped and the empty set is returned.
		if (elements.length == 0) {
			return emptyUnOrderedSet();
		}
		ICollectionBuilder<E, ? extends IPersistentUnOrderedSet<E>> builder = buildUnOrderedSet();
		builder.addAll(Arrays.asList(elements));
		return builder.createCollection();
	}

	public static <E> IPersistentUnOrderedSet<E> asUnOrderedSet(Iterable<E> elements) {
		ICollectionBuilder<E, ? extends IPersistentUnOrderedSet<E>> builder = buildUnOrderedSet();
		builder.addAll(elements);
		return builder.createCollection();
	}

	public static <E> IPersistentOrderedSet<E> asOrderedSet(E element) {
		PersistentOrderedSet.Builder<E> builder = PersistentOrderedSet.buildOrderedSet();
		builder.add(element);
		return builder.createCollection();
	}

	@SafeVarargs
	public static <E> IPersistentOrderedSet<E> asOrderedSet(E ... elements) {
		if (elements.length == 0) {
			return emptyOrderedSet();
		}
		PersistentOrderedSet.Builder<E> builder = PersistentOrderedSet.buildOrderedSet();
		builder.addAll(Arrays.asList(elements));
		return builder.createCollection();
	}

		/**
		 * Unlike asList(E...), this has no empty shortcut: an empty iterable still goes through
		 * the builder.
		 */
		public static <E> IPersistentList<E> asList(Iterable<E> elements) {
		PersistentArrayList.Builder<E> builder = PersistentArrayList.buildArrayList();
		builder.addAll(elements);
		return builder.createCollection();
	}

	public static <E> IPersistentOrderedSet<E> asOrderedSet(Iterable<E> elements) {
		PersistentOrderedSet.Builder<E> builder = PersistentOrderedSet.buildOrderedSet();
		builder.addAll(elements);
		return builder.createCollection();
	}

	/**
	 * The list is only checked for emptiness here; its elements go to the PersistentArrayList
	 * constructor.
	 */
	public static <E> IPersistentList<E> persist(List<E> list) {
		if (list.isEmpty()) {
			return emptyList();
		}
		return new PersistentArrayList<E>(list);
	}

	/**
	 * Any Set becomes an ordered set, filled in the set's own iteration order.
	 */
	public static <E> IPersistentOrderedSet<E> persist(Set<E> set) {
		if (set.isEmpty()) {
			return emptyOrderedSet();
		}
		PersistentOrderedSet.Builder<E> builder = PersistentOrderedSet.buildOrderedSet();
		builder.addAll(set);
		return builder.createCollection();
	}

	public static <E> IPersistentList<E> persist(IOrderedCollection<E> list) {
		if (list.isEmpty()) {
			return emptyList();
		}
		// A list that already is an IPersistentList is returned as the same instance, not copied.
		if (list instanceof IPersistentList) {
			return (IPersistentList<E>)list;
		}
		return new PersistentArrayList<E>(list);
	}

	public static <E> IPersistentUnOrderedSet<E> persist(IUnOrderedSet<E> set) {
		if (set.isEmpty()) {
			return emptyUnOrderedSet();
		}
		// A set that already is persistent is returned as is; any other set is rebuilt through
		// PersistentHamtSet.of.
		if (set instanceof IPersistentUnOrderedSet) {
			return (IPersistentUnOrderedSet<E>)set;
		}
		return PersistentHamtSet.of(set);
	}

	public static <E> IPersistentOrderedSet<E> persist(IOrderedSet<E> set) {
		if (set.isEmpty()) {
			return emptyOrderedSet();
		}
		if (set instanceof IPersistentOrderedSet) {
			return (IPersistentOrderedSet<E>)set;
		}
		// Instead of a builder, the set is added in one addAll call on the empty ordered set, and
		// the result of that call is returned.
		return PersistentOrderedSet.<E>empty().addAll(set);
	}


}
