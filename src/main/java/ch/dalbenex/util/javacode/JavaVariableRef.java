/*
 * An expression that refers to a variable by name, and whose type is the variable's own type.
 */
package ch.dalbenex.util.javacode;

public class JavaVariableRef extends AbstractJavaExpression {

	private final IJavaVariable fVariable;

	public JavaVariableRef(JavaType type, String variableName) {
		// Builds a new JavaVariable from the given type and name.
		this(new JavaVariable(type, variableName));
	}

	public JavaVariableRef(IJavaVariable variable) {
		super(variable.getType());
		fVariable = variable;
	}

	public IJavaVariable getVariable() {
		return fVariable;
	}

	@Override
	public String getCode() {
		// Only the name is rendered; the type is not part of the reference text.
		return fVariable.getName();
	}

	@Override
	public void accept(IAbstractJavaExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean deepEquals(AbstractJavaCode obj) {
		if (!super.deepEquals(obj)) {
			return false;
		}
		JavaVariableRef other = (JavaVariableRef) obj;
		// Variables are compared with equals rather than by name.
		if (!fVariable.equals(other.fVariable)) {
			return false;
		}
		return true;
	}
}
