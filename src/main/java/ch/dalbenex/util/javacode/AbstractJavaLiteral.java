package ch.dalbenex.util.javacode;

/**
 * base class for java literals
 */
public abstract class AbstractJavaLiteral extends AbstractJavaExpression {

	/**
	 * Holds only the type; subclasses supply the code and the visitor dispatch.
	 */
	public AbstractJavaLiteral(JavaType type) {
		super(type);
	}

}
