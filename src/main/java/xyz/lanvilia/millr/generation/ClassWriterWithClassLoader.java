/*
 * Gives ASM's ClassWriter a chosen class loader, which the writer uses to load classes when
 * COMPUTE_FRAMES needs the common superclass of two types.
 */
package xyz.lanvilia.millr.generation;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * A ClassWriter whose frame computation loads classes through the given class loader.
 */
public class ClassWriterWithClassLoader extends ClassWriter {

	private final ClassLoader classLoader;

	public ClassWriterWithClassLoader(int flags, ClassLoader classLoader) {
		super(flags);
		this.classLoader = classLoader;
	}

	public ClassWriterWithClassLoader(ClassReader classReader, int flags, ClassLoader classLoader) {
		super(classReader, flags);
		this.classLoader = classLoader;
	}

	/**
	 * Replaces the loader that ASM would otherwise take from the writer's own class.
	 */
	@Override
	protected ClassLoader getClassLoader() {
		return classLoader;
	}
}
