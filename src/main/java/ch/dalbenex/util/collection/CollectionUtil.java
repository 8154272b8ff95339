/*
 * Static helpers that build, query, convert and copy JDK collections, the package's own
 * ICollection family, iterators and arrays, with no static state kept between calls. Mutating
 * helpers such as addElement and removeElements change the passed collection and return it, so
 * calls can be chained. The asList, asSet, filter and array helpers build new containers and leave
 * their inputs unchanged. Lookups come in two forms: methods that throw NoSuchElementException or
 * IllegalArgumentException when an element is missing, and ...OrNull variants that return null
 * instead. Typed arrays come either from newArray, which takes the component type from a Class or
 * a sample array, or from Arrays.copyOf, so results keep the runtime element type.
 */
package ch.dalbenex.util.collection;

import ch.dalbenex.util.ObjectUtil;
import ch.dalbenex.util.collection.immutable.ImmutableCollections;
import ch.dalbenex.util.convert.ConvertingIterable;
import ch.dalbenex.util.convert.ConvertingIterator;
import ch.dalbenex.util.convert.IConverter;
import ch.dalbenex.util.filter.IFilter;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.annotation.CheckForNull;

public final class CollectionUtil {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private CollectionUtil() {
	}

	/**
	 * @param iterable non-null collection to search
	 * @return true if the collection does not contain any element
	 */
	public static boolean isEmpty(final Iterable<?> iterable) {
		// Asks a fresh iterator for one element, so it works for any Iterable without needing a
		// size; a null iterable throws NullPointerException.
		return !iterable.iterator().hasNext();
	}

	/**
	 * Null elements are skipped rather than added, and the collection itself is returned so the
	 * call can be nested. For example, addElement(new ArrayList<>(), x) yields an empty list when
	 * x is null.
	 */
	public static <E, C extends Collection<? super E>> C addElement(final C collection, @CheckForNull final E element) {
		if (element != null) {
			collection.add(element);
		}
		return collection;
	}

	/**
	 * Same null-skipping rule as the java.util.Collection overload, applied to the package's
	 * IModifiableCollection type.
	 */
	public static <E, C extends IModifiableCollection<? super E>> C addElement(final C collection, @CheckForNull final E element) {
		if (element != null) {
			collection.add(element);
		}
		return collection;
	}


	/**
	 * Drains the iterator completely; unlike addElement, nulls returned by it are passed on to
	 * collection.add unchanged.
	 */
	public static <E, C extends Collection<? super E>> C addElements(final C collection, final Iterator<E> iterator) {
		while (iterator.hasNext()) {
			collection.add(iterator.next());
		}
		return collection;
	}

	public static <E, C extends Collection<? super E>> C addElements(final C collection, final Iterable<E> elements) {
		return addElements(collection, elements.iterator());
	}

	/**
	 * A null element is ignored instead of being handed to remove; Collection.remove takes out at
	 * most one equal occurrence.
	 */
	public static <E, C extends Collection<? super E>> C removeElement(final C collection, @CheckForNull final E element) {
		if (element != null) {
			collection.remove(element);
		}
		return collection;
	}

	public static <E, C extends IModifiableCollection<? super E>> C removeElement(final C collection, @CheckForNull final E element) {
		if (element != null) {
			collection.remove(element);
		}
		return collection;
	}

	/**
	 * Each element from the iterator triggers one remove call, so a value that appears twice in
	 * the iterator removes up to two equal occurrences from a list.
	 */
	public static <E, C extends Collection<? super E>> C removeElements(final C collection, final Iterator<E> iterator) {
		while (iterator.hasNext()) {
			collection.remove(iterator.next());
		}
		return collection;
	}

	public static <E, C extends Collection<? super E>> C removeElements(final C collection, final Iterable<E> elements) {
		return removeElements(collection, elements.iterator());
	}

