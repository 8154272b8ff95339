/*
 * A named type whose name is the generic text java.util.List<...>, with the element type rendered
 * through a Wildcard.
 */
package ch.dalbenex.util.javacode;

public class JavaListType extends JavaNamedType {

	private final JavaType fInnerType;

	public JavaListType(JavaType innerType, Wildcard wildcard) {
		// The name is fixed at construction. For example, inner type T gives "java.util.List<" +
		// wildcard.apply(T) + ">", and the checkForNull flag is false.
		super("java.util.List<" + wildcard.apply(innerType) + ">");
		fInnerType = innerType;
	}

	public JavaType getInnerType() {
		return fInnerType;
	}
}
