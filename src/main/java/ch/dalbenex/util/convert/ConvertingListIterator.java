/*
 * Bidirectional iterator adapter that converts every element read from a source ListIterator in
 * either direction, while indices come unchanged from the source. Every mutating operation throws
 * UnsupportedOperationException, so the source list cannot be changed through this iterator.
 */
package ch.dalbenex.util.convert;

import java.util.ListIterator;

public class ConvertingListIterator<T, E> implements ListIterator<E> {

	private final ListIterator<T> fSourceIterator;
	private final IConverter<? super T, E> fConverter;

	public ConvertingListIterator(ListIterator<T> source, IConverter<? super T, E> converter) {
		fSourceIterator = source;
		fConverter = converter;
	}

	/**
	 * Factory whose converter must accept exactly T, narrower than the constructor's ? super T.
	 */
	public static <T, E> ConvertingListIterator<T, E> asConvertingIterator(ListIterator<T> source, IConverter<T, E> converter) {
		return new ConvertingListIterator<>(source, converter);
	}

	@Override
	public boolean hasNext() {
		return fSourceIterator.hasNext();
	}

	@Override
	public E next() {
		return fConverter.convert(fSourceIterator.next());
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasPrevious() {
		return fSourceIterator.hasPrevious();
	}

	@Override
	public E previous() {
		// Converts the element the source steps back over, so next followed by previous converts
		// the same element twice.
		return fConverter.convert(fSourceIterator.previous());
	}

	@Override
	public int nextIndex() {
		return fSourceIterator.nextIndex();
	}

	@Override
	public int previousIndex() {
		return fSourceIterator.previousIndex();
	}

	@Override
	public void set(E e) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void add(E e) {
		throw new UnsupportedOperationException();
	}
}
