/*
 * Wraps a statement sequence in braces: it prints an opening brace line, then the statements at
 * indent 2, then a closing brace line.
 */
package ch.dalbenex.util.javacode;

public class JavaCodeBlock extends AbstractJavaStatement {

	/**
	 * Shared empty block; both append overloads throw IllegalStateException so the instance is not
	 * extended through them.
	 */
	public final static JavaCodeBlock EMPTY = new JavaCodeBlock() {

		@Override
		public void append( final AbstractJavaStatement statement ) {
			throw new IllegalStateException( "readonly" );
		}

		@Override
		public void append( final JavaStatements statements ) {
			throw new IllegalStateException( "readonly" );
		}
		
	};
	
	private final JavaStatements fStatements;

	public JavaCodeBlock( final AbstractJavaStatement... statements ) {
		this( new JavaStatements( statements ) );
	}
	
	public JavaCodeBlock( final JavaStatements statements ) {
		fStatements = statements;
	}

	public void append( final AbstractJavaStatement statement ) {
		fStatements.append( statement );
	}

	public void append( final JavaStatements statements ) {
		fStatements.append( statements );
	}

	public JavaStatements getStatements() {
		return fStatements;
	}

	/**
	 * Returns the braced text directly.
	 */
	@Override
	public String getCode() {
		return getStatementCode();
	}

	@Override
	protected String getStatementCode() {
		final CodeBuilder.CodeWriter codeWriter = CodeBuilder.createCodeWriter( 0 );
		codeWriter.println( "{" );
		// The indent is raised only for the statement text and reset before the closing brace, so
		// both braces sit at the block's own indent.
		codeWriter.setIndent( 2 );
		codeWriter.print( fStatements.getCode() );
		codeWriter.setIndent( 0 );
		codeWriter.println( "}" );
		return codeWriter.toString();
	}

	@Override
	public void accept( final IAbstractJavaStatementVisitor visitor ) {
		visitor.visit( this );
	}

	@Override
	public boolean deepEquals( final AbstractJavaCode obj ) {
		if ( !super.deepEquals( obj ) ) return false;
		final JavaCodeBlock other = ( JavaCodeBlock ) obj;
		
		if ( !fStatements.deepEquals( other.fStatements ) ) return false;

		return true;
	}
	
}
