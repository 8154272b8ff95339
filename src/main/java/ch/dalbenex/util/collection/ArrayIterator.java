/*
 * Iterates an array from index 0 upward, reading the array it was given rather than a copy, so
 * later writes to that array are seen. Removal is unsupported.
 */
package ch.dalbenex.util.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayIterator<E> implements Iterator<E> {
	
	private final E [] fElements;

	private int fIndex = 0;

	public ArrayIterator(E [] elements) {
		fElements = elements;
	}

	@Override
	public boolean hasNext() {
		if (fIndex < fElements.length) return true;
		return false;
	}

	@Override
	public E next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return fElements[fIndex++];
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
 
}
