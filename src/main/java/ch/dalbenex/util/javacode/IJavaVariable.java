/*
 * Describes a generated variable by its type, name and declaration text.
 */
package ch.dalbenex.util.javacode;

public interface IJavaVariable {

	JavaType getType();
	String getName();
	String getDeclarationCode();

}
