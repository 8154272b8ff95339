/*
 * Carries verbatim source text as an expression with a declared type.
 */
package ch.dalbenex.util.javacode;

/**
 * Creates an expression from a string.
 *
 */
public class JavaStringCodeExpression extends AbstractJavaExpression  {

	private final String fCode;

	/**
	 * The type is kept for the base expression; the text is not checked against it.
	 */
	public JavaStringCodeExpression(JavaType type, String code) {
		super(type);
		fCode = code;
	}

	@Override
	public String getCode() {
		return fCode;
	}

	@Override
	public void accept(IAbstractJavaExpressionVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Beyond super, two such expressions match only if their strings are equal.
	 */
	@Override
	public boolean deepEquals(AbstractJavaCode obj) {
		if (!super.deepEquals(obj)) {
			return false;
		}
		JavaStringCodeExpression other = (JavaStringCodeExpression) obj;
		if (!fCode.equals(other.fCode)) {
			return false;
		}
		return true;
	}

}
