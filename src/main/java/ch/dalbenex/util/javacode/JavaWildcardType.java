/*
 * A type rendered by applying a Wildcard to a named type.
 */
package ch.dalbenex.util.javacode;

public class JavaWildcardType extends JavaType {

	private final JavaNamedType fType;

	private final Wildcard fWildcard;

	public JavaWildcardType(Class<?> clazz, Wildcard wildcard) {
		// The wrapped type comes from the class constructor, so non-primitive classes carry
		// checkForNull true.
		this(new JavaNamedType(clazz), wildcard);
	}

	/**
	 * The wrapper's own checkForNull flag stays false, whatever the wrapped type says.
	 */
	public JavaWildcardType(JavaNamedType type, Wildcard wildcard) {
		fType = type;
		fWildcard = wildcard;
	}

	@Override
	public String getJavaName() {
		return fWildcard.apply(fType);
	}

}
