/*
 * Keeps an ASM ClassReader as a CacheableWritableResource, written to and read from its file by
 * the handler WriterReaderClassReader supplies.
 */
package xyz.lanvilia.millr;

import java.io.File;

import org.objectweb.asm.ClassReader;

public class CacheableClassReader extends CacheableWritableResource<ClassReader,WriterReaderClassReader>{

	public CacheableClassReader(ClassReader resource, File writeablePath) {
		super(resource, WriterReaderClassReader.getWriterReaderClassReader(), writeablePath);
	}
	
}
