/*
 * Models a Java for loop as a tree node and renders it as source text. The code is built from an
 * init part, a comparison, an iteration expression and a body, in that order. The init part may
 * only be a variable assignment or a declaration: the two public constructors enforce this at
 * compile time, and create checks it at run time. deepEquals compares all four parts in the same
 * order.
 */
package ch.dalbenex.util.javacode;

import ch.dalbenex.util.character.StringUtil;

import java.io.PrintWriter;

public class JavaForLoop extends AbstractJavaStatement {

	/**
	 * Typed as AbstractJavaCode so that both allowed init kinds fit in one field.
	 */
	private final AbstractJavaCode fInit;

	private final AbstractJavaExpression fCompare;

	private final AbstractJavaExpression fIterate;

	private final AbstractJavaStatement fLoop;


	public JavaForLoop(JavaVariableAssignment init, AbstractJavaExpression compare, AbstractJavaExpression iterate, AbstractJavaStatement loop) {
		this((AbstractJavaCode) init, compare, iterate, loop);
	}

	public JavaForLoop(JavaVariableDeclaration init, AbstractJavaExpression compare, AbstractJavaExpression iterate, AbstractJavaStatement loop) {
		this((AbstractJavaCode) init, compare, iterate, loop);
	}

	/**
	 * Shared by both public constructors and by create, which checks the init kind before calling
	 * it.
	 */
	private JavaForLoop(AbstractJavaCode init, AbstractJavaExpression compare, AbstractJavaExpression iterate, AbstractJavaStatement loop) {
		fInit = init;
		fCompare = compare;
		fIterate = iterate;
		fLoop = loop;
	}

	/**
	 * Returns the loop text as built here, replacing the inherited getCode.
	 */
	@Override
	public String getCode() {
		return getStatementCode();
	}

	@Override
	protected String getStatementCode() {
		// A writer created with indent 0; indentation of the whole loop is left to the enclosing
		// code.
		PrintWriter codeWriter = CodeBuilder.createCodeWriter(0);
		codeWriter.print("for (");
		// The init code goes through StringUtil.notEndWith with STATEMENT_ENDING before the first
		// separator. For example, with init "int i = 0", compare "i < n" and iterate "i++", the
		// header becomes "for (int i = 0; i < n; i++) ".
		codeWriter.print(StringUtil.notEndWith(fInit.getCode(), STATEMENT_ENDING));
		codeWriter.print("; ");
		codeWriter.print(fCompare.getCode());
		codeWriter.print("; ");
		codeWriter.print(fIterate.getCode());
		codeWriter.print(") ");
		codeWriter.print(fLoop.getCode());
		return codeWriter.toString();
	}

	public AbstractJavaCode getInit() {
		return fInit;
	}

	public AbstractJavaExpression getCompare() {
		return fCompare;
	}

	public AbstractJavaExpression getIterate() {
		return fIterate;
	}

	public AbstractJavaStatement getLoop() {
		return fLoop;
	}

	@Override
	public void accept(IAbstractJavaStatementVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * A null init fails both instanceof tests, so it is rejected with the exception as well.
	 */
	public static JavaForLoop create(AbstractJavaCode init, AbstractJavaExpression compare, AbstractJavaExpression iterate, AbstractJavaStatement loop) {
		if (!(init instanceof JavaVariableAssignment || init instanceof JavaVariableDeclaration)) {
			throw new IllegalArgumentException("code cannot be used as variable part: " + init);
		}
		return new JavaForLoop(init, compare, iterate, loop);
	}

	@Override
	public boolean deepEquals(AbstractJavaCode obj) {
		if (!super.deepEquals(obj)) {
			return false;
		}
		// This cast is reached only after super.deepEquals returned true.
		JavaForLoop other = (JavaForLoop) obj;
		if (!fInit.deepEquals(other.fInit)) {
			return false;
		}
		if (!fCompare.deepEquals(other.fCompare)) {
			return false;
		}
		if (!fIterate.deepEquals(other.fIterate)) {
			return false;
		}
		if (!fLoop.deepEquals(other.fLoop)) {
			return false;
		}
		return true;
	}

}
