/*
 * Represents a boolean comparison of two expressions. It prints the left operand, the comparison
 * text and the right operand, parenthesising each operand that is a binary or comparison
 * expression. For example, a + b compared with c using < prints as (a + b) < c.
 */
package ch.dalbenex.util.javacode;

public class JavaComparisionExpression extends AbstractJavaExpression {

	/** one type for all comparisons, as types are compared by identity */
	private static final JavaType BOOLEAN = new JavaNamedType( boolean.class );

	private final AbstractJavaExpression fExpression1;
	private final Comparision fComparision;
	private final AbstractJavaExpression fExpression2;

	public JavaComparisionExpression( final AbstractJavaExpression expression1, final Comparision comparision, final AbstractJavaExpression expression2 ) {
		super( BOOLEAN );
		fExpression1 = expression1;
		fComparision = comparision;
		fExpression2 = expression2;
	}

	public AbstractJavaExpression getExpression1() {
		return fExpression1;
	}
	
	public Comparision getComparision() {
		return fComparision;
	}
	
	public AbstractJavaExpression getExpression2() {
		return fExpression2;
	}
	
	@Override
	public String getCode() {
		return JavaBinaryOperatorExpression.getOperandCode( fExpression1 ) + " " + fComparision.getCode() + " " + JavaBinaryOperatorExpression.getOperandCode( fExpression2 );
	}

	@Override
	public void accept( final IAbstractJavaExpressionVisitor visitor ) {
		visitor.visit( this );
	}
	
	/**
	 * Combines the comparison and both operands with the multiplier 31, treating null fields as 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ( ( fComparision == null ) ? 0 : fComparision.hashCode() );
		result = prime * result + ( ( fExpression1 == null ) ? 0 : fExpression1.hashCode() );
		result = prime * result + ( ( fExpression2 == null ) ? 0 : fExpression2.hashCode() );
		return result;
	}
	

	/**
	 * Comparison kinds are compared by identity, and the operands structurally.
	 */
	@Override
	public boolean deepEquals( final AbstractJavaCode obj ) {
		if ( !super.deepEquals( obj ) ) return false;
		final JavaComparisionExpression other = ( JavaComparisionExpression ) obj;
		if ( fComparision != other.fComparision ) return false;
		
		if ( !fExpression1.deepEquals( other.fExpression1 ) ) return false;

		if ( !fExpression2.deepEquals( other.fExpression2 ) ) return false;

		return true;
	}
	
}
