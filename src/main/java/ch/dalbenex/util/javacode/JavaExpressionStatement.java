/*
 * Turns an expression into a statement whose statement code is the expression's code.
 */
package ch.dalbenex.util.javacode;

public class JavaExpressionStatement extends AbstractJavaStatement {

	/**
	 * Public and non-final, so the expression can be replaced after construction.
	 */
	public AbstractJavaExpression fExpression;

	public JavaExpressionStatement( final AbstractJavaExpression expression ) {
		fExpression = expression;
	}

	public AbstractJavaExpression getExpression() {
		return fExpression;
	}

	@Override
	protected String getStatementCode() {
		return fExpression.getCode();
	}

	@Override
	public void accept( final IAbstractJavaStatementVisitor visitor ) {
		visitor.visit( this );
	}

	@Override
	public boolean deepEquals( final AbstractJavaCode obj ) {
		if ( !super.deepEquals( obj ) ) return false;
		final JavaExpressionStatement other = ( JavaExpressionStatement ) obj;
	
		if ( !fExpression.deepEquals( other.fExpression ) ) return false;

		return true;
	}
	
}
