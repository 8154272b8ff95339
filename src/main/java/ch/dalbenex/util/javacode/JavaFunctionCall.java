/*
 * Represents a method call on an instance, where the receiver is itself an expression. The class
 * passes the return type, name and parameters to AbstractJavaFunctionCall and supplies the
 * receiver text through getInstanceReference.
 */
package ch.dalbenex.util.javacode;

import java.util.Arrays;
import java.util.List;

public class JavaFunctionCall extends AbstractJavaFunctionCall {

	private final AbstractJavaExpression fInstanceExpression;

	/**
	 * The varargs form wraps the parameters with Arrays.asList and delegates to the list
	 * constructor.
	 */
	public JavaFunctionCall(JavaType type, AbstractJavaExpression instanceExpression, String name, AbstractJavaExpression... params) {
		this(type, instanceExpression, name, Arrays.asList(params));
	}

	public JavaFunctionCall(JavaType type, AbstractJavaExpression instanceExpression, String name, List<? extends AbstractJavaExpression> params) {
		super(type, name, params);
		fInstanceExpression = instanceExpression;
	}

	public AbstractJavaExpression getInstanceExpression() {
		return fInstanceExpression;
	}

	/**
	 * The receiver is rendered from the instance expression's own code each time it is asked for.
	 */
	@Override
	protected String getInstanceReference() {
		return getInstanceExpression().getCode() ;
	}

	@Override
	public void accept(IAbstractJavaExpressionVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * The name, type and parameter comparison is left to super; this adds a deep comparison of the
	 * receiver expression.
	 */
	@Override
	public boolean deepEquals(AbstractJavaCode obj) {
		if (!super.deepEquals(obj)) {
			return false;
		}
		JavaFunctionCall other = (JavaFunctionCall) obj;
		return fInstanceExpression.deepEquals(other.fInstanceExpression);
	}
}
