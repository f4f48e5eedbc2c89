package xyz.lanvilia.millr;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.util.CheckClassAdapter;

/**
 * Checks a generated class on its way into the writer. Its methods leave the maximum stack to
 * the writer, so the data flow is not checked.
 */
public class CheckClassAdapterSpecial extends CheckClassAdapter {

	public CheckClassAdapterSpecial(ClassWriter cw) {
		super(Opcodes.ASM9, cw, false);
	}
}