	/**
	 * @throws IllegalArgumentException if element is not contained in list
	 */
	@CheckForNull
	public static <T> T getPreviousOrNull(final List<T> list, final T element) throws IllegalArgumentException {
		// indexOf finds the first occurrence, so for list [a, b, a] and element a the index is 0
		// and null is returned.
		final int index = list.indexOf(element);
		if (index == -1) {
			// element not found
			throw new IllegalArgumentException("Element not found in the list: " + element);
		}
		if (index == 0) {
			// first element
			return null;
		}
		return list.get(index - 1);
	}

	/**
	 * @throws IllegalArgumentException if element is not contained in list
	 */
	@CheckForNull
	public static <T> T getNextOrNull(final List<T> list, final Object element) throws IllegalArgumentException {
		// For list [a, b, c] and element b the index is 1 and c is returned; for c the index
		// equals size - 1 and null is returned. A null result can also mean the next element
		// itself is null.
		final int index = list.indexOf(element);
		if (index == -1) {
			// element not found
			throw new IllegalArgumentException("Element not found in the list: " + element);
		}
		if (index == list.size() - 1) {
			// last element
			return null;
		}
		return list.get(index + 1);
	}

	/**
	 * Copies into a new ArrayList in iteration order, consuming the iterator.
	 */
	public static <T> List<T> asList(final Iterator<? extends T> iter) {
		return addElements(new ArrayList<T>(), iter);
	}

	public static <T> List<T> asList(final Iterable<? extends T> iterable) {
		return asList(iterable.iterator());
	}

	/**
	 * Returns an immutable empty or one-element list, so a null argument yields size 0 rather than
	 * a list holding null.
	 */
	public static <T> List<T> asList(@CheckForNull final T e) {
		return e == null ? Collections.<T>emptyList() : Collections.singletonList(e);
	}

	@SafeVarargs
	public static <T> List<T> asList(final T... e) {
		// Arrays.asList gives a fixed-size list backed by the given array: set writes through to
		// the array, and add or remove throw UnsupportedOperationException.
		return Arrays.asList(e);
	}

	public static <T> T[] asArray(final Iterable<? extends T> iterable, final Class<T> clazz) {
		// Goes through an intermediate ArrayList because an Iterable has no size with which to
		// presize the array.
		return asArray(asList(iterable), clazz);
	}

	public static <T> T[] asArray(final Collection<? extends T> collection, final Class<T> clazz) {
		// The target array is created with exactly size() slots, so toArray fills that array in
		// place instead of allocating another.
		return collection.toArray(newArray(clazz, collection.size()));
	}

	public static <T> T[] asArray(final ICollection<? extends T> collection, final Class<T> clazz) {
		// Fills the array by iteration, relying on the iteration yielding exactly size() elements.
		final Object[] result = CollectionUtil.newArray(clazz, collection.size());
		int idx = 0;
		for (final T element : collection) {
			result[idx++] = element;
		}
		return ObjectUtil.castIgnoreWarning(result);
	}

	public static <T> Set<T> asSet(final Iterator<? extends T> iter) {
		// LinkedHashSet drops duplicates and keeps first-seen order; for example, an iterator
		// giving b, a, b produces {b, a}.
		return addElements(new LinkedHashSet<T>(), iter);
	}

	public static <T> Set<T> asSet(final Iterable<? extends T> iterable) {
		return asSet(iterable.iterator());
	}

	public static <T> Set<T> asSet(@CheckForNull final T e) {
		// Like the one-element asList: null yields the immutable empty set.
		return e == null ? Collections.<T>emptySet() : Collections.singleton(e);
	}

	@SafeVarargs
	public static <T> HashSet<T> asSet(final T... e) {
	  // Unlike the iterator-based overloads, this returns a HashSet, so iteration order does not
	  // follow the argument order.
	  return new HashSet<>(Arrays.asList(e));
	}

	public static <T> T first(final Iterable<T> iterable) {
		final Iterator<T> iter = iterable.iterator();
		if (!iter.hasNext()) {
			throw new NoSuchElementException();
		}
		return iter.next();
	}

