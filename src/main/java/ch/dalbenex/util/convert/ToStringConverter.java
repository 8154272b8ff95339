/*
 * Converts any object to the result of its toString().
 */
package ch.dalbenex.util.convert;

public final class ToStringConverter<S> implements IConverter<S, String> {

	public static final ToStringConverter<Object> INSTANCE = new ToStringConverter<>();

	private ToStringConverter() {
		// empty
	}

	@Override
	public String convert(Object from) {
		// A null argument throws NullPointerException.
		return from.toString();
	}

	/**
	 * Returns a new instance typed for S instead of the shared Object-typed INSTANCE.
	 */
	public static <S> ToStringConverter<S> create() {
		return new ToStringConverter<S>();
	}
}
