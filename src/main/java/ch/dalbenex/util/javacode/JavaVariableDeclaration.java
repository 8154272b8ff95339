/*
 * Declares a variable with modifiers and an optional initial value. JavaForLoop accepts it as an
 * init part, and JavaTryCatchFinally uses its uninitialized subclass for catch parameters.
 */
package ch.dalbenex.util.javacode;

import javax.annotation.CheckForNull;

public class JavaVariableDeclaration extends AbstractJavaStatement {

	private final AssignmentModifiers       fModifiers;

	private final IJavaVariable               fVariable;

	@CheckForNull
	private final AbstractJavaExpression    fAssignedExpression;

	public JavaVariableDeclaration(AssignmentModifiers modifiers, IJavaVariable variable, @CheckForNull AbstractJavaExpression assignedExpression) {
		fModifiers = modifiers;
		fVariable = variable;
		fAssignedExpression = assignedExpression;
	}

	public AssignmentModifiers getModifiers() {
		return fModifiers;
	}

	public IJavaVariable getVariable() {
		return fVariable;
	}

	@CheckForNull
	public AbstractJavaExpression getAssignedExpression() {
		return fAssignedExpression;
	}

	@Override
	protected String getStatementCode() {
		final AbstractJavaExpression assignedExpression = getAssignedExpression();
		// A null expression leaves out the whole " = ..." part.
		final String assignment = assignedExpression == null ? "" : " = " + assignedExpression.getCode();
		// Modifiers wrap the declaration text before the assignment is appended. For example, "int
		// i" with expression "0" gives decorate("int i") + " = 0".
		return fModifiers.decorate(getVariable().getDeclarationCode()) + assignment;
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
		JavaVariableDeclaration other = (JavaVariableDeclaration) obj;
		if (!fModifiers.equals(other.fModifiers)) {
			return false;
		}
		if (!fVariable.equals(other.fVariable)) {
			return false;
		}
		// Uses the null-tolerant helper because either assigned expression may be null.
		if (!deepEquals(fAssignedExpression, other.fAssignedExpression)) {
			return false;
		}
		return true;
	}

}
