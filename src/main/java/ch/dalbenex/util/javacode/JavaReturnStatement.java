/*
 * A return statement wrapping one expression. Only the statement body is built here, and getCode
 * comes from AbstractJavaStatement.
 */
package ch.dalbenex.util.javacode;

public class JavaReturnStatement extends AbstractJavaStatement {

	private final AbstractJavaExpression fExpression;

	public JavaReturnStatement(AbstractJavaExpression expression) {
		fExpression = expression;
	}

	public AbstractJavaExpression getExpression() {
		return fExpression;
	}

	@Override
	protected String getStatementCode() {
		// For example, expression code "x" gives "return x"; any statement ending is left to the
		// inherited getCode.
		return "return " + fExpression.getCode();
	}

	@Override
	public void accept(IAbstractJavaStatementVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean deepEquals(AbstractJavaCode obj) {
		if (!super.deepEquals(obj)) {
			return false;
		}
		// This cast is reached only after super.deepEquals returned true.
		JavaReturnStatement other = (JavaReturnStatement) obj;
		if (!fExpression.deepEquals(other.fExpression)) {
			return false;
		}
		return true;
	}

}
