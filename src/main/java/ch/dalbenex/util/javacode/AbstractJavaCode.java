package ch.dalbenex.util.javacode;

import java.util.List;

import javax.annotation.CheckForNull;

/**
 * Common base of all pieces of java code: expressions, statements and lists of statements.
 * <p>
 * {@link #equals(Object)} and {@link #hashCode()} stay those of {@link Object}; {@link #deepEquals(AbstractJavaCode)}
 * compares the structure.
 * </p>
 */
public abstract class AbstractJavaCode {

	public interface IAbstractJavaCodeVisitor {
		void visit(AbstractJavaExpression abstractJavaExpression);

		void visit(AbstractJavaStatement abstractJavaStatement);

		void visit(JavaStatements javaStatements);
	}

	/**
	 * @return the java source code.
	 */
	public abstract String getCode();

	public abstract void accept(IAbstractJavaCodeVisitor visitor);

	/**
	 * Subclasses compare their own parts after this answered <code>true</code>.
	 * 
	 * @return <code>true</code> for the same object, <code>false</code> for <code>null</code>, else whether the other
	 *         code is of the same class.
	 */
	public boolean deepEquals(@CheckForNull AbstractJavaCode obj) {
		if (this == obj) {
			return true;
		}
		return obj != null && getClass() == obj.getClass();
	}

	protected static boolean deepEquals(@CheckForNull AbstractJavaCode code1, @CheckForNull AbstractJavaCode code2) {
		return code1 == null ? code2 == null : code1.deepEquals(code2);
	}

	protected static boolean deepEquals(List<? extends AbstractJavaCode> codes1, List<? extends AbstractJavaCode> codes2) {
		if (codes1.size() != codes2.size()) {
			return false;
		}
		for (int i = 0; i < codes1.size(); i++) {
			if (!deepEquals(codes1.get(i), codes2.get(i))) {
				return false;
			}
		}
		return true;
	}
}
