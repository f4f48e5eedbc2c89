/*
 * Wraps an ASM class visitor so that every method visitor it hands out reports
 * instruction-visiting failures with context. visit forwards to the delegate and records the class
 * name. visitMethod wraps the delegate's method visitor in the inner MillrMethodVisitor. That
 * inner visitor tracks the latest source line seen through visitLineNumber. When a forwarded
 * instruction throws, it emits a warning naming class, method, descriptor and line, then rethrows.
 * The class name is only set by visit, so that call must come before visitMethod for messages to
 * name the class.
 */
package xyz.lanvilia.millr;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import xyz.lanvilia.millr.messages.MessageUtil;
import xyz.lanvilia.millr.util.AsmApi;

public class MillrClassVisitor<T extends ClassVisitor> extends ClassVisitor implements AsmApi {

	/**
	 * The name of the class.
	 */
	String nameClass;

	/**
	 * The class visitor this visitor delegates to.
	 */
	T cv;

	public MillrClassVisitor() {
		// With a null delegate, ASM's base visitor forwards nothing and its visitMethod returns
		// null, so the wrappers built here pass instructions nowhere and cv stays null.
		super(Opcodes.ASM7, null);
	}

	public MillrClassVisitor(T classVisitor) {
		super(Opcodes.ASM7, classVisitor);
		// cv keeps the delegate under its generic type T, while the base class keeps its own
		// reference typed as ClassVisitor.
		cv = classVisitor;
	}

	@Override
	public void visit(final int version, final int access, final String name, final String signature,
			final String superName, final String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		// getMethodIdentifier reads this field, so methods visited before any visit call report
		// the class as null.
		this.nameClass = name;
	}

	@Override
	public MillrMethodVisitor visitMethod(final int access, final String name, final String descriptor,
			final String signature, final String[] exceptions) {
		// The name and descriptor are captured here because later instruction callbacks do not
		// carry them, yet every message needs them.
		return new MillrMethodVisitor<>(super.visitMethod(access, name, descriptor, signature, exceptions), name,
				descriptor);
	}

	/**
	 * Forwards each instruction to the wrapped method visitor; if that throws, it emits a warning
	 * carrying the method identifier and last line number, then rethrows the same throwable so the
	 * failure still propagates.
	 */
	public class MillrMethodVisitor<U extends MethodVisitor> extends MethodVisitor {

		/**
		 * The line number of the bytecode currently being visited.
		 */
		int lineNumber = 0;

		/**
		 * The method visitor this visitor delegates to.
		 */
		U mv;

		/**
		 * The name of the method currently being visited.
		 */
		final String methodName;

		/**
		 * The descriptor of the method currently being visited.
		 */
		final String methodDesc;

		/**
		 * Emit an informational message.
		 * 
		 * @param info the message text
		 */
		public void inform(String info) {
			// Layout is method identifier, then the last line number seen, then the text;
			// lineNumber stays 0 until the first visitLineNumber call.
			MessageUtil.message("In method" + this.getMethodIdentifier() + "\n" + "at " + this.lineNumber + "\n" + info)
					.emit();
		}

		/**
		 * Emit a warning.
		 * 
		 * @param pb the problem description
		 */
		public void warning(String pb) {
			MessageUtil.warning("In method" + this.getMethodIdentifier() + "\n" + "Potential problem at " + this.lineNumber + "\n" + pb + "\n")
					.emit();
		}

		/**
		 * Emit an error report.
		 * 
		 * @param t the cause
		 * @param m the error description
		 */
		public void error(Throwable t, String m) {

			// Same layout as warning, but the cause is passed along and the message is finished
			// with report instead of emit.
			MessageUtil
					.error(t, "In method" + this.getMethodIdentifier() + "\n" +
			"Potential problem at " + this.lineNumber + "\n" + m + "\n")
					.report();
		}

		private String getMethodIdentifier() {
			// Example: method run with descriptor ()V in class a/B gives a/B:run:()V.
			return nameClass + ":" + methodName + ":" + methodDesc;
		}

