/*
 * Lazy Iterable view that yields the source elements after passing each through a converter.
 */
package ch.dalbenex.util.convert;

import java.util.Iterator;

public class ConvertingIterable<T, E> implements Iterable<E> {

	private final Iterable<T> fElements;
	private final IConverter<? super T, E> fConverter;

	public ConvertingIterable(Iterable<T> elements, IConverter<? super T, E> converter) {
		fElements = elements;
		fConverter = converter;
	}

	@Override
	public Iterator<E> iterator() {
		// Each call wraps a fresh source iterator, so the view can be walked again whenever the
		// source allows it.
		return new ConvertingIterator<T, E>(fElements.iterator(), fConverter);
	}

	public static <T, E> ConvertingIterable<T, E> create(Iterable<T> elements, IConverter<? super T, E> converter) {
		return new ConvertingIterable<T, E>(elements, converter);
	}
}
