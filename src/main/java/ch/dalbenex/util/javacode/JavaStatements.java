/*
 * An ordered, growable list of statements that renders as their concatenated code at a set indent.
 * EMPTY is a shared instance whose append methods throw. deepEquals compares indent and
 * statements, and also requires the exact same runtime class.
 */
package ch.dalbenex.util.javacode;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class JavaStatements extends AbstractJavaCode {

	/**
	 * Anonymous subclass, so its getClass differs from JavaStatements. deepEquals therefore never
	 * matches EMPTY with a plain empty JavaStatements.
	 */
	public static final JavaStatements EMPTY = new JavaStatements() {

		@Override
		public void append(AbstractJavaStatement line) {
			throw new IllegalStateException("readonly");
		}

		@Override
		public void append(JavaStatements code) {
			throw new IllegalStateException("readonly");
		}

	};

	/**
	 * Initialised with a new ArrayList, so later changes to the collection passed to the
	 * constructor do not affect it.
	 */
	private final List<AbstractJavaStatement> fStatements;

	private int fIndent;

	/**
	 * Constructor for one line statement
	 */
	public JavaStatements(AbstractJavaExpression expression) {
		// A single expression is wrapped as a JavaExpressionStatement.
		this(new JavaExpressionStatement(expression));
	}

	public JavaStatements(AbstractJavaStatement... lines) {
		this(Arrays.asList(lines));
	}

	public JavaStatements(Collection<? extends AbstractJavaStatement> lines) {
		fStatements = new ArrayList<>(lines);
	}

	/**
	 * Adds the other list's statements, in order, after the existing ones.
	 */
	public void append(JavaStatements code) {
		fStatements.addAll(code.getStatements());
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public Collection<? extends AbstractJavaStatement> getStatements() {
		return fStatements;
	}

	public void append(AbstractJavaStatement line) {
		fStatements.add(line);
	}

	@Override
	public String getCode() {
		// The stored indent is handed to the writer. Each statement's code is printed as is, with
		// no separator added here.
		PrintWriter codeWriter = CodeBuilder.createCodeWriter(fIndent);
		for (AbstractJavaStatement line : fStatements) {
			codeWriter.print(line.getCode());
		}
		return codeWriter.toString();
	}

	public JavaCodeBlock toBlock() {
		return new JavaCodeBlock(this);
	}

	/**
	 * Set the relative indent.
	 */
	public void setIndent(int indent) {
		// This value takes part in deepEquals.
		fIndent = indent;
	}

	@Override
	public final void accept(IAbstractJavaCodeVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean deepEquals(AbstractJavaCode obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		JavaStatements other = (JavaStatements) obj;
		if (fIndent != other.fIndent) {
			return false;
		}
		if (!deepEquals(fStatements, other.fStatements)) {
			return false;
		}
		return true;
	}

}
