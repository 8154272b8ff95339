/*
 * An assignment of an expression to an existing variable. JavaForLoop also accepts it as an init
 * part.
 */
package ch.dalbenex.util.javacode;

public class JavaVariableAssignment extends AbstractJavaStatement {

	private final IJavaVariable fVariable;

	private final AbstractJavaExpression fAssignmentExpression;

	public JavaVariableAssignment(IJavaVariable variable, AbstractJavaExpression assignmentExpression) {
		fVariable = variable;
		fAssignmentExpression = assignmentExpression;
	}

	@Override
	protected String getStatementCode() {
		// For example, variable "i" and expression "0" give "i = 0"; the statement ending comes
		// from the inherited getCode.
		return fVariable.getName() + " = " + fAssignmentExpression.getCode();
	}

	public IJavaVariable getVariable() {
		return fVariable;
	}

	public AbstractJavaExpression getAssignmentExpression() {
		return fAssignmentExpression;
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
		JavaVariableAssignment other = (JavaVariableAssignment) obj;
		// The variable is compared with equals, and the expression with deepEquals.
		if (!fVariable.equals(other.fVariable)) {
			return false;
		}
		if (!fAssignmentExpression.deepEquals(other.fAssignmentExpression)) {
			return false;
		}
		return true;
	}

}
