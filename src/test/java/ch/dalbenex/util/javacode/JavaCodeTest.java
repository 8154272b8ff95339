/*
 * Builds small Java syntax trees from typed nodes and checks them in four ways. It checks the
 * rendered source text, the order in which a visitor reaches nodes, and deepEquals results. It
 * also checks the rewrites CodeOptimizer makes. body and optimizable build fresh trees on each
 * call, so tests can compare two separate builds or change one without touching the other.
 */
package ch.dalbenex.util.javacode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JavaCodeTest {

  /**
   * getCode ends each line with the platform line separator, so every expected string uses it as
   * well.
   */
  private static final String N = System.lineSeparator();

  /**
   * Named types render with fully qualified names, for example java.lang.String.
   */
  private static final JavaType INT = new JavaNamedType(int.class);
  private static final JavaType STRING = new JavaNamedType(String.class);
  private static final JavaType MATH = new JavaNamedType(Math.class);

  /** A small method body: a declaration, a for-each loop with an if/else on a comparison, a call, a try/catch and a return. */
  private static JavaStatements body() {
    JavaVariable sum = new JavaVariable(INT, "sum");
    JavaVariable item = new JavaVariable(STRING, "item");
    JavaVariable items = new JavaVariable(new JavaListType(STRING, Wildcard.NONE), "items");
    JavaVariable exception = new JavaVariable(new JavaNamedType(RuntimeException.class), "e");
    JavaFunctionCall length = new JavaFunctionCall(INT, new JavaVariableRef(item), "length");
    // JavaStringCodeExpression puts its text into the output as given.
    JavaStatements statements = new JavaStatements(new JavaVariableDeclaration(AssignmentModifiers.None, sum, new JavaStringCodeExpression(INT, "0")));
    // The for-each body is a bare if/else rather than a block, so it renders on the loop's line
    // with else on the next line.
    statements.append(new JavaForEachLoop(new JavaVariableDeclarationUninitialized(AssignmentModifiers.Final, item), new JavaVariableRef(items),
        new JavaIfElse(new JavaComparisionExpression(length, Comparision.Greater, new JavaStringCodeExpression(INT, "2")),
            new JavaVariableAssignment(sum, new JavaBinaryOperatorExpression(BinaryOperator.Plus, new JavaVariableRef(sum), new JavaStringCodeExpression(INT, "1"))),
            new JavaExpressionStatement(new JavaStaticFunctionCall(INT, MATH, "abs", List.of(new JavaVariableRef(sum)))))));
    // A LinkedHashMap keeps the catch clauses in insertion order.
    Map<JavaVariableDeclarationUninitialized, JavaCodeBlock> handlers = new LinkedHashMap<>();
    handlers.put(new JavaVariableDeclarationUninitialized(AssignmentModifiers.None, exception), new JavaCodeBlock(new JavaReturnStatement(JavaNull.INSTANCE)));
    // The string block carries its own line end; the enclosing block indents it by two spaces.
    statements.append(new JavaTryCatchFinally(new JavaCodeBlock(new JavaStringCodeBlock("check();" + N)), handlers));
    statements.append(new JavaReturnStatement(new JavaVariableRef(sum)));
    return statements;
  }

  // J1
  @Test
  void buildsAndRendersCode() {
    // Blocks open with "{" on the statement line, and catch starts on a new line after a leading
    // space.
    assertEquals("int sum = 0;" + N
        + "for (final java.lang.String item : items) if (item.length() > 2) sum = sum + 1;" + N
        + " else java.lang.Math.abs(sum);" + N
        + "try {" + N + "  check();" + N + "}" + N
        + " catch (java.lang.RuntimeException e) {" + N + "  return null;" + N + "}" + N
        + "return sum;" + N, body().getCode());
    // Each type parameter becomes a "?" wildcard, and a nested class is written with a dot rather
    // than '$'.
    assertEquals("java.util.Map<?, ?>", CodeBuilder.getGenericTypeName(Map.class));
    assertEquals("java.util.Map.Entry", new JavaNamedType(Map.Entry.class).getJavaName());
    assertEquals("java.util.Map.Entry<?, ?>", CodeBuilder.getGenericTypeName(Map.Entry.class));
  }

  @Test
  void compoundOperandsAreParenthesized() {
    JavaBinaryOperatorExpression sum = new JavaBinaryOperatorExpression(BinaryOperator.Plus, new JavaVariableRef(INT, "a"), new JavaVariableRef(INT, "b"));
    // A sum used as an operand of a product is wrapped in parentheses.
    assertEquals("(a + b) * c", new JavaBinaryOperatorExpression(BinaryOperator.Multiply, sum, new JavaVariableRef(INT, "c")).getCode());
    JavaBinaryOperatorExpression either = new JavaBinaryOperatorExpression(BinaryOperator.Or, new JavaVariableRef(INT, "a"), new JavaVariableRef(INT, "b"));
    // An Or used as an operand of a comparison is parenthesized the same way.
    assertEquals("(a || b) == c", new JavaComparisionExpression(either, Comparision.Equal, new JavaVariableRef(INT, "c")).getCode());
  }

  @Test
  void catchesKeepTheOrderTheyWereGivenIn() {
    List<Class<?>> exceptions = List.of(NumberFormatException.class, IllegalArgumentException.class, RuntimeException.class);
    for (int attempt = 0; attempt < 10; attempt++) { // a hash order would match by chance one time in six
      // The statement starts with no handlers, and all three are added through
      // appendExceptionHandler.
      JavaTryCatchFinally statement = new JavaTryCatchFinally(new JavaCodeBlock(), Map.of());
      for (Class<?> exception : exceptions) {
        statement.appendExceptionHandler(new JavaVariableDeclarationUninitialized(AssignmentModifiers.None, new JavaVariable(new JavaNamedType(exception), "e")),
            new JavaCodeBlock());
      }
      // the optimizer copies the handlers when it rewrites the statement
      String code = CodeOptimizer.optimize(new JavaStatements(statement, new JavaReturnStatement(new JavaVariableRef(ONCE)))).getCode();
      int previous = -1;
      for (Class<?> exception : exceptions) {
        // A missing catch gives -1, which fails the check even on the first pass, since previous
        // starts at -1.
        int index = code.indexOf("catch (" + exception.getName() + " e)");
        assertTrue(index > previous, code);
        previous = index;
      }
    }
  }

  @Test
  void forLoopRendersItsInitAsJava() {
    JavaVariable i = new JavaVariable(INT, "i");
    JavaForLoop loop = JavaForLoop.create(new JavaVariableDeclaration(AssignmentModifiers.None, i, new JavaStringCodeExpression(INT, "0")),
        new JavaComparisionExpression(new JavaVariableRef(i), Comparision.Less, new JavaStringCodeExpression(INT, "10")),
        new JavaStringCodeExpression(INT, "i++"), new JavaCodeBlock(new JavaStringCodeBlock("work();" + N)));
    // The loop's init declaration renders inside the header without its own terminator or line
    // end.
    assertEquals("for (int i = 0; i < 10; i++) {" + N + "  work();" + N + "}" + N, loop.getCode());
  }

  // J2
  @Test
  void walksAndComparesCode() {
    List<String> visited = new ArrayList<>();
    // Only two visit methods are overridden; the inherited ones must still descend into children,
    // since nested references are reached.
    body().accept(new AbstractCodeStructureVisitor() {
      @Override
      public void visit(JavaVariableRef javaVariableRef) {
        visited.add(javaVariableRef.getCode());
      }

      @Override
      public void visit(JavaStringCodeBlock javaStringCodeBlock) {
        visited.add(javaStringCodeBlock.getCode().trim());
      }
    });
    // The order is items (loop source), item (length target), sum twice (the right-hand side of
    // the assignment and the argument of abs), the trimmed string block, then the returned sum;
    // the assignment target is a variable rather than a reference, so it is not listed.
    assertEquals(List.of("items", "item", "sum", "sum", "check();", "sum"), visited);

    // Two separate builds compare equal because they share the static variables.
    assertTrue(optimizable().deepEquals(optimizable()));
    JavaStatements other = optimizable();
    other.append(new JavaReturnStatement(JavaNull.INSTANCE));
    assertFalse(optimizable().deepEquals(other));
    assertFalse(new JavaVariableRef(INT, "a").deepEquals(new JavaVariableRef(INT, "b")));
    // The same text in a different kind of node is unequal.
    assertFalse(new JavaVariableRef(INT, "a").deepEquals(new JavaStringCodeExpression(INT, "a")));
    assertFalse(new JavaBinaryOperatorExpression(BinaryOperator.Plus, new JavaVariableRef(INT, "a"), new JavaVariableRef(INT, "b"))
        .deepEquals(new JavaBinaryOperatorExpression(BinaryOperator.Minus, new JavaVariableRef(INT, "a"), new JavaVariableRef(INT, "b"))));
    assertFalse(new JavaStatements().deepEquals(null));

    Map<JavaVariableDeclarationUninitialized, JavaCodeBlock> handlers = Map.of(new JavaVariableDeclarationUninitialized(AssignmentModifiers.None, EXCEPTION), new JavaCodeBlock());
    // The try bodies differ only in the variable they return.
    assertFalse(new JavaTryCatchFinally(new JavaCodeBlock(new JavaReturnStatement(new JavaVariableRef(ONCE))), handlers)
        .deepEquals(new JavaTryCatchFinally(new JavaCodeBlock(new JavaReturnStatement(new JavaVariableRef(TWICE))), handlers)));

    JavaVariable total = new JavaVariable(INT, "total");
    JavaVariable limit = new JavaVariable(INT, "limit");
    // Both sides use the same total and limit instances, so the separately built expressions
    // compare equal.
    assertTrue(new JavaComparisionExpression(new JavaVariableRef(total), Comparision.Greater, new JavaVariableRef(limit))
        .deepEquals(new JavaComparisionExpression(new JavaVariableRef(total), Comparision.Greater, new JavaVariableRef(limit))));
  }

  private static final JavaVariable ONCE = new JavaVariable(INT, "once");
  private static final JavaVariable TWICE = new JavaVariable(INT, "twice");
  private static final JavaVariable EXCEPTION = new JavaVariable(new JavaNamedType(Exception.class), "e");

  /** Types and variables are compared by identity, so every tree built here shares them. */
  private static JavaStatements optimizable() {
    JavaVariable once = ONCE;
    JavaVariable twice = TWICE;
    JavaVariable exception = EXCEPTION;
    JavaStatements statements = new JavaStatements(
        new JavaVariableDeclaration(AssignmentModifiers.Final, once, new JavaStaticFunctionCall(INT, MATH, "abs", List.of(new JavaStringCodeExpression(INT, "-1")))),
        new JavaVariableDeclaration(AssignmentModifiers.None, twice, new JavaStringCodeExpression(INT, "2")));
    Map<JavaVariableDeclarationUninitialized, JavaCodeBlock> handlers = new LinkedHashMap<>();
    handlers.put(new JavaVariableDeclarationUninitialized(AssignmentModifiers.None, exception), new JavaCodeBlock(new JavaReturnStatement(new JavaVariableRef(twice))));
    statements.append(new JavaTryCatchFinally(new JavaCodeBlock(new JavaReturnStatement(new JavaBinaryOperatorExpression(BinaryOperator.Multiply,
        new JavaVariableRef(once), new JavaVariableRef(twice)))), handlers));
    return statements;
  }

  // J3
  @Test
  void optimizerInlinesAVariableUsedOnce() {
    // a call is not moved past the statements between its declaration and its use
    JavaStatements optimized = CodeOptimizer.optimize(optimizable());
    // Nothing is inlined: once is used a single time, but its call initializer would have to move
    // past the declaration of twice, and twice is used twice.
    assertEquals("final int once = java.lang.Math.abs(-1);" + N + "int twice = 2;" + N
        + "try {" + N + "  return once * twice;" + N + "}" + N
        + " catch (java.lang.Exception e) {" + N + "  return twice;" + N + "}" + N, optimized.getCode());
    JavaVariable x = new JavaVariable(INT, "x");
    JavaVariable y = new JavaVariable(INT, "y");
    JavaVariable sum = new JavaVariable(INT, "sum");
    JavaStatements inlinedSum = CodeOptimizer.optimize(new JavaStatements(
        new JavaVariableDeclaration(AssignmentModifiers.Final, sum, new JavaBinaryOperatorExpression(BinaryOperator.Plus, new JavaVariableRef(x), new JavaVariableRef(y))),
        new JavaReturnStatement(new JavaBinaryOperatorExpression(BinaryOperator.Multiply, new JavaVariableRef(sum), new JavaStringCodeExpression(INT, "2")))));
    // sum is used once, directly after its declaration, so it is inlined, and its addition gains
    // parentheses inside the product.
    assertEquals("return (x + y) * 2;" + N, inlinedSum.getCode());
    // nor is a variable that is assigned later read at a later place
    JavaVariable copy = new JavaVariable(INT, "copy");
    JavaStatements assignedLater = CodeOptimizer.optimize(new JavaStatements(
        new JavaVariableDeclaration(AssignmentModifiers.Final, copy, new JavaVariableRef(x)),
        new JavaVariableAssignment(x, new JavaStringCodeExpression(INT, "5")),
        new JavaReturnStatement(new JavaVariableRef(copy))));
    // x is assigned between copy's declaration and its use, so copy keeps its declaration.
    assertEquals("final int copy = x;" + N + "x = 5;" + N + "return copy;" + N, assignedLater.getCode());
    JavaStatements nothingToInline = new JavaStatements(new JavaReturnStatement(JavaNull.INSTANCE));
    // When nothing changes, optimize returns the same instance, not a copy.
    assertTrue(CodeOptimizer.optimize(nothingToInline) == nothingToInline);
  }
}
