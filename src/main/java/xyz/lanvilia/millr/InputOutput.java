/*
 * Moves class bytes from ASM writers to disk or back into readers. Writing a file first creates
 * any missing parent folders.
 */
package xyz.lanvilia.millr;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class InputOutput {

	/**
	 * Writes the class to the file, creating its folders.
	 */
	public static void writeClassWriter(ClassWriter cw, File file) throws IOException {
		// The path is made absolute first, so that even a bare file name has a parent folder.
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), cw.toByteArray());
	}

	public static ClassReader fromWriterToReader(ClassWriter cw) {
		return new ClassReader(cw.toByteArray());
	}
}
