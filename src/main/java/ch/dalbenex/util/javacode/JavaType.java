/*
 * Base of all type descriptions. It stores whether values of the type may be null and leaves the
 * source name to subclasses.
 */
package ch.dalbenex.util.javacode;

public abstract class JavaType {

	/**
	 * Defaults to false when the no-argument constructor is used.
	 */
	private final boolean fIsCheckForNull;

	public JavaType() {
		this(false);
	}

	public JavaType(boolean isCheckForNull) {
		fIsCheckForNull = isCheckForNull;
	}

	public abstract String getJavaName();

	public boolean isCheckForNull() {
		return fIsCheckForNull;
	}
}
