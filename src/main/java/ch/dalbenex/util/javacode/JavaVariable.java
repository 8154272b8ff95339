/*
 * A plain variable made of a type and a name, which renders its own declaration text.
 */
package ch.dalbenex.util.javacode;

public class JavaVariable implements IJavaVariable {

	private final JavaType fType;

	private final String fName;

	public JavaVariable(JavaType type, String name) {
		fType = type;
		fName = name;
	}

	@Override
	public JavaType getType() {
		return fType;
	}

	@Override
	public String getName() {
		return fName;
	}

	@Override
	public String getDeclarationCode() {
		// For example, type "int" and name "i" give "int i", with no modifiers and no ending.
		return getType().getJavaName() + " " + getName();
	}

}
