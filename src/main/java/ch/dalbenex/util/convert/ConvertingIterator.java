/*
 * Iterator adapter that converts each source element only when next is called; hasNext and remove
 * pass straight to the source.
 */
package ch.dalbenex.util.convert;

import java.util.Iterator;

public class ConvertingIterator<S, T> implements Iterator<T> {

	private final Iterator<S> fSourceIterator;
	private final IConverter<? super S, T> fConverter;

	public ConvertingIterator(Iterator<S> source, IConverter<? super S, T> converter) {

		fSourceIterator = source;
		fConverter = converter;
	}

	public static <S, T> ConvertingIterator<S, T> create(Iterator<S> source, IConverter<? super S, T> converter) {
		return new ConvertingIterator<S, T>(source, converter);
	}

	@Override
	public boolean hasNext() {
		return fSourceIterator.hasNext();
	}

	@Override
	public T next() {
		return fConverter.convert(fSourceIterator.next());
	}

	@Override
	public void remove() {
		// Removes from the source, so it acts on the source element behind the value last returned
		// by next.
		fSourceIterator.remove();
	}
}
