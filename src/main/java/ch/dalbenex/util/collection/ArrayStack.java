/*
 * A stack backed by an object array that doubles in size when full; fTopPosition indexes the top
 * element and is -1 when the stack is empty. Iteration runs from top to bottom. On an empty stack,
 * peek and getFirstOrNull return null, while getFirst and pop throw.
 */
package ch.dalbenex.util.collection;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

@SuppressWarnings("unchecked")
public class ArrayStack<T> implements ICollection<T> {

	
	private class ArrayStackIterator implements Iterator<T> {
		
		private int fPosition;
		
		private ArrayStackIterator() {
			// Starts one past the top as it stands at creation, so elements pushed afterwards are
			// not visited.
			fPosition = fTopPosition + 1;
		}

		@Override
		public boolean hasNext() {
			if (fPosition != 0) return true;
			return false;
		}

		@Override
		public T next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			fPosition--;
			return (T) fElements[fPosition];				
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
	private Object [] fElements;
	private int fTopPosition = -1;
	
	public ArrayStack() {		
		this(12);
	}
	
	public ArrayStack(int size) {
		fElements = new Object[size];
	}

	@Override
	public Iterator<T> iterator() {
		return new ArrayStackIterator();
	}

	@Override
	public int size() {
		return fTopPosition + 1;
	}
	
	@Override
	public boolean isEmpty() {
		if (fTopPosition == -1) return true;
		return false;
	}

	@Override
	public T getFirstOrNull() {
		return peek();
	}

	@Override
	public T getFirst() throws NoSuchElementException {
		if (isEmpty()) {
			throw new NoSuchElementException();	
		}
		return peek();
	}

	@CheckForNull
	public T peek() throws NoSuchElementException {		
		if (isEmpty()) return null;
		return (T) fElements[fTopPosition];
	}
	
	public void push(T element) {
		fTopPosition++;
		if (fTopPosition == fElements.length) {
			// Math.max keeps a zero capacity growing: a stack built with size 0 grows to 1 on its
			// first push, then to 2, then 4, and so on.
			enlargeArray(Math.max(1, fElements.length * 2));
		}
		fElements[fTopPosition] = element;	
	}

	/**
	 * Helper method to enlarge the raw array
	 */
	private void enlargeArray(int newCapacity) {
		fElements = Arrays.copyOf(fElements, newCapacity);
	}
	
	public T pop() throws NoSuchElementException {
		if (isEmpty()) {
			throw new NoSuchElementException();
		}
		Object result = fElements[fTopPosition];
		// Clearing the slot drops the stack's reference to the popped element.
		fElements[fTopPosition] = null;
		fTopPosition--;
		return (T) result;
	}
	
}
