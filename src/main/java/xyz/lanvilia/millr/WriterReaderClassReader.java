/*
 * Singleton that saves an ASM ClassReader by replaying it into a ClassWriter and writing the bytes
 * to a file, and loads a ClassReader back from a file.
 */
package xyz.lanvilia.millr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class WriterReaderClassReader implements WriterReader<ClassReader> {

    private WriterReaderClassReader() {}

    private static WriterReaderClassReader instance = new WriterReaderClassReader();

    @Override
    public void write(ClassReader cr, File f) throws IOException {
        ClassWriter cw = new ClassWriter(0);
        // Flags 0 on both sides copy the class as is, with no frames or max values recomputed and
        // nothing skipped.
        cr.accept(cw, 0);
        InputOutput.writeClassWriter(cw, f);
        // The written file is removed when the JVM exits normally.
        f.deleteOnExit();
    }

    @Override
    public ClassReader read(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            return new ClassReader(in);
        }
    }
    
    public static WriterReaderClassReader getWriterReaderClassReader() {
        return instance;
    }

}
