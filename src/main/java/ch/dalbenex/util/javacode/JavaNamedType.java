/*
 * A type known only by its name string, which is also its Java name. It can be built from a Class,
 * which also derives the checkForNull flag.
 */
package ch.dalbenex.util.javacode;

public class JavaNamedType extends JavaType {

	private final String fName;

	public JavaNamedType(String name) {
		this(name, false);
	}

	/**
	 * The canonical name is used, so String.class gives "java.lang.String" with checkForNull true,
	 * and int.class gives "int" with false.
	 */
	public JavaNamedType(Class<?> clazz) {
		this(clazz.getCanonicalName(), !clazz.isPrimitive());
	}

	public JavaNamedType(String name, boolean checkForNull) {
		super(checkForNull);
		fName = name;
	}

	public String getName() {
		return fName;
	}

	@Override
	public String getJavaName() {
		return getName();
	}

}
