package ch.dalbenex.util.javacode;

import ch.dalbenex.util.character.IndentingWriter;
import ch.dalbenex.util.character.StringUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.TypeVariable;

/**
 * Utility class for generating java code
 */
public class CodeBuilder {

	/** when java tye is not yet known */
	public static final JavaType UNKNOWN = createUnknownJavaType();

	private static JavaType createUnknownJavaType() {
		// Placeholder type; only getJavaName is overridden, and it returns "UNKNOWN".
		return new JavaType() {
			@Override
			public String getJavaName() {
				return "UNKNOWN";
			}
		};
	}

	/**
	 * a IndentationWriter which is when toString is called converted to String.
	 */
	public static final class CodeWriter extends PrintWriter {

		private final StringWriter fWriter;
		private final IndentingWriter fIndentingWriter;

		public CodeWriter(int indent) {
			this(new StringWriter(), indent);
		}

		public CodeWriter(StringWriter stringWriter, int indent) {
			this(new IndentingWriter(stringWriter), stringWriter, indent);
		}

		private CodeWriter(IndentingWriter indentingWriter, StringWriter writer, int indent) {
			super(indentingWriter);
			fIndentingWriter = indentingWriter;
			// The indent is set before anything is written, so the first line is already indented.
			fIndentingWriter.setIndent(indent);
			fWriter = writer;
		}

		public void setIndent(int indent) {
			fIndentingWriter.setIndent(indent);
		}

		@Override
		public String toString() {
			// Returns all text written so far to the underlying StringWriter.
			return fWriter.toString();
		}
	}

	/**
	 * create a CodeWriter with defined indent
	 */
	public static CodeWriter createCodeWriter(int indent) {
		return new CodeWriter(indent);
	}

	/**
	 * @return returns a class name for variable or field. This is normally just the class name of the instance but for classes which have generics, we would
	 *         have to add <?,?,?...> to the class name of the instance
	 */
	public static String getGenericTypeName(Class<?> clazz) {
		TypeVariable[] parameters = clazz.getTypeParameters();
		if (parameters.length == 0) {
			// String gives "java.lang.String", and java.util.Map gives "java.util.Map<?, ?>". For
			// local or anonymous classes getCanonicalName is null: this returns null, and the
			// generic branch throws NullPointerException.
			return clazz.getCanonicalName();
		}

		StringBuilder clazzName = new StringBuilder(clazz.getCanonicalName());
		clazzName.append('<');
		clazzName.append(StringUtil.repeat("?", ", ", parameters.length));
		clazzName.append('>');
		return clazzName.toString();

	}
}
