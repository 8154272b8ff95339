/*
 * Inlines local variables that are read only once. A visitor pass collects each variable's
 * references, its surviving declarations and which variables are assigned. optimize then rebuilds
 * the statement tree with a rewriting visitor. A variable qualifies when it has at most one
 * recorded reference, is not assigned or used as a loop variable, and its initializer contains no
 * call and reads no assigned variable. The rewrite drops such a declaration from its enclosing
 * list and prints the initializer in place of the reference, building new nodes rather than
 * changing the input.
 */
package ch.dalbenex.util.javacode;

import ch.dalbenex.util.ObjectUtil;
import ch.dalbenex.util.collection.CollectionUtil;
import ch.dalbenex.util.collection.IList;
import ch.dalbenex.util.collection.MultiMapOrdered;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;

public class CodeOptimizer {

	/**
	 * Collects three things in one traversal: every reference of each variable in visit order, the
	 * declarations still eligible for inlining, and the set of assigned variables. The getters
	 * expose the live collections.
	 */
	public static class FindVariableRefs extends AbstractCodeStructureVisitor {

		private final MultiMapOrdered< IJavaVariable, JavaVariableRef > fVariable2Refs = new MultiMapOrdered<IJavaVariable, JavaVariableRef>();
		/**
		 * Holds a declaration only while nothing has disqualified it. Assignments and loop headers
		 * remove entries, so its key set is the set of inlining candidates before the initializer
		 * check.
		 */
		private final Map< IJavaVariable, JavaVariableDeclaration > fVariable2Declaration = new HashMap< IJavaVariable, JavaVariableDeclaration >();
		private final Set< IJavaVariable > fAssignedVariables = new HashSet< IJavaVariable >();

		public MultiMapOrdered< IJavaVariable, JavaVariableRef > getVariable2Refs() {
			return fVariable2Refs;
		}

		public Map< IJavaVariable, JavaVariableDeclaration > getVariableDeclarations() {
			return fVariable2Declaration;
		}

		public Set< IJavaVariable > getAssignedVariables() {
			return fAssignedVariables;
		}

		/**
		 * Removal comes after super.visit so that a declaration recorded while the header is
		 * visited is withdrawn again; the reverse order would leave it in the map.
		 */
		@Override
		public void visit( final JavaForEachLoop javaForEachLoop ) {
			super.visit( javaForEachLoop );
			countDeclarationAsRef( javaForEachLoop.getVariable() );
		}

		/**
		 * Same as for-each: a variable declared in the init part is never inlined or removed.
		 */
		@Override
		public void visit( final JavaForLoop javaForLoop ) {
			super.visit( javaForLoop );
			countDeclarationAsRef( javaForLoop.getInit() );
		}

		/**
		 * Only a header that is a declaration affects the map; a plain reference or other init
		 * code is ignored.
		 */
		private void countDeclarationAsRef( final AbstractJavaCode init ) {
			final JavaVariableDeclaration declaration = ObjectUtil.castOrNull( init, JavaVariableDeclaration.class );

			if ( declaration == null ) {
				return;
			}
			
			remove( declaration.getVariable() );
		}

		/**
		 * Removing the declaration keeps any assigned variable out of inlining. An entry exists to
		 * be removed only if its declaration was visited earlier.
		 */
		@Override
		public void visit( final JavaVariableAssignment javaVariableAssignment ) {
			remove( javaVariableAssignment.getVariable() );
			fAssignedVariables.add( javaVariableAssignment.getVariable() );
			super.visit( javaVariableAssignment );
		}

		private void remove( final IJavaVariable variable ) {
			fVariable2Declaration.remove( variable );
		}

		/**
		 * Records the declaration before its initializer is visited, so an assignment visited
		 * later can still remove it.
		 */
		@Override
		public void visit( final JavaVariableDeclaration javaVariableDeclaration ) {
			fVariable2Declaration.put( javaVariableDeclaration.getVariable(), javaVariableDeclaration );
			super.visit( javaVariableDeclaration );
		}

