package xyz.lanvilia.millr;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class VisibilityChangeProtectedTransformation {

	/**
	 * Writes the body of a wrapper: it calls the method with the wrapper's own arguments (and
	 * receiver, unless static) and returns its result.
	 */
	static void wrapMethod(ImplementRemoteTransformation.ArgCall mp, MethodVisitor mv) {
		int slot = 0;
		if (mp.opcode != Opcodes.INVOKESTATIC) {
			mv.visitVarInsn(Opcodes.ALOAD, slot++);
		}
		for (Type arg : Type.getArgumentTypes(mp.desc)) {
			mv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
			slot += arg.getSize();
		}
		mv.visitMethodInsn(mp.opcode, mp.nameClass, mp.name, mp.desc, mp.isInterface);
		mv.visitInsn(Type.getReturnType(mp.desc).getOpcode(Opcodes.IRETURN));
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}
}
