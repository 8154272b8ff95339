/*
 * Base for statement nodes. Subclasses supply the statement text without a terminator, and getCode
 * appends a semicolon and the platform line separator. accept routes the generic code visitor to
 * the statement visitor.
 */
package ch.dalbenex.util.javacode;

import ch.dalbenex.util.character.StringUtil;

public abstract class AbstractJavaStatement extends AbstractJavaCode {

	/**
	 * For example, the statement code x = 1 becomes x = 1; followed by the line separator.
	 */
	public static final String STATEMENT_ENDING = ";" + StringUtil.PLATFORM_LINESEPARATOR; //$NON-NLS-1$

	/**
	 * Wraps this single statement in a statement list.
	 */
	public JavaStatements toStatements() {
		return new JavaStatements(this);
	}

	@Override
	public String getCode() {
		return getStatementCode() + STATEMENT_ENDING;
	}

	/**
	 * This method is final, so every statement reaches a generic code visitor as a statement.
	 */
	@Override
	public final void accept(AbstractJavaCode.IAbstractJavaCodeVisitor visitor) {
		visitor.visit(this);
	}

	protected abstract String getStatementCode();

	public abstract void accept(IAbstractJavaStatementVisitor visitor);

	public interface IAbstractJavaStatementVisitor {
		void visit(JavaExpressionStatement javaExpressionStatement);

		void visit(JavaReturnStatement javaReturnStatement);

		void visit(JavaVariableDeclaration javaVariableDeclaration);

		void visit(JavaStringCodeBlock javaStringCodeBlock);

		void visit(JavaCodeBlock javaCodeBlock);

		void visit(JavaForLoop javaForLoop);

		void visit(JavaForEachLoop javaForEachLoop);

		void visit(JavaVariableAssignment javaVariableAssignment);

		void visit(JavaIfElse javaIfElse);

		void visit(JavaTryCatchFinally javaTryCatchFinally);

	}
}