  /**
   * Needs an iterator that supports remove; the default Iterator.remove throws
   * UnsupportedOperationException. An empty iterable throws NoSuchElementException before anything
   * is removed.
   */
  public static <T> T removeFirst(final Iterable<T> iterable) {
    final Iterator<T> iter = iterable.iterator();
    if (!iter.hasNext()) {
      throw new NoSuchElementException();
    }
    final T next = iter.next();
    iter.remove();
    return next;
  }

	@CheckForNull
	public static <T> T firstOrNull(final ICollection<T> collection) {
		// Delegates to the collection's own getFirstOrNull.
		return collection.getFirstOrNull();
	}

  @CheckForNull
  public static <T> T firstOrNull(final Collection<T> collection) {
    // Checks isEmpty first so iterator().next() is never called on an empty collection; a null
    // first element cannot be told apart from emptiness.
    if (collection.isEmpty()) {
      return null;
    }
    return collection.iterator().next();
  }

	@CheckForNull
	public static <T> T removeFirstOrNull(final Collection<T> collection) {
		if (collection.isEmpty()) {
			return null;
		}
		// Removal goes through the iterator, so the collection must support Iterator.remove; the
		// element removed is whichever one iteration reaches first.
		final Iterator<T> iterator = collection.iterator();
		final T next = iterator.next();
		iterator.remove();
		return next;
	}

	@CheckForNull
	public static <T> T firstOrNull(final Iterable<T> iterable) {
		return nextOrNull(iterable.iterator());
	}

	@CheckForNull
	public static <T> T removeFirstOrNull(final Iterable<T> iterable) {
		return removeNextOrNull(iterable.iterator());
	}

	@CheckForNull
	public static <T> T firstOrNull(final T[] array) {
		if (array.length == 0) {
			return null;
		}
		return array[0];
	}

	@CheckForNull
	public static <T> T nextOrNull(final Iterator<T> iterator) {
		if (!iterator.hasNext()) {
			return null;
		}
		return iterator.next();
	}

	@CheckForNull
	public static <T> T removeNextOrNull(final Iterator<T> iterator) {
		if (!iterator.hasNext()) {
			return null;
		}
		// remove() is called right after next(), the only state in which Iterator.remove is
		// allowed.
		final T next = iterator.next();
		iterator.remove();
		return next;
	}

	@CheckForNull
	public static <T> T lastOrNull(final IOrderedSet<T> set) {
		// Uses IOrderedSet's index access, with size - 1 as the last position.
		if (set.isEmpty()) {
			return null;
		}
		return set.get(set.size() - 1);
	}

	@CheckForNull
	public static <T> T lastOrNull(final IList<T> list) {
		if (list.isEmpty()) {
			return null;
		}
		return list.get(list.size() - 1);
	}

	@CheckForNull
	public static <T> T lastOrNull(final List<T> list) {
		if (list.isEmpty()) {
			return null;
		}
		return list.get(list.size() - 1);
	}

	@CheckForNull
	public static <T> T lastOrNull(final T[] array) {
		if (array.length == 0) {
			return null;
		}
		// The length is checked here because last(array) does no bounds check of its own.
		return last(array);
	}

	public static <T> T last(final T[] array) {
		// An empty array makes the index -1 and throws ArrayIndexOutOfBoundsException.
		return array[array.length - 1];
	}

	public static <T> T first(final List<T> list) throws NoSuchElementException {
		if (list.isEmpty()) {
			throw new NoSuchElementException();
		}
		return list.get(0);
	}

	public static <T> T first(final T[] array) {
		// Index 0 on an empty array likewise throws ArrayIndexOutOfBoundsException.
		return array[0];
	}

	public static <T> T last(final List<T> list) throws NoSuchElementException {
		if (list.isEmpty()) {
			throw new NoSuchElementException();
		}
		return list.get(list.size() - 1);
	}

