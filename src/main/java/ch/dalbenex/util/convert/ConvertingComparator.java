/*
 * Orders values of one type by converting each one with a converter and comparing the results with
 * a comparator for the target type.
 */
package ch.dalbenex.util.convert;

import java.util.Comparator;

public class ConvertingComparator<S, T> implements Comparator<T> {

	private final Comparator<S> fComparator;
	private final IConverter<T, S> fConverter;

	public ConvertingComparator(Comparator<S> comparator, IConverter<T, S> converter) {
		fComparator = comparator;
		fConverter = converter;
	}

	@Override
	public int compare(T o1, T o2) {
		// Both arguments are converted on every call and nothing is cached, so a sort may convert
		// one item many times.
		return fComparator.compare(fConverter.convert(o1), fConverter.convert(o2));
	}

	public static <S, T> ConvertingComparator<S,T> create (Comparator<S> comparator, IConverter<T, S> converter) {
		return new ConvertingComparator<S,T>(comparator, converter);
	}
}