		public MillrMethodVisitor(U methodVisitor, String name, String descriptor) {
			super(Opcodes.ASM7, methodVisitor);
			this.methodDesc = descriptor;
			this.methodName = name;
			// mv keeps the delegate under its generic type U, while the base class holds it as a
			// plain MethodVisitor.
			mv = methodVisitor;
		}

		@Override
		public void visitInsn(int opcode) {
			try {
				// The message of the caught throwable may be null, in which case the warning text
				// ends in null.
				super.visitInsn(opcode);
			} catch (Throwable t) {
				this.warning(t.getMessage());
				// Catching Throwable and rethrowing needs no throws clause, because Java's precise
				// rethrow lets only the unchecked exceptions and errors of the try escape.
				throw t;
			}
		}

		@Override
		public void visitIntInsn(int opcode, int operand) {
			try {
				// Each following override repeats the same warn-then-rethrow wrapping around its
				// forwarded call.
				super.visitIntInsn(opcode, operand);
			} catch (Throwable t) {
				this.warning(t.getMessage());
				throw t;

			}

		}

		@Override
		public void visitVarInsn(int opcode, int var) {

			try {
				super.visitVarInsn(opcode, var);
			} catch (Throwable t) {
				this.warning(t.getMessage());
				throw t;
			}
		}

		@Override
		public void visitTypeInsn(int opcode, String type) {

			try {

				super.visitTypeInsn(opcode, type);
			} catch (Throwable t) {

				this.warning(t.getMessage());
				throw t;
			}
		}

		@Override
		public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
			try {
				super.visitFieldInsn(opcode, owner, name, descriptor);
			} catch (Throwable t) {
				this.warning(t.getMessage());
				throw t;
			}
		}

		@Override
		public void visitMethodInsn(int opcode, String owner, String name, String descriptor) {
			try {
				super.visitMethodInsn(opcode, owner, name, descriptor);
			} catch (Throwable t) {
				this.warning(t.getMessage());
				throw t;
			}
		}

		@Override
		public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {

			try {
				// Five-argument form, carrying whether the owner is an interface; wrapped like the
				// four-argument overload above.
				super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
			} catch (Throwable t) {
				this.warning(t.getMessage());
				throw t;
			}
		}

		@Override
		public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle,
				Object... bootstrapMethodArguments) {

			try {
				super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
			} catch (Throwable t) {
				this.warning(t.getMessage());
				throw t;
			}
		}

		@Override
		public void visitJumpInsn(int opcode, Label label) {

			try {
				super.visitJumpInsn(opcode, label);
			} catch (Throwable t) {
				this.warning(t.getMessage());
				throw t;
			}
		}

		@Override
		public void visitLabel(Label label) {

			try {
				super.visitLabel(label);
			} catch (Throwable t) {
				this.warning(t.getMessage());
				throw t;
			}
		}

		@Override
		public void visitLdcInsn(Object value) {
			try {
				super.visitLdcInsn(value);
			} catch (Throwable t) {
				this.warning(t.getMessage());
				throw t;
			}
		}

		@Override
		public void visitIincInsn(int var, int increment) {
			try {
				super.visitIincInsn(var, increment);
			} catch (Throwable t) {
				this.warning(t.getMessage());
				throw t;
			}
		}

		@Override
		public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {

			try {
				// labels holds one target per key from min to max, with dflt for keys outside that
				// range.
				super.visitTableSwitchInsn(min, max, dflt, labels);
			} catch (Throwable t) {
				this.warning(t.getMessage());
				throw t;
			}
		}

		@Override
		public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
			try {
				super.visitLookupSwitchInsn(dflt, keys, labels);
			} catch (Throwable t) {
				this.warning(t.getMessage());
				throw t;
			}
		}

		@Override
		public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
			try {
				super.visitMultiANewArrayInsn(descriptor, numDimensions);
			} catch (Throwable t) {
				this.warning(t.getMessage());
				throw t;
			}
		}

		@Override
		public void visitLineNumber(int line, Label start) {
			// Set before forwarding, so warnings from the instructions that follow report this
			// line.
			this.lineNumber = line;
			super.visitLineNumber(line, start);
		}

	}
}
