/*
 * A declaration whose assigned expression is always null, such as a catch parameter.
 */
package ch.dalbenex.util.javacode;

public class JavaVariableDeclarationUninitialized extends JavaVariableDeclaration {

	public JavaVariableDeclarationUninitialized(AssignmentModifiers modifiers, IJavaVariable variable) {
		super(modifiers, variable, null);
	}
}