	/**
	 * Walks both iterators in step and compares each pair with ObjectUtil.objectEquals, stopping
	 * at the first difference. For example, [a, b] against [a, b, c] passes both pairs and leaves
	 * the loop; the c still left in the second iterator then makes the result false.
	 */
	public static boolean iteratesEqualSequence(final Iterable<?> iterable1, final Iterable<?> iterable2) {
		final Iterator<?> iterator1 = iterable1.iterator();
		final Iterator<?> iterator2 = iterable2.iterator();
		// check for equality of all elements
		while(iterator1.hasNext()) {
			if(!iterator2.hasNext()) {
				// 2 does not contain as many
				return false;
			}
			final Object current1 = iterator1.next();
			final Object current2 = iterator2.next();
			if(!ObjectUtil.objectEquals(current1, current2)) {
				// inequal element
				return false;
			}
		}
		if(iterator2.hasNext()) {
			// 1 does not contain as many
			return false;
		}
		return true;
	}

	public static <T> boolean unorderedEquals(final IOrderedCollection<T> collection1, final IOrderedCollection<T> collection2) {
	  // Compares the sets of distinct elements, so order and multiplicity are ignored: [a, a, b]
	  // and [b, a] count as equal.
	  return asSet(collection1).equals(asSet(collection2));
	}

	public static <T, E> Iterable<E> convert(final Iterable<T> source, final IConverter<? super T, E> converter) {
		return new ConvertingIterable<T, E>(source, converter);
	}

	public static <T, E> Iterator<E> convert(final Iterator<T> source, final IConverter<? super T, E> converter) {
		return new ConvertingIterator<T, E>(source, converter);
	}

	public static <S, T> IOrderedSet<T> convert(final IOrderedSet<S> set, final IConverter<S, T> converter) {
		return internalConvert(set, converter, new OrderedSet<T>());
	}

	public static <S, T> T[] convert(final S[] source, final IConverter<S, T> converter, final Class<T> targetType) {
		// Converts eagerly, index by index, into a new array of targetType; an empty source yields
		// an empty array without calling the converter.
		final T[] target = newArray(targetType, source.length);
		for (int i = 0; i < source.length; i++) {
      target[i] = converter.convert(source[i]);
    }
		return target;
	}

	public static <S, T> IOrderedCollection<T> convert(final IOrderedCollection<S> collection, final IConverter<S, T> converter) {
		// Collects the converted elements into a new FastList in source order.
		return internalConvert(collection, converter, new FastList<T>());
	}

	private static <S, T, C extends FastList<T>, CS extends IOrderedCollection<S>> C internalConvert(
			final CS set, final IConverter<S, T> converter, final C result) {
		// Adds each converted element to the caller-supplied result in the source's iteration
		// order and returns that same result instance.
		for(final S element : set) {
			result.add(converter.convert(element));
		}
		return result;
	}

	private static <S, T, C extends OrderedSet<T>, CS extends IOrderedSet<S>> C internalConvert(
			final CS set, final IConverter<S, T> converter, final C result) {
		for (final S element : set) {
			result.add(converter.convert(element));
		}
		return result;
	}

	public static <T> List<T> reverse(final List<? extends T> list) {
		// Copies first, so the argument list is never reordered.
		final ArrayList<T> result = new ArrayList<T>(list);
		Collections.reverse(result);
		return result;
	}

	public static int elementHashCode(final Iterator<?> iterator) {
		// Uses the 31-based rolling formula of java.util.List.hashCode, with 0 for null and silent
		// int overflow. For hash codes 2 and 3 the steps are 31*1+2 = 33, then 31*33+3 = 1026; an
		// empty iterator gives 1.
		int hashCode = 1;
		while (iterator.hasNext()) {
			final Object node = iterator.next();
			hashCode = 31 * hashCode + (node == null ? 0 : node.hashCode());
		}
		return hashCode;
	}

	public static <T> List<T> asSortedList(final Iterable<? extends T> iterable, final Comparator<? super T> comparator) {
		final List<T> result = asList(iterable);
		// Collections.sort is stable, so elements the comparator treats as equal keep their
		// iteration order.
		Collections.sort(result, comparator);
		return result;
	}

