/*
 * A class literal expression such as java.lang.String.class.
 */
package ch.dalbenex.util.javacode;

public class JavaTypeRef extends AbstractJavaExpression {

	public JavaTypeRef(JavaType type) {
		super(type);
	}

	@Override
	public String getCode() {
		// The type's Java name followed by ".class". For example, "java.lang.String" gives
		// "java.lang.String.class".
		return getType().getJavaName() + ".class";
	}

	@Override
	public void accept(IAbstractJavaExpressionVisitor visitor) {
		visitor.visit(this);
	}

}
