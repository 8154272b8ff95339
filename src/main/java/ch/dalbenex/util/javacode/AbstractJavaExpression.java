/*
 * Base for expression nodes. It holds the JavaType of the value, routes the generic code visitor
 * to the expression visitor, and adds the type to deep equality.
 */
package ch.dalbenex.util.javacode;

/**
 * Abstract base class for all java expressions
 */
public abstract class AbstractJavaExpression extends AbstractJavaCode {

	private final JavaType fType;

	public AbstractJavaExpression(JavaType type) {
		fType = type;
	}

	public JavaType getType() {
		return fType;
	}

	/**
	 * Wraps this expression in a statement node so it can be emitted with a statement terminator.
	 */
	public JavaExpressionStatement toStatement() {
		return new JavaExpressionStatement(this);
	}

	/**
	 * This method is final, so every expression reaches a generic code visitor as an expression.
	 */
	@Override
	public final void accept(AbstractJavaCode.IAbstractJavaCodeVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Subclasses call the visitor overload for their own concrete type.
	 */
	public abstract void accept(IAbstractJavaExpressionVisitor visitor);

	@Override
	public boolean deepEquals(AbstractJavaCode obj) {
		if (!super.deepEquals(obj))
			return false;
		AbstractJavaExpression other = (AbstractJavaExpression) obj;
		if (!fType.equals(other.fType))
			return false;
		return true;
	}

	public interface IAbstractJavaExpressionVisitor {
		void visit(JavaStringCodeExpression javaStringCodeExpression);

		void visit(JavaBinaryOperatorExpression javaBinaryOperatorExpression);

		void visit(JavaFunctionCall javaFunctionCall);

		void visit(JavaVariableRef javaVariableRef);

		void visit(JavaNull javaNull);

		void visit(JavaTypeRef javaTypeRef);

		void visit(JavaStaticFunctionCall javaStaticFunctionCall);

		void visit(JavaComparisionExpression javaComparisionExpression);
	}
}
