/*
 * Modifier keywords that prefix a declaration's text, including one that adds nothing.
 */
package ch.dalbenex.util.javacode;

import ch.dalbenex.util.character.StringUtil;

public enum AssignmentModifiers {

	None(""), //$NON-NLS-1$
	Final("final"); //$NON-NLS-1$

	private final String fPrefix;

	private AssignmentModifiers(final String prefix) {
		// Final gives the prefix "final ", so decorate("int x") yields final int x. None keeps an
		// empty prefix, so text passes through unchanged.
		fPrefix = prefix.isEmpty() ? "" : StringUtil.endWith(prefix, " "); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String decorate(final String text) {
		return fPrefix + text;
	}
}
