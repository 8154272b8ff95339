/*
 * Java comparison operators, each holding the source token that getCode returns, from equality
 * tests to ordering tests.
 */
package ch.dalbenex.util.javacode;

public enum Comparision {

	Equal("=="), //$NON-NLS-1$
	NotEqual("!="), //$NON-NLS-1$
	Less("<"), //$NON-NLS-1$
	LessOrEqual("<="), //$NON-NLS-1$
	Greater(">"), //$NON-NLS-1$
	GreaterOrEqual(">="); //$NON-NLS-1$

	private final String fCode;

	private Comparision(final String code) {
		fCode = code;
	}

	public String getCode() {
		return fCode;
	}
}
