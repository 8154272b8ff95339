/*
 * Identity converter that returns its input unchanged.
 */
package ch.dalbenex.util.convert;

public class DummyConverter<T> implements IConverter<T, T> {

	private static final DummyConverter<?> INSTANCE = new DummyConverter<>();

	@Override
	public T convert(T from) {
		return from;
	}

	@SuppressWarnings("unchecked")
	public static <T> IConverter<T, T> instance() {
		// The unchecked cast lets one shared instance serve every T, since convert only returns
		// its argument.
		return (IConverter<T, T>) INSTANCE;
	}
}
