/*
 * Models an if statement with an optional else branch and renders it as source text. The condition
 * must be a JavaComparisionExpression, and the else statement may be null. Rendering and
 * deepEquals both treat a null else as meaning there is no else branch.
 */
package ch.dalbenex.util.javacode;

import ch.dalbenex.util.character.StringUtil;

import java.io.PrintWriter;

import javax.annotation.CheckForNull;

public class JavaIfElse extends AbstractJavaStatement {

	private final JavaComparisionExpression fCondition;
	private final AbstractJavaStatement     fTrueStatement;

	@CheckForNull
	private final AbstractJavaStatement     fFalseStatement;

	/**
	 * A null falseStatement produces a plain if without else.
	 */
	public JavaIfElse(JavaComparisionExpression condition, AbstractJavaStatement trueStatement, @CheckForNull AbstractJavaStatement falseStatement) {
		fCondition = condition;
		fTrueStatement = trueStatement;
		fFalseStatement = falseStatement;
	}

	public JavaIfElse(JavaComparisionExpression condition, AbstractJavaStatement trueStatement) {
		this(condition, trueStatement, null);
	}

	/**
	 * Returns the text built here, replacing the inherited getCode.
	 */
	@Override
	public String getCode() {
		return getStatementCode();
	}

	@Override
	protected String getStatementCode() {
		PrintWriter codeWriter = CodeBuilder.createCodeWriter(0);
		codeWriter.print("if (");
		codeWriter.print(fCondition.getCode());
		codeWriter.print(") ");
		// Without an else, the true statement's code is written unchanged.
		if (fFalseStatement == null) {
			codeWriter.print(fTrueStatement.getCode());
		} else {
			// Before " else " is appended, the true statement's code goes through
			// StringUtil.notEndWith with ";".
			codeWriter.print(StringUtil.notEndWith(fTrueStatement.getCode(), ";"));
			codeWriter.print(" else ");
			codeWriter.print(fFalseStatement.getCode());
		}
		return codeWriter.toString();
	}

	public JavaComparisionExpression getCondition() {
		return fCondition;
	}

	public AbstractJavaStatement getTrueStatement() {
		return fTrueStatement;
	}

	@CheckForNull
	public AbstractJavaStatement getFalseStatement() {
		return fFalseStatement;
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
		JavaIfElse other = (JavaIfElse) obj;
		if (!fCondition.deepEquals(other.fCondition)) {
			return false;
		}
		if (!fTrueStatement.deepEquals(other.fTrueStatement)) {
			return false;
		}
		// This uses the two-argument helper rather than a method call on the field, because either
		// else statement may be null.
		if (!deepEquals(fFalseStatement, other.fFalseStatement)) {
			return false;
		}
		return true;
	}

}