	public static <T> List<T> filter(final Iterable<? extends T> elements, final IFilter<? super T> filter) {
		// Keeps, in iteration order, the elements for which include returns true, collecting them
		// in a new ArrayList.
		final List<T> result = new ArrayList<T>();
		for (final T element : elements) {
      if (filter.include(element)) {
        result.add(element);
      }
    }
		return result;
	}

  public static <T> IList<T> filter2(final Iterable<? extends T> elements, final IFilter<? super T> filter) {
    // Same rule as filter, but the result is collected in a SimpleList and exposed as IList.
    final SimpleList<T> result = new SimpleList<>();
    for (final T element : elements) {
      if (filter.include(element)) {
        result.add(element);
      }
    }
    return result;
  }

	public static <T> List<T> filter(final T[] elements, final IFilter<? super T> filter) {
		final List<T> result = new ArrayList<T>();
		for (final T element : elements) {
			if (filter.include(element)) {
				result.add(element);
			}
		}
		return result;
	}

	public static <T> T[] prependArrayElement(final T[] array, @CheckForNull final T element) {
		// newArray(array, ...) takes the runtime component type, so prepending to a String[]
		// yields a String[], and an element not assignable to that type fails with
		// ArrayStoreException. For example, [a, b] plus x gives [x, a, b].
		final T[]result = newArray(array, array.length + 1);
		result[0] = element;
		System.arraycopy(array, 0, result, 1, array.length);
		return result;
	}