		/**
		 * Each occurrence is added, so the list size is the reference count checked by
		 * getVariableDeclarations2Remove.
		 */
		@Override
		public void visit( final JavaVariableRef javaVariableRef ) {
			fVariable2Refs.put( javaVariableRef.getVariable(), javaVariableRef );
		}

	}
	
	/**
	 * Deep-copies a code tree. Each visit builds a new node from rewritten children and leaves it
	 * in fRewritten. Subclasses change the copy by overriding single visits, and setting
	 * fRewritten to null deletes a node from a statement or argument list.
	 */
	public static abstract class AbstractRewriteCode implements AbstractJavaStatement.IAbstractJavaStatementVisitor, AbstractJavaCode.IAbstractJavaCodeVisitor, AbstractJavaExpression.IAbstractJavaExpressionVisitor {

		/**
		 * Result of the last visit on this visitor; null means the node is dropped.
		 */
		@CheckForNull
		protected AbstractJavaCode fRewritten;

		/**
		 * Supplies the visitor used for each child, so a child's result never overwrites this
		 * visitor's fRewritten while the parent node is being built.
		 */
		protected abstract AbstractRewriteCode createVisitor();
		
		/**
		 * For children that must be present; a null result from rewriteOrNull is passed to
		 * ObjectUtil.checkForNull.
		 */
		@SuppressWarnings( "unchecked" )
		public < T extends AbstractJavaCode > T rewrite( final T code ) {
			return ObjectUtil.checkForNull( rewriteOrNull( code ) );
		}
		
		/**
		 * Both keys and values are rewritten; LinkedHashMap keeps the input order.
		 */
		public < K extends AbstractJavaCode, V extends AbstractJavaCode > Map< K, V > rewrite( final Map< K, V > codeMap ) {
			final Map< K, V > newMap = new LinkedHashMap< K, V >();
			for ( final Map.Entry< K, V > code : codeMap.entrySet() ) {
				newMap.put( rewrite( code.getKey() ), rewrite( code.getValue() ) );
			}
			return newMap;
		}

		
		/**
		 * Returns null for null input, and also when the visit sets fRewritten to null.
		 */
		@CheckForNull
		public < T extends AbstractJavaCode > T rewriteOrNull( final @CheckForNull T code ) {
			if ( code == null ) {
				return null;
			}
			
			// A fresh visitor per node, as explained at createVisitor.
			final AbstractRewriteCode visitor = createVisitor();
			code.accept( visitor );
			return ObjectUtil.castIgnoreWarningNullable( visitor.fRewritten );
		}
		
		/**
		 * The else branch may be absent, hence rewriteOrNull.
		 */
		@Override
		public void visit( final JavaIfElse javaIfElse ) {
			fRewritten = new JavaIfElse( rewrite( javaIfElse.getCondition() ), rewrite( javaIfElse.getTrueStatement() ), rewriteOrNull( javaIfElse.getFalseStatement() ) );
		}

		@Override
		public void visit( final JavaVariableAssignment javaVariableAssignment ) {
			fRewritten = new JavaVariableAssignment( javaVariableAssignment.getVariable(), rewrite( javaVariableAssignment.getAssignmentExpression() ) );
		}

		/**
		 * create is used because the rewritten variable part is known only as AbstractJavaCode;
		 * create checks that it is a reference or a declaration.
		 */
		@Override
		public void visit( final JavaForEachLoop javaForEachLoop ) {
			fRewritten = JavaForEachLoop.create( rewrite( javaForEachLoop.getVariable() ), rewrite( javaForEachLoop.getIterable() ), rewrite( javaForEachLoop.getLoop() ) );
		}

		@Override
		public void visit( final JavaForLoop javaForLoop ) {
			fRewritten = JavaForLoop.create( rewrite( javaForLoop.getInit() ), rewrite( javaForLoop.getCompare() ), rewrite( javaForLoop.getIterate() ), rewrite( javaForLoop.getLoop() ) );
		}

