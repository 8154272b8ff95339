/*
 * Walks a Java code tree depth first, visiting the child statements and expressions of each node
 * in source order. The generic visit overloads for statements and expressions call the node's
 * accept with this visitor, and the node calls back into its specific overload, which then
 * descends into its children. Leaf nodes such as variable references, null, type references and
 * string code do nothing. Subclasses override single overloads to act on a node type and can call
 * super to keep descending.
 */
package ch.dalbenex.util.javacode;

/**
 * visits all statements and expressions of a code structure
 */
public abstract class AbstractCodeStructureVisitor implements

		AbstractJavaStatement.IAbstractJavaStatementVisitor,
		AbstractJavaCode.IAbstractJavaCodeVisitor,
		AbstractJavaExpression.IAbstractJavaExpressionVisitor {

	@Override
	public void visit(JavaTryCatchFinally javaTryCatchFinally) {
		// Visiting order matches source order: the try block, then the handlers, then the finally
		// block.
		visit(javaTryCatchFinally.getTryBlock());
		// Handlers are visited in the iteration order of the collection returned by values().
		visit(javaTryCatchFinally.getExceptionHandlers().values());

		JavaCodeBlock finallyBlock = javaTryCatchFinally.getFinallyBlock();
		// A null finally block means the construct has none, so there is nothing to visit.
		if (finallyBlock != null) {
			visit(finallyBlock);
		}
	}

	@Override
	public void visit(JavaIfElse javaIfElse) {
		visit(javaIfElse.getCondition());
		visit(javaIfElse.getTrueStatement());
		AbstractJavaStatement falseStatement = javaIfElse.getFalseStatement();
		// A null false statement means the if has no else branch.
		if (falseStatement != null) {
			visit(falseStatement);
		}
	}

	@Override
	public void visit(JavaVariableAssignment javaVariableAssignment) {
		visit(javaVariableAssignment.getAssignmentExpression());
	}

	@Override
	public void visit(JavaForEachLoop javaForEachLoop) {
		javaForEachLoop.getVariable().accept(this);
		visit(javaForEachLoop.getIterable());
		visit(javaForEachLoop.getLoop());
	}

	@Override
	public void visit(JavaForLoop javaForLoop) {
		javaForLoop.getInit().accept(this);
		visit(javaForLoop.getCompare());
		visit(javaForLoop.getIterate());
		visit(javaForLoop.getLoop());
	}

	@Override
	public void visit(JavaCodeBlock javaCodeBlock) {
		visit(javaCodeBlock.getStatements());
	}

	/**
	 * String code blocks are opaque text with no child nodes to descend into.
	 */
	@Override
	public void visit(JavaStringCodeBlock javaStringCodeBlock) {	
	}

	@Override
	public void visit(JavaVariableDeclaration javaVariableDeclaration) {
		AbstractJavaExpression assignedExpression = javaVariableDeclaration.getAssignedExpression();
		// Declarations without an initializer return null here, so only the declaration itself is
		// seen.
		if (assignedExpression != null) {
			visit(assignedExpression);
		}
	}

	@Override
	public void visit(JavaReturnStatement javaReturnStatement) {
		visit(javaReturnStatement.getExpression());
	}

	@Override
	public void visit(JavaExpressionStatement javaExpressionStatement) {
		visit(javaExpressionStatement.getExpression());
	}

	@Override
	public void visit(AbstractJavaExpression abstractJavaExpression) {
		// The cast selects the expression-visitor accept overload, so the concrete expression
		// calls back its specific visit. The generic code-visitor accept would come straight back
		// to this method, and passing this alone would match both overloads.
		abstractJavaExpression.accept((AbstractJavaExpression.IAbstractJavaExpressionVisitor) this);
	}

	@Override
	public void visit(JavaStatements statements) {
		for (AbstractJavaStatement javaStatement : statements.getStatements()) {
			visit(javaStatement);
		}
	}

	@Override
	public void visit(AbstractJavaStatement abstractJavaStatement) {
		// The cast selects the statement-visitor overload for the same reason as the expression
		// case above, which avoids endless recursion through the generic accept.
		abstractJavaStatement.accept((AbstractJavaStatement.IAbstractJavaStatementVisitor) this);
	}

	@Override
	public void visit(JavaStringCodeExpression javaStringCodeExpression) {
	}

	@Override
	public void visit(JavaBinaryOperatorExpression javaBinaryOperatorExpression) {
		visit(javaBinaryOperatorExpression.getExpressions());
	}

	/**
	 * Each element goes through the generic accept, which for statements and expressions lands in
	 * the generic overloads above and from there in the specific one.
	 */
	private void visit(Iterable<? extends AbstractJavaCode> javaCode) {
		for (AbstractJavaCode abstractJavaCode : javaCode) {
			abstractJavaCode.accept(this);
		}
	}

	@Override
	public void visit(JavaFunctionCall javaFunctionCall) {
		visit(javaFunctionCall.getInstanceExpression());
		// The instance expression is visited before the arguments, mirroring their order in the
		// call text.
		visit(javaFunctionCall.getArguments());
	}

	/**
	 * Variable references, null, and type references are leaves and have no children.
	 */
	@Override
	public void visit(JavaVariableRef javaVariableRef) {
	}

	@Override
	public void visit(JavaNull javaNull) {
	}

	@Override
	public void visit(JavaTypeRef javaTypeRef) {
	}

	@Override
	public void visit(JavaStaticFunctionCall javaStaticFunctionCall) {
		visit(javaStaticFunctionCall.getArguments());
	}

	@Override
	public void visit(JavaComparisionExpression javaComparisionExpression) {
		visit(javaComparisionExpression.getExpression1());
		visit(javaComparisionExpression.getExpression2());
	}

}
