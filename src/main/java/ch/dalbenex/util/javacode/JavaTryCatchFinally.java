/*
 * Models a try statement with ordered catch clauses and an optional finally block, and renders it
 * as source text. Handlers are kept in insertion order in a LinkedHashMap keyed by the caught
 * variable's declaration. Rendering reads the finally block through getFinallyBlock. When there
 * are no handlers and no finally block, that getter substitutes an empty block, because Java needs
 * a catch or a finally after try. deepEquals instead compares the raw field.
 */
package ch.dalbenex.util.javacode;

import ch.dalbenex.util.character.StringUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.CheckForNull;

public class JavaTryCatchFinally extends AbstractJavaStatement {

	private final JavaCodeBlock                                                fTryBlock;
	/**
	 * Insertion order decides the order of the catch clauses in the output.
	 */
	private final Map<JavaVariableDeclarationUninitialized, JavaCodeBlock>     fExceptionHandlers;

	@CheckForNull
	private final JavaCodeBlock                                                fFinallyBlock;

	public JavaTryCatchFinally(JavaCodeBlock tryBlock, JavaCodeBlock finallyBlock) {
		this(tryBlock, Collections.<JavaVariableDeclarationUninitialized, JavaCodeBlock>emptyMap(), finallyBlock);
	}

	public JavaTryCatchFinally(JavaCodeBlock tryBlock, Map<JavaVariableDeclarationUninitialized, JavaCodeBlock> exceptionHandlers) {
		this(tryBlock, exceptionHandlers, null);
	}

	public JavaTryCatchFinally(JavaCodeBlock tryBlock, Map<JavaVariableDeclarationUninitialized, JavaCodeBlock> exceptionHandlers, @CheckForNull JavaCodeBlock finallyBlock) {
		fTryBlock = tryBlock;
		// The map is copied, so later changes to the caller's map are not seen here.
		fExceptionHandlers = new LinkedHashMap<>(exceptionHandlers);
		fFinallyBlock = finallyBlock;
	}

	@Override
	public String getCode() {
		return getStatementCode();
	}

	@Override
	protected String getStatementCode() {
		PrintWriter codeWriter = CodeBuilder.createCodeWriter(0);
		codeWriter.print("try ");
		codeWriter.print(fTryBlock.getCode());
		// Each entry becomes " catch (<declaration>) <block>".
		for (Map.Entry<JavaVariableDeclarationUninitialized, JavaCodeBlock> exceptionHandler : fExceptionHandlers.entrySet()) {
			codeWriter.print(" catch (");
			// The declaration code goes through StringUtil.notEndWith with STATEMENT_ENDING, so
			// the parameter is written as a declaration inside the parentheses.
			codeWriter.print(StringUtil.notEndWith(exceptionHandler.getKey().getCode(), STATEMENT_ENDING));
			codeWriter.print(") ");
			codeWriter.print(exceptionHandler.getValue().getCode());
		}
		JavaCodeBlock finallyBlock = getFinallyBlock();
		if (finallyBlock != null) {
			codeWriter.print(" finally ");
			codeWriter.print(finallyBlock.getCode());
		}
		return codeWriter.toString();
	}

	@Override
	public void accept(IAbstractJavaStatementVisitor visitor) {
		visitor.visit(this);
	}

	public JavaCodeBlock getTryBlock() {
		return fTryBlock;
	}

	/**
	 * A key equal to an existing one replaces its block and keeps its original position.
	 */
	public void appendExceptionHandler(JavaVariableDeclarationUninitialized exceptionDeclaration, JavaCodeBlock exceptionHandler) {
		fExceptionHandlers.put(exceptionDeclaration, exceptionHandler);
	}

	/**
	 * Returns the live internal map.
	 */
	public Map<JavaVariableDeclarationUninitialized, JavaCodeBlock> getExceptionHandlers() {
		return fExceptionHandlers;
	}

	@CheckForNull
	public JavaCodeBlock getFinallyBlock() {
		// For example, a try block with an empty map and no finally block renders as "try <block>
		// finally <empty block>".
		if (fFinallyBlock == null && fExceptionHandlers.isEmpty()) {
			// Java likes a finally block
			return JavaCodeBlock.EMPTY;
		}
		return fFinallyBlock;
	}

	@Override
	public boolean deepEquals(AbstractJavaCode obj) {
		if (!super.deepEquals(obj)) {
			return false;
		}
		JavaTryCatchFinally other = (JavaTryCatchFinally) obj;
		// Keys and values are compared as separate lists in iteration order, so the same handlers
		// added in a different order do not match.
		return deepEquals(fTryBlock, other.fTryBlock)
				&& deepEquals(new ArrayList<>(fExceptionHandlers.keySet()), new ArrayList<>(other.fExceptionHandlers.keySet()))
				&& deepEquals(new ArrayList<>(fExceptionHandlers.values()), new ArrayList<>(other.fExceptionHandlers.values()))
				&& deepEquals(fFinallyBlock, other.fFinallyBlock);
	}

}
