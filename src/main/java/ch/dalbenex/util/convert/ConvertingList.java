/*
 * Read-only List view that converts source elements on each get; size and emptiness come from the
 * source. Mutators inherited from AbstractList throw UnsupportedOperationException.
 */
package ch.dalbenex.util.convert;

import java.util.AbstractList;
import java.util.List;

public class ConvertingList<S, T> extends AbstractList<T> {

	private final List<S> fSource;
	private final IConverter<S, ? extends T> fConverter;

	public ConvertingList(List<S> source, IConverter<S, ? extends T> converter) {
		fSource = source;
		fConverter = converter;
	}

	@Override
	public T get(int index) {
		// Not cached: reading the same index twice runs the converter twice.
		return fConverter.convert(fSource.get(index));
	}

	@Override
	public int size() {
		return fSource.size();
	}

	@Override
	public boolean isEmpty() {
		return fSource.isEmpty();
	}

	public static <S, T> ConvertingList<S, T> create(List<S> source, IConverter<S, T> converter) {
		return new ConvertingList<S, T>(source, converter);
	}
}
