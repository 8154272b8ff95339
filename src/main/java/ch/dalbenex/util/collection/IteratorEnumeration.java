package ch.dalbenex.util.collection;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Helper to convert a {@link Iterator} to an {@link Enumeration}
 *
 * @param <E> Element type
 */
public class IteratorEnumeration<E> implements Enumeration<E> {

	private final Iterator<E> fIterator;

	public IteratorEnumeration(Iterator<E> iterator) {
		super();
		fIterator = iterator;
	}

	@Override
	public boolean hasMoreElements() {
		return fIterator.hasNext();
	}

	@Override
	public E nextElement() {
		// Throws whatever the iterator throws once it is exhausted, usually
		// NoSuchElementException.
		return fIterator.next();
	}

	public static <E> Enumeration<E> create(Iterator<E> iterator) {
		return new IteratorEnumeration<E>(iterator);
	}

	/**
	 * Takes a new iterator, and the enumeration can be walked only once.
	 */
	public static <E> Enumeration<E> create(Iterable<E> iterable) {
		return create(iterable.iterator());
	}

}
