package xyz.lanvilia.millr;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * A class of the project, in its current state.
 */
public class RuntimeClassUnit {

	SoftClassReader classReader;

	/**
	 * Whether ASM can recompute this class's frames with Mill's class loader.
	 */
	public final boolean computeFrameOK;

	RuntimeClassUnit(SoftClassReader classReader) {
		this.classReader = classReader;
		computeFrameOK = Mill.tryMethodCall(() -> {
			classReader.getValue().accept(new MillrClassWriter(ClassWriter.COMPUTE_FRAMES), 0);
			return true;
		}).isPresent();
	}

	public ClassReader getClassReader() {
		return classReader.getValue();
	}
}