		/**
		 * The finally block may be absent, hence rewriteOrNull.
		 */
		@Override
		public void visit( final JavaTryCatchFinally javaTryCatchFinally ) {
			fRewritten = new JavaTryCatchFinally( rewrite( javaTryCatchFinally.getTryBlock() ), rewrite( javaTryCatchFinally.getExceptionHandlers() ), rewriteOrNull( javaTryCatchFinally.getFinallyBlock() ) );
		}

		@Override
		public void visit( final JavaCodeBlock javaCodeBlock ) {
			fRewritten = new JavaCodeBlock( rewrite( javaCodeBlock.getStatements() ) );
		}

		@Override
		public void visit( final JavaStringCodeBlock javaStringCodeBlock ) {
			fRewritten = new JavaStringCodeBlock( javaStringCodeBlock.getCode() );
		}

		/**
		 * The uninitialized subclass is rebuilt as itself so the copy still prints without an
		 * initializer. Any other declaration gets its initializer rewritten, which may yield null.
		 */
		@Override
		public void visit( final JavaVariableDeclaration javaVariableDeclaration ) {
			if ( javaVariableDeclaration instanceof JavaVariableDeclarationUninitialized ) {
				fRewritten = new JavaVariableDeclarationUninitialized( javaVariableDeclaration.getModifiers(), javaVariableDeclaration.getVariable() );
				return;
			}
			fRewritten = new JavaVariableDeclaration( javaVariableDeclaration.getModifiers(), javaVariableDeclaration.getVariable(), rewriteOrNull( javaVariableDeclaration.getAssignedExpression() ) );
		}

		@Override
		public void visit( final JavaReturnStatement javaReturnStatement ) {
			fRewritten = new JavaReturnStatement( rewrite( javaReturnStatement.getExpression() ) );
		}

		@Override
		public void visit( final JavaExpressionStatement javaExpressionStatement ) {
			fRewritten = new JavaExpressionStatement( rewrite( javaExpressionStatement.getExpression() ) );
		}

		/**
		 * Re-dispatches to the concrete expression overload; the cast selects the accept method
		 * that takes expression visitors.
		 */
		@Override
		public void visit( final AbstractJavaExpression abstractJavaExpression ) {
			abstractJavaExpression.accept( ( AbstractJavaExpression.IAbstractJavaExpressionVisitor ) this );
		}

		/**
		 * Drops children whose rewrite is null. This is how a removed declaration disappears from
		 * statements, blocks and argument lists.
		 */
		private < T extends AbstractJavaCode > List< T > rewrite( final Iterable< T > codeList ) {
			final List< T > rewritten = new ArrayList< T >();

			for ( final T code : codeList ) {
				final T rewrittenCode = rewriteOrNull( code );
				if ( rewrittenCode == null ) continue;
				rewritten.add( rewrittenCode );
			}
			
			return rewritten;
		}

		@Override
		public void visit( final JavaStatements javaStatements ) {
			fRewritten = new JavaStatements( rewrite( javaStatements.getStatements() ) );
		}

		/**
		 * Re-dispatches to the concrete statement overload through the statement-visitor accept.
		 */
		@Override
		public void visit( final AbstractJavaStatement abstractJavaStatement ) {
			abstractJavaStatement.accept( ( AbstractJavaStatement.IAbstractJavaStatementVisitor ) this );
		}

		@Override
		public void visit( final JavaStringCodeExpression javaStringCodeExpression ) {
			fRewritten = new JavaStringCodeExpression( javaStringCodeExpression.getType(), javaStringCodeExpression.getCode() );
		}

		@Override
		public void visit( final JavaBinaryOperatorExpression javaBinaryOperatorExpression ) {
			fRewritten = new JavaBinaryOperatorExpression( javaBinaryOperatorExpression.getOperator(), rewrite( javaBinaryOperatorExpression.getExpressions() ) );
		}

		@Override
		public void visit( final JavaFunctionCall javaFunctionCall ) {
			fRewritten = new JavaFunctionCall( javaFunctionCall.getType(), rewrite( javaFunctionCall.getInstanceExpression() ), javaFunctionCall.getName(), rewrite( javaFunctionCall.getArguments() ) );
		}

