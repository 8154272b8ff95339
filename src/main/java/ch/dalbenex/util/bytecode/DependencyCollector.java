package ch.dalbenex.util.bytecode;

import ch.dalbenex.util.Assert;

import java.util.HashSet;

import javax.annotation.CheckForNull;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;

// Collects the internal names of all classes referenced by a visited class
class DependencyCollector extends ClassVisitor {
	/**
	 * The caller's set is filled in place with internal names, e.g. "java/lang/String".
	 */
	DependencyCollector(HashSet<String> classes) {
		super(Opcodes.ASM9);
		fClasses = classes;
	}

	
	/**
	 * Every nested visit returns this, so one instance collects all class types of a generic
	 * signature, including type arguments and bounds.
	 */
	class SignatureVisitorImpl extends SignatureVisitor {
		SignatureVisitorImpl() {
			super(Opcodes.ASM9);
		}
		public void visitTypeVariable(String typeVariableName) {
		}
		public SignatureVisitor visitTypeArgument(char c) {
			return this;
		}
		public void visitTypeArgument() {
		}
		public SignatureVisitor visitSuperclass() {
			return this;
		}
		public SignatureVisitor visitReturnType() {
			return this;
		}
		public SignatureVisitor visitParameterType() {
			return this;
		}
		public SignatureVisitor visitInterfaceBound() {
			return this;
		}
		public SignatureVisitor visitInterface() {
			return this;
		}
		/**
		 * Inner-class parts of a generic type are only logged, not added. Only the outer class
		 * name from visitClassType is collected.
		 */
		public void visitInnerClassType(String name) {
			Assert.logInfo(name);
		}
		public void visitFormalTypeParameter(String formalTypeParameterName) {
		}
		public SignatureVisitor visitExceptionType() {
			return this;
		}
		public void visitEnd() {
		}
		public void visitClassType(String className) {
			add(className);
		}
		public SignatureVisitor visitClassBound() {
			return this;
		}
		public void visitBaseType(char baseTypeChar) {
		}
		public SignatureVisitor visitArrayType() {
			return this;
		}
	}

