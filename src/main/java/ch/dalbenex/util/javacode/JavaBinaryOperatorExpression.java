/*
 * Represents an operator applied to an ordered list of operands. It prints the operands joined by
 * the operator text, with a space on each side, and parenthesises any operand that is itself a
 * binary or comparison expression. Operands can be appended after construction, so the minimum of
 * two is checked only when code is produced.
 */
package ch.dalbenex.util.javacode;

import ch.dalbenex.util.character.StringUtil;
import ch.dalbenex.util.collection.CollectionUtil;
import ch.dalbenex.util.convert.IConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JavaBinaryOperatorExpression extends AbstractJavaExpression {

	private final List< AbstractJavaExpression > fExpressions = new ArrayList< AbstractJavaExpression >();
	private final BinaryOperator fOperator;
	
	/**
	 * The varargs array is wrapped by Arrays.asList and then copied into this expression's own
	 * list.
	 */
	public JavaBinaryOperatorExpression( final BinaryOperator operator, final AbstractJavaExpression... expressions ) {
		this( operator, Arrays.asList( expressions ) );
	}
	
	public JavaBinaryOperatorExpression( final BinaryOperator operator, final List< ? extends AbstractJavaExpression > expressions ) {
		super( CodeBuilder.UNKNOWN );
		fExpressions.addAll( expressions );
		fOperator = operator;
	}

	/**
	 * The placeholder type given to super is not what this returns: the type is taken from the
	 * first operand, and an empty list makes get(0) throw IndexOutOfBoundsException.
	 */
	@Override
	public JavaType getType() {
		return fExpressions.get( 0 ).getType();
	}
	
	public void append( final AbstractJavaExpression expression ) {	
		fExpressions.add( expression );
	}

	/**
	 * Example: with an operator whose text is +, the operands a, b * c and d print as a + (b * c)
	 * + d.
	 */
	@Override
	public String getCode() {
		if ( fExpressions.size() < 2 ) {
			throw new IllegalStateException( "at least 2 expressions needed, but found "+ fExpressions.size() );
		}

		return StringUtil.join( CollectionUtil.convert( fExpressions, new IConverter< AbstractJavaExpression, String >() {

			@Override
			public String convert( final AbstractJavaExpression from ) {
				return getOperandCode( from );
			}

		} ), " " + fOperator.getOperator() + " " );
	}

	/** an operand that is itself a binary or comparison expression is put in parentheses */
	static String getOperandCode( final AbstractJavaExpression operand ) {
		final boolean compound = operand instanceof JavaBinaryOperatorExpression || operand instanceof JavaComparisionExpression;
		return compound ? "(" + operand.getCode() + ")" : operand.getCode();
	}

	public BinaryOperator getOperator() {
		return fOperator;
	}

	/**
	 * Returns the live list, so changes made through it affect getCode and deepEquals.
	 */
	public List< AbstractJavaExpression > getExpressions() {
		return fExpressions;
	}

	@Override
	public void accept( final IAbstractJavaExpressionVisitor visitor ) {
		visitor.visit( this );
	}
	
	@Override
	public boolean deepEquals( final AbstractJavaCode obj ) {
		if ( !super.deepEquals( obj ) ) return false;
		final JavaBinaryOperatorExpression other = ( JavaBinaryOperatorExpression ) obj;
		
		if ( !deepEquals( fExpressions, other.fExpressions ) ) return false;

		// Operators are compared by identity.
		if ( fOperator != other.fOperator ) return false;

		return true;
	}
	
}
