/*
 * Binary Java operators, each holding the source token that getOperator returns, covering
 * arithmetic and the short-circuit boolean forms.
 */
package ch.dalbenex.util.javacode;

public enum BinaryOperator {

	Plus("+"), //$NON-NLS-1$
	Minus("-"), //$NON-NLS-1$
	Multiply("*"), //$NON-NLS-1$
	Divide("/"), //$NON-NLS-1$
	Modulo("%"), //$NON-NLS-1$
	And("&&"), //$NON-NLS-1$
	Or("||"); //$NON-NLS-1$

	private final String fOperator;

	private BinaryOperator(final String operator) {
		fOperator = operator;
	}

	public String getOperator() {
		return fOperator;
	}
}