	class MethodImpl extends MethodVisitor {
		MethodImpl() {
			super(Opcodes.ASM9);
		}
		public void visitVarInsn(int opcode, int var) {
		}
		public void visitTypeInsn(int opcode, String type) {
			add(Type.getObjectType(type)); // an array type is given as descriptor
		}
		public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
			if (type != null) // null for a finally block
				add(type);
		}
		public void visitTableSwitchInsn(int min, int max, Label dflt, Label[] labels) {
		}
		public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
			add(Type.getType(desc));
			return new AnnotationVisitorImpl();
		}
		@SuppressWarnings("unused") public void visitMultiANewArrayInsn(String desc, int dims) {
			add(Type.getType(desc));
		}
		public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
			add(Type.getObjectType(owner)); // an array (clone()) is given as descriptor
			addAll(Type.getArgumentTypes(desc));
			add(Type.getReturnType(desc));
		}
		public void visitMaxs(int maxStack, int maxLocals) {
		}
		public void visitLookupSwitchInsn(Label dflt, int keys[], Label labels[]) {
		}
		/**
		 * signature is null unless the variable has a generic type; desc always gives the erased
		 * type.
		 */
		public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
			visitFieldVariableParamSignature(signature);
			add(Type.getType(desc));
		}
		public void visitLineNumber(int line, Label start) {
		}
		public void visitLdcInsn(Object cst) {
		}
		public void visitLabel(Label label) {
		}
		public void visitJumpInsn(int opcode, Label label) {
		}
		public void visitIntInsn(int opcode, int operand) {
		}
		public void visitInsn(int opcode) {
		}
		public void visitIincInsn(int var, int increment) {
		}
		public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
		}
		public void visitFieldInsn(int opcode, String owner, String name, String desc) {
			add(owner);
			add(Type.getType(desc));
		}
		public void visitEnd() {
		}
		public void visitCode() {
		}
		public void visitAttribute(Attribute attr) {
		}
		public AnnotationVisitor visitAnnotationDefault() {
			return new AnnotationVisitorImpl();
		}
		public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
			add(Type.getType(desc));
			return new AnnotationVisitorImpl();
		}
	}

	class AnnotationVisitorImpl extends AnnotationVisitor {
		AnnotationVisitorImpl() {
			super(Opcodes.ASM9);
		}
		@SuppressWarnings("unused") public void visitEnum(String name, String desc, String value) {
			add(Type.getType(desc));
		}
		public void visitEnd() {
		}
		public AnnotationVisitor visitArray(String name) {
			return this;
		}
		public AnnotationVisitor visitAnnotation(String name, String desc) {
			add(Type.getType(desc));
			return this;
		}
		public void visit(String name, Object value) {
		}
	}

	class FieldVisitorImpl extends FieldVisitor {
		FieldVisitorImpl() {
			super(Opcodes.ASM9);
		}
		public void visitEnd() {
		}
		public void visitAttribute(Attribute attr) {
		}
		public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
			add(Type.getType(desc));
			return new AnnotationVisitorImpl();
		}
	}

	private void add(String internalName) {
		fClasses.add(internalName);
	}

	/**
	 * Arrays are reduced to their element type and primitive types are skipped. E.g.
	 * "[[Ljava/lang/String;" adds "java/lang/String", and "[I" adds nothing.
	 */
	private void add(Type type) {
		if (type.getSort() == Type.ARRAY) {
			add(type.getElementType());
		} else if (type.getSort() == Type.OBJECT) {
			add(type.getInternalName());
		}
	}

	private void addAll(Type ...types) {
		for (Type type : types) {
			add(type);
		}
	}

	@SuppressWarnings("unused") public void visitSource(String source, String debug) {
	}

	@SuppressWarnings("unused") public void visitOuterClass(String owner, String name, String desc) {
		if (owner != null) {
			add(owner);
		}
	}

	/**
	 * The descriptor gives the erased parameter and return types. The optional signature adds
	 * generic arguments.
	 */
	public MethodVisitor visitMethod(int access, String methodName, String methodDesc, String signature, String[] exceptions) {
		visitClassOrMethodSignature(signature);
		addAll(Type.getArgumentTypes(methodDesc));
		add(Type.getReturnType(methodDesc));

		if (exceptions != null) {
			for (String exception : exceptions) {
				add(exception);
			}
		}
		return new MethodImpl();
	}

	/**
	 * Every InnerClasses entry is added, including nested classes of other classes that this class
	 * refers to.
	 */
	@SuppressWarnings("unused") public void visitInnerClass(String name, String outerName, String innerName, int access) {
		add(name);
	}

	@SuppressWarnings("unused") public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
		visitFieldVariableParamSignature(signature);
		add(Type.getType(desc));
		return new FieldVisitorImpl();
	}

	public void visitEnd() {
	}

	public void visitAttribute(Attribute attr) {
	}

	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		add(Type.getType(desc));
		return new AnnotationVisitorImpl();
	}

	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		visitClassOrMethodSignature(signature);

		// superName is null only for java/lang/Object and module-info.
		if (superName != null)
			add(superName);

		if (interfaces != null) {
			for (String interfaceName : interfaces) {
				add(interfaceName);
			}
		} else {
			return;
		}
	}

	/**
	 * Class and method signatures carry formal type parameters, so they need accept. Parsing them
	 * with acceptType would misread them.
	 */
	private void visitClassOrMethodSignature(@CheckForNull String signature) {
		if (signature == null) return;
		new SignatureReader(signature).accept(new SignatureVisitorImpl());
	}

	/**
	 * Field, local variable and parameter signatures are a single type, hence acceptType.
	 */
	private void visitFieldVariableParamSignature(@CheckForNull String signature) {
		if (signature == null) return;
		new SignatureReader(signature).acceptType(new SignatureVisitorImpl());
	}

	private final HashSet<String> fClasses;

}
