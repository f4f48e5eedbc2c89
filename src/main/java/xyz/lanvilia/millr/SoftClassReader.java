package xyz.lanvilia.millr;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.objectweb.asm.ClassReader;

/**
 * A class reader held in memory until the JVM needs the room; it is then written to a temporary
 * file and read back from there.
 */
public class SoftClassReader extends CacheableClassReader {

	private final String className;

	public SoftClassReader(ClassReader classReader) {
		super(classReader, newTemporaryFile());
		className = classReader.getClassName();
	}

	private static File newTemporaryFile() {
		try {
			File file = File.createTempFile("millr", ".class");
			// Only the name is kept: the file exists once the reader is written to it.
			file.delete();
			return file;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String getClassName() {
		return className;
	}

	public ClassReader getValue() {
		try {
			return get();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
