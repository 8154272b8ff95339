/*
 * Base for call expressions. It stores the return type, the function name, and the argument
 * expressions, and renders them as instance reference, dot, name, and parenthesised arguments.
 * Subclasses decide only what comes before the dot.
 */
package ch.dalbenex.util.javacode;

import ch.dalbenex.util.character.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for java function calls
 */
public abstract class AbstractJavaFunctionCall extends AbstractJavaExpression {

	private final String fName;

	/**
	 * The list is kept as passed in, so later changes to it show up in the generated code.
	 */
	private final List<? extends AbstractJavaExpression> fArguments;

	public AbstractJavaFunctionCall(JavaType returnType, String functionName, List<? extends AbstractJavaExpression> arguments) {
		super(returnType);
		fName = functionName;
		fArguments = arguments;
	}

	public String getName() {
		return fName;
	}

	public List<? extends AbstractJavaExpression> getArguments() {
		return fArguments;
	}

	@Override
	public String getCode() {
		// For an instance reference list, name add, and arguments whose code is a and b, the
		// result is list.add(a, b).
		String code = getInstanceReference() + "." + getName() + "("; //$NON-NLS-1$//$NON-NLS-2$ 

		List<String> paramRefs = new ArrayList<>(getArguments().size());
		for (AbstractJavaExpression param : getArguments()) {
			paramRefs.add(param.getCode());
		}
		code += StringUtil.join(paramRefs, ", "); //$NON-NLS-1$
		code += ")"; //$NON-NLS-1$
		return code;
	}

	/**
	 * Supplies the text placed before the dot, such as a variable or type name.
	 */
	protected abstract String getInstanceReference();

	@Override
	public boolean deepEquals(AbstractJavaCode obj) {
		if (!super.deepEquals(obj))
			return false;
		AbstractJavaFunctionCall other = (AbstractJavaFunctionCall) obj;
		// Arguments are compared element-wise with deep equality, then the names are compared by
		// equals.
		if (!deepEquals(fArguments, other.fArguments))
			return false;
		if (!fName.equals(other.fName))
			return false;
		return true;
	}

}
