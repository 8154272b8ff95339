/*
 * Represents a call to a static method, where the receiver is a class type instead of an instance
 * expression.
 */
package ch.dalbenex.util.javacode;

import java.util.List;

public class JavaStaticFunctionCall extends AbstractJavaFunctionCall {

	private final JavaType fClassType;

	public JavaStaticFunctionCall(JavaType returnType, JavaType classType, String name, List<? extends AbstractJavaExpression> params) {
		super(returnType, name, params);
		fClassType = classType;
	}

	public JavaType getClassType() {
		return fClassType;
	}

	/**
	 * The receiver is the class type's Java name, so the call is qualified by the class.
	 */
	@Override
	protected String getInstanceReference() {
		return fClassType.getJavaName();
	}

	@Override
	public void accept(IAbstractJavaExpressionVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * The class types are compared with equals, not by deep comparison.
	 */
	@Override
	public boolean deepEquals(AbstractJavaCode obj) {
		if (!super.deepEquals(obj)) {
			return false;
		}
		JavaStaticFunctionCall other = (JavaStaticFunctionCall) obj;
		return fClassType.equals(other.fClassType);
	}
}