	public static <T> T[] appendArrayElement(final T[] array, @CheckForNull final T element) {
		// Arrays.copyOf keeps the runtime type and pads the new last slot with null, which element
		// then overwrites.
		final T[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = element;
		return result;
	}

	public static <T> T[] insertArrayElement(final T[]array, final int index, @CheckForNull final T element) {
		final T[] result = newArray(array, array.length + 1);
		// index may run from 0 to array.length inclusive. For [a, b, c] with index 1 and x, the
		// first copy moves a, x goes to slot 1, and the second copy moves b and c to slots 2 and
		// 3, giving [a, x, b, c].
		System.arraycopy(array, 0, result, 0, index);
		result[index] = element;
		System.arraycopy(array, index, result, index + 1, array.length - index);
		return result;
	}

	public static <T> T[] replaceArrayElementOnCopy(final T[]array, final int index, @CheckForNull final T element) {
		// Copies before writing so the input array stays unchanged.
		final T[] result = Arrays.copyOf(array, array.length);
		result[index] = element;
		return result;
	}

	public static <T> T[] removeArrayElement(final T[]array, final int index) {
		// Copies the parts before and after index into an array one element shorter: [a, b, c]
		// with index 1 gives [a], then [c], so [a, c]. An empty input makes the length -1 and
		// throws NegativeArraySizeException.
		final T[] result = newArray(array, array.length - 1);
    System.arraycopy(array, 0, result, 0, index);
    System.arraycopy(array, index + 1, result, index, array.length - index - 1);
    return result;
	}

	public static <E> int indexOf(final Iterable<? super E> iterable, @CheckForNull final E element) {
	  // Counts positions while iterating and returns the first matching position, or -1 when
	  // nothing matches.
	  int i = 0;
	  for (final Object current : iterable) {
		if (ObjectUtil.objectEquals(element, current)) {
			return i;
		}
		++i;
	  }
	  return -1;
	}

	public static <T> int indexOf(final T[] array, @CheckForNull final T element) {
	  for (int i = 0; i < array.length; i++) {
		if (ObjectUtil.objectEquals(element, array[i])) {
			return i;
		}
	  }
	  return -1;
	}

	public static <E> boolean contains(final Iterable<E> iterable, @CheckForNull final E element) {
	  for (final E current : iterable) {
		if (ObjectUtil.objectEquals(element, current)) {
			return true;
		}
	  }
	  return false;
	}


	/**
	 * Always returns a new array instance with the component type of the given array.
	 */
	public static <T> T[] newArray(final T[] arrayWithType, final int length) {
		// getClass().getComponentType() reads the runtime element type, which may be narrower than
		// the T the caller sees.
		return ObjectUtil.castIgnoreWarning(newArray(arrayWithType.getClass().getComponentType(), length));
	}

	/**
	 * Returns a new Object[] instance if componentType == Object.class.
	 */
	public static <T> T[] newArray(final Class<T> componentType, final int length) {
		// Object.class gets a plain new Object[]; any other type goes through Array.newInstance,
		// which throws for a negative length.
		if (componentType == Object.class) {
			return ObjectUtil.castIgnoreWarning(new Object[length]);
		}
		return ObjectUtil.castIgnoreWarning(Array.newInstance(componentType, length));
	}

	public static <K, V> IMap<K, V> emptyMap() {
		// Each call wraps a fresh empty map in an UnmodifiableMap.
		return unmodifiableMap(new HashMap<K, V>());
	}

	public static <T> List<T> copyAsArrayList(final List<T> source) {
		return new ArrayList<T>(source);
	}

	public static <T extends Enum<T>> T[] getEnumValues(final Class<T> enumClass) {
		// The result passes through ObjectUtil.checkForNull because getEnumConstants is declared
		// to return null for non-enum types.
		return ObjectUtil.checkForNull(enumClass.getEnumConstants());
	}

	public static <T extends Enum<T>> T asEnumValue(final Class<T> enumClass, final int ordinal) throws IndexOutOfBoundsException {
		final T [] enumConstants = getEnumValues(enumClass);
    // Valid ordinals run from 0 to length - 1: for an enum with 3 constants, ordinal 2 returns the
    // last constant and 3 throws.
    if(ordinal < 0 || ordinal >= enumConstants.length) {
      throw new IndexOutOfBoundsException("Illegal ordinal " + ordinal);
    }
    return enumConstants[ordinal];
	}

	/**
	 * Wraps a given map such that the map cannot be modified at runtime.
	 */
	public static <K, V> IMap<K, V> unmodifiableMap(final IMap<K, V> map) {
		return new UnmodifiableMap<K, V>(map);
	}

	/**
	 * Wraps a given iterable such that the iterable cannot be modified at runtime.
	 */
	public static <E> Iterable<E> unmodifiableIterable(final Iterable<E> iterable) {
		return new UnmodifiableIterable<E>(iterable);
	}

	/**
	 * Wraps a given iterator such that the iterator cannot be modified at runtime, i.e. removal becomes impossible.
	 */
	public static <E> Iterator<E> unmodifiableIterator(final Iterator<E> iterator) {
		return new UnmodifiableIterator<E>(iterator);
	}

	public static <T> ICollection<T> firstN(final ICollection<T> collection, final int n) {
		// n <= 0 gives an immutable empty list. A collection that already has at most n elements
		// is returned itself rather than copied, so later changes to it show through.
		if (n <= 0) {
      return ImmutableCollections.emptyList();
    }
		if (collection.size() <= n) {
      return collection;
    }
		final SimpleList<T> result = new SimpleList<T>(n);
		int i = 0;
		final Iterator<T> iterator = collection.iterator();
		// ++i runs only after hasNext succeeds and ends the loop before next() is called for
		// element n+1. With n = 2 and five elements, i reaches 1 and 2 while adding, then 3 fails
		// the test.
		while (iterator.hasNext() && ++i <= n) {
      result.add(iterator.next());
    }
		return result;
	}

	/**
	 * @param empty
	 *          left out by the caller, so that the compiler creates an empty array of the caller's element type.
	 */
	@SafeVarargs
	public static <T> T[] nullToEmpty(@CheckForNull final T[] array, final T... empty) {
		// No copy is made in either branch.
		if (array != null) {
      return array;
    }
		return empty;
	}

	public static <T> List<T> filterByType(final List<?> list, final Class<T> type) {
		final List<T> result = new ArrayList<T>();
		for (final Object object : list) {
			// Any element for which castOrNull returns null is skipped, which also keeps null
			// entries of the source out of the result.
			final T t = ObjectUtil.castOrNull(object, type);
			if (t == null) {
        continue;
      }
			result.add(t);
		}
		return result;
	}

  public static <E, C extends ISet<E> & IFastContainment<E>> IUnOrderedSet<E> intersect(final C set1, final C set2) {
    // Uses a fresh LinearHashSet builder for the result.
    return intersect(set1, set2, LinearHashSet.<E>buildLinearHashSet());
  }

  public static <E> boolean containsAll(final IFastContainment<E> set, final Iterable<? extends E> values) {
	// Stops at the first value that is not contained; an empty values iterable gives true.
	for (final E value : values) {
      if (!set.contains(value)) {
        return false;
      }
    }
    return true;
  }

	/**
	 * Computes the intersection of two ISets, returns a builder built collection. The result iterator order is undefined.
	 *
	 * @param set1 first Set
	 * @param set2 second Set
	 * @param builder for the result
	 * @return the new set
	 */
	public static <E, CI extends ISet<E> & IFastContainment<E>, CO extends IUnOrderedSet<E>, B extends ICollectionBuilder<E, CO>>
	CO intersect(final CI set1, final CI set2, final B builder) {
		final IFastContainment<E> iterate;
		final IFastContainment<E> probe;
		// Iterates the smaller set and probes the larger, so the number of contains calls equals
		// the smaller size; when the sizes are equal, set2 is iterated. For example, with set1 of
		// size 3 and set2 of size 10, each of set1's three elements is probed in set2.
		if (set1.size() < set2.size()) {
    		iterate = set1;
    		probe = set2;
		} else {
    		iterate = set2;
      		probe = set1;
		}
		for(final E current : iterate) {
      if (!probe.contains(current)) {
        continue;
      }
      builder.add(current);
		}
		return builder.createCollection();
	}

	public static <E> IOrderedSet<E> intersectOrdered(final IOrderedSet<? extends E> set1, final IOrderedSet<? extends E> set2) {
	  return intersectOrdered(set1, set2, OrderedSet.<E>buildOrderedSet());
	}

	/**
	 * Computes the intersection of two {@link IOrderedSet}s, returns a builder built collection.
	 * Note that the result preserves the order of the smaller set.
	 *
	 * @param set1 first Set
	 * @param set2 second Set
	 * @param collectionBuilder for the result
	 * @return the new set
	 */
	public static <E, C extends ISet<E>, B extends ICollectionBuilder<E, C>> C intersectOrdered(
	    final IOrderedSet<? extends E> set1,
	    final IOrderedSet<? extends E> set2,
	    final B collectionBuilder) {
		final IFastAnyContainment<? extends E> iterate;
		final IFastAnyContainment<? extends E> probe;
		// As in intersect, the smaller set drives iteration and so sets the result order; when the
		// sizes are equal, set2's order wins. containsAny is used because both sets hold some
		// unknown subtype of E.
		if (set1.size() < set2.size()) {
		  iterate = set1;
		  probe = set2;
		} else {
		  iterate = set2;
		  probe = set1;
		}
		for(final E current : iterate) {
		  if (!probe.containsAny(current)) {
		    continue;
		  }
		  collectionBuilder.add(current);
		}
		return collectionBuilder.createCollection();
	}

	/**
	 * Joins all iterables together into one iterable. At no point any copy of the joined iterable's content is made.
	 */
	@SafeVarargs
	public static <E> Iterable<E> join(final Iterable<E>... iterables) {
    return new CompoundIterable<E>(Arrays.asList(iterables));
	}

	/** Returns an inverted list such that the first element
    * becomes the last and the last the first.
    * The given list remains undisturbed.
    */
  public static <T> List<T> invertList(List<T> list) {
    // Builds a new ArrayList by reading indices from size - 1 down to 0; an empty list gives an
    // empty result.
    List<T> invertedList = new ArrayList<>();
    for (int index = list.size() - 1 ; index >= 0 ; index--) {
      invertedList.add(list.get(index));
    }
    return invertedList;
  }

}
