/*
 * Carries a verbatim piece of source as a statement node.
 */
package ch.dalbenex.util.javacode;

/**
 * Creates a block of code from a string.
 *
 */
public class JavaStringCodeBlock extends AbstractJavaStatement {

	private final String fCode;

	public JavaStringCodeBlock(String code) {
		fCode = code;
	}

	/**
	 * Returns the stored text exactly as given, replacing the inherited getCode.
	 */
	@Override
	public String getCode() {
		return getStatementCode();
	}

	@Override
	protected String getStatementCode() {
		return fCode;
	}

	@Override
	public void accept(IAbstractJavaStatementVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Two blocks are equal here only if super agrees and their strings are equal.
	 */
	@Override
	public boolean deepEquals(AbstractJavaCode obj) {
		if (!super.deepEquals(obj)) {
			return false;
		}
		JavaStringCodeBlock other = (JavaStringCodeBlock) obj;
		if (!fCode.equals(other.fCode)) {
			return false;
		}
		return true;
	}

}
