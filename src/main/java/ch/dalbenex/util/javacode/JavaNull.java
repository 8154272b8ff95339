/*
 * The null literal, kept as one shared instance.
 */
package ch.dalbenex.util.javacode;

public class JavaNull extends AbstractJavaLiteral {

	public static JavaNull INSTANCE = new JavaNull();

	private JavaNull() {
		// The type is void.class, which is primitive, so its name is "void" and checkForNull is
		// false.
		super(new JavaNamedType(void.class));
	}

	@Override
	public String getCode() {
		return "null";
	}

	@Override
	public void accept(IAbstractJavaExpressionVisitor visitor) {
		visitor.visit(this);
	}

}