		@Override
		public void visit( final JavaVariableRef javaVariableRef ) {
			fRewritten = new JavaVariableRef( javaVariableRef.getVariable() );
		}

		/**
		 * The shared instance is kept instead of copied.
		 */
		@Override
		public void visit( final JavaNull javaNull ) {
			fRewritten = JavaNull.INSTANCE;
		}

		@Override
		public void visit( final JavaTypeRef javaTypeRef ) {
			fRewritten = new JavaTypeRef( javaTypeRef.getType() );
		}

		@Override
		public void visit( final JavaStaticFunctionCall javaStaticFunctionCall ) {
			fRewritten = new JavaStaticFunctionCall( javaStaticFunctionCall.getType(), javaStaticFunctionCall.getClassType(), javaStaticFunctionCall.getName(), rewrite( javaStaticFunctionCall.getArguments() ) );
		}

		@Override
		public void visit( final JavaComparisionExpression javaComparisionExpression ) {
			fRewritten = new JavaComparisionExpression( rewrite( javaComparisionExpression.getExpression1() ), javaComparisionExpression.getComparision(), rewrite( javaComparisionExpression.getExpression2() ) );
		}
	}
	
	/**
	 * Applies the inlining decided by optimize: a variable present in both maps loses its
	 * declaration, and its reference prints the initializer instead. Child visitors share the same
	 * maps, so substitutions also apply inside inlined initializers.
	 */
	public static class RewriteCode extends AbstractRewriteCode {

		/**
		 * Variables with at most one reference, mapped to that reference or to null.
		 */
		private final Map< IJavaVariable, JavaVariableRef > fVariableDeclarations;
		/**
		 * Variables whose declaration survived collection and whose initializer may be moved,
		 * mapped to that initializer, which may be null.
		 */
		private final Map< IJavaVariable, AbstractJavaExpression > fVariableAssignment;
		
		public RewriteCode( final Map< IJavaVariable, JavaVariableRef > variableDeclarations, final Map< IJavaVariable, AbstractJavaExpression > variableAssignments ) {
			fVariableDeclarations = variableDeclarations;
			fVariableAssignment = variableAssignments;
		}

		/**
		 * The copy is built first and then discarded. The null result makes the list rewrite drop
		 * the declaration from its enclosing statements.
		 */
		@Override
		public void visit( final JavaVariableDeclaration javaVariableDeclaration ) {
			super.visit( javaVariableDeclaration );
			
			final IJavaVariable variable = javaVariableDeclaration.getVariable();
			if ( fVariableDeclarations.containsKey( variable ) && fVariableAssignment.containsKey( variable ) ) {
				fRewritten = null;
				return;
			}
		}

		/**
		 * The initializer is rewritten with the same maps, so an initializer that reads another
		 * inlined variable is expanded too. The replacement keeps the variable but overrides
		 * getCode, and compound initializers are parenthesised. For example, with int a = b + 1
		 * the single reference to a prints (b + 1).
		 */
		@Override
		public void visit( final JavaVariableRef javaVariableRef ) {
			final IJavaVariable variable = javaVariableRef.getVariable();
			if ( fVariableDeclarations.containsKey( variable ) && fVariableAssignment.containsKey( variable ) ) {
				final AbstractJavaExpression abstractJavaExpression = rewriteOrNull( fVariableAssignment.get( variable ) );
				fRewritten = new JavaVariableRef( javaVariableRef.getVariable() ) {
					@Override
					public String getCode() {
						// A declaration without an initializer can reach here with a null
						// expression, which prints as the literal null.
						if ( abstractJavaExpression == null ) return "null";
						return JavaBinaryOperatorExpression.getOperandCode( abstractJavaExpression );
					}
				};
				return;
			}
			super.visit( javaVariableRef );
		}

		/**
		 * Passes the same maps on so nested rewrites follow the same decisions.
		 */
		@Override
		protected AbstractRewriteCode createVisitor() {
			return new RewriteCode( fVariableDeclarations, fVariableAssignment );
		}

	}
	
