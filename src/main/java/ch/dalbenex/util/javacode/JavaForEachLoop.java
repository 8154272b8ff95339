/*
 * Represents an enhanced for loop made of a loop variable, an iterable expression and a body,
 * printed as for (variable : iterable) followed by the body's code. The public constructors take a
 * reference or an uninitialized declaration. create accepts any reference or declaration known
 * only as AbstractJavaCode and rejects anything else.
 */
package ch.dalbenex.util.javacode;

import ch.dalbenex.util.character.StringUtil;

import java.io.PrintWriter;

public class JavaForEachLoop extends AbstractJavaStatement {

	private final AbstractJavaCode fVariable;
	private final AbstractJavaExpression fIterable;
	private final AbstractJavaStatement fLoop;

	public JavaForEachLoop( final JavaVariableRef variable, final AbstractJavaExpression iterable, final AbstractJavaStatement loop ) {
		this( ( AbstractJavaCode ) variable, iterable, loop );
	}

	public JavaForEachLoop( final JavaVariableDeclarationUninitialized variable, final AbstractJavaExpression iterable, final AbstractJavaStatement loop ) {
		this( ( AbstractJavaCode ) variable, iterable, loop );
	}

	/**
	 * Shared by the typed constructors and create, which do the type checks before calling it.
	 */
	private JavaForEachLoop( final AbstractJavaCode variable, final AbstractJavaExpression iterable, final AbstractJavaStatement loop ) {
		fVariable = variable;
		fIterable = iterable;
		fLoop = loop;
	}

	@Override
	public String getCode() {
		return getStatementCode();
	}

	@Override
	protected String getStatementCode() {
		// The writer starts at indent 0; the body's own code supplies any braces and indentation.
		final PrintWriter codeWriter = CodeBuilder.createCodeWriter( 0 );
		codeWriter.print( "for (" );
		// A declaration prints with a statement ending, which does not belong inside the loop
		// header; StringUtil.notEndWith with STATEMENT_ENDING is applied to keep it out.
		codeWriter.print( StringUtil.notEndWith( fVariable.getCode(), STATEMENT_ENDING ) );
		codeWriter.print( " : " );
		codeWriter.print( fIterable.getCode() );
		codeWriter.print( ") " );
		codeWriter.print( fLoop.getCode() );
		return codeWriter.toString();
	}

	public AbstractJavaCode getVariable() {
		return fVariable;
	}

	public AbstractJavaExpression getIterable() {
		return fIterable;
	}

	public AbstractJavaStatement getLoop() {
		return fLoop;
	}

	@Override
	public void accept( final IAbstractJavaStatementVisitor visitor ) {
		visitor.visit( this );
	}

	/**
	 * Used by the rewriter, which has the rewritten variable only as AbstractJavaCode. Any other
	 * code, for example JavaNull, causes IllegalArgumentException.
	 */
	public static JavaForEachLoop create( final AbstractJavaCode variable, final AbstractJavaExpression iterable, final AbstractJavaStatement loop ) {

		if ( variable instanceof JavaVariableRef || variable instanceof JavaVariableDeclaration ) {
			return new JavaForEachLoop( variable, iterable, loop );
		}

		throw new IllegalArgumentException( "code cannot be used as variable part: " + variable );
	}

	/**
	 * Compares the variable, the iterable and the body structurally, in that order.
	 */
	@Override
	public boolean deepEquals( final AbstractJavaCode obj ) {
		if ( !super.deepEquals( obj ) ) return false;
		final JavaForEachLoop other = ( JavaForEachLoop ) obj;

		if ( !fVariable.deepEquals( other.fVariable ) ) return false;

		if ( !fIterable.deepEquals( other.fIterable ) ) return false;

		if ( !fLoop.deepEquals( other.fLoop ) ) return false;

		return true;
	}

}