	/**
	 * The collecting pass must finish before any rewrite, because reference counts and assignment
	 * status depend on the whole tree. When no variable has at most one reference, the input
	 * instance itself is returned; otherwise a rewritten copy is returned.
	 */
	public static JavaStatements optimize( final JavaStatements statements ) {
		final FindVariableRefs variableRefVisitor = new FindVariableRefs();
		statements.accept( variableRefVisitor );
		
		final Map< IJavaVariable, JavaVariableRef > variableDeclarations = getVariableDeclarations2Remove( variableRefVisitor );
		if ( variableDeclarations.isEmpty() ) return statements;
		final RewriteCode rewriteCode = new RewriteCode( variableDeclarations, extractAssignments( variableRefVisitor.getVariableDeclarations(), variableRefVisitor.getAssignedVariables() ) );
		return rewriteCode.rewrite( statements );
	}

	/**
	 * Keeps only declarations that survived FindVariableRefs and whose initializer passes
	 * canBeMoved. A null initializer passes, so its entry maps to null.
	 */
	private static Map< IJavaVariable, AbstractJavaExpression > extractAssignments( final Map< IJavaVariable, JavaVariableDeclaration > variableDeclarations, final Set< IJavaVariable > assignedVariables ) {
		final Map< IJavaVariable, AbstractJavaExpression > assignments = new HashMap< IJavaVariable, AbstractJavaExpression >();
		for ( final Map.Entry< IJavaVariable, JavaVariableDeclaration > declaration : variableDeclarations.entrySet() ) {
			if ( canBeMoved( declaration.getValue().getAssignedExpression(), assignedVariables ) ) {
				assignments.put( declaration.getKey(), declaration.getValue().getAssignedExpression() );
			}
		}
		return assignments;
	}

	/**
	 * An initialiser is inlined at the later use only when that cannot change what it does: it calls nothing and reads no
	 * variable that is assigned.
	 */
	private static boolean canBeMoved( final @CheckForNull AbstractJavaExpression expression, final Set< IJavaVariable > assignedVariables ) {
		// A one-element array lets the anonymous visitor change the result. It starts as true, so
		// a null expression counts as movable.
		final boolean[] movable = { true };
		if ( expression != null ) {
			expression.accept( ( AbstractJavaExpression.IAbstractJavaExpressionVisitor ) new AbstractCodeStructureVisitor() {
				@Override
				public void visit( final JavaFunctionCall javaFunctionCall ) {
					movable[ 0 ] = false;
				}

				@Override
				public void visit( final JavaStaticFunctionCall javaStaticFunctionCall ) {
					movable[ 0 ] = false;
				}

				@Override
				public void visit( final JavaVariableRef javaVariableRef ) {
					// The &= keeps a false already set by an earlier call or reference.
					movable[ 0 ] &= !assignedVariables.contains( javaVariableRef.getVariable() );
				}
			} );
		}
		return movable[ 0 ];
	}

	/**
	 * Only variables recorded with a reference are keys, so a declared but never-read variable is
	 * left alone. size <= 1 selects the single-reference ones, and firstOrNull yields null for a
	 * key with an empty list.
	 */
	private static Map< IJavaVariable, JavaVariableRef > getVariableDeclarations2Remove( final FindVariableRefs variableRefVisitor ) {
		final MultiMapOrdered< IJavaVariable, JavaVariableRef > variable2Refs = variableRefVisitor.getVariable2Refs();
		final Map< IJavaVariable, JavaVariableRef > singleVariableRefs = new HashMap< IJavaVariable, JavaVariableRef >();
		for ( final IJavaVariable variable : variable2Refs.keyIterable() ) {
			final IList< JavaVariableRef > variableRefs = variable2Refs.get( variable );
			if ( variableRefs.size() <= 1 ) {
				singleVariableRefs.put( variable, CollectionUtil.firstOrNull( variableRefs ) );
			}
		}
		return singleVariableRefs;
	}
	
}
