/*
 * Tests SoftClassReader, which keeps a ClassReader behind the soft reference in its softReference
 * field. Once that reference is enqueued, its bytes are written to getFile(); getValue reads them
 * back and installs a new reference, and discard removes the file. The tests enqueue the reference
 * themselves and then poll or sleep, since the file appears after the enqueue returns.
 */
package xyz.lanvilia.millr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

class SoftClassReaderTest {

	/**
	 * A class as the passes hand it on: written by ASM.
	 */
	private static byte[] classBytes(Class<?> c) throws Exception {
		// With flags 0, ASM copies the class without recomputing frames or sizes, giving the exact
		// bytes that the written file is compared with below.
		ClassWriter cw = new ClassWriter(0);
		new ClassReader(c.getName()).accept(cw, 0);
		return cw.toByteArray();
	}

	/**
	 * Clears the reference as the JVM does, without calling its clear(), and enqueues it.
	 */
	private static void clearAsTheJvm(Reference<?> reference) {
		// Since Java 9, enqueue both clears the referent and adds the reference to the queue it
		// was registered with, as a collection would.
		reference.enqueue();
	}

	private static boolean waitForFile(File file) throws InterruptedException {
		// Up to 100 checks 50 ms apart, about 5 seconds in all.
		for (int i = 0; i < 100 && !file.exists(); i++) {
			Thread.sleep(50);
		}
		return file.exists();
	}

	/**
	 * Whether this JVM holds the file open, as its descriptors in /proc show.
	 */
	private static boolean isOpen(File file) throws IOException {
		// toRealPath gives the form of the /proc/self/fd link targets, which name real paths; the
		// check works only where /proc exists.
		Path path = file.toPath().toRealPath();
		try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
			for (Path descriptor : descriptors) {
				if (Files.isSymbolicLink(descriptor) && Files.readSymbolicLink(descriptor).equals(path)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	void aClearedReaderIsWrittenToItsFileAndReadBackThenDiscarded() throws Exception {
		byte[] bytes = classBytes(SoftClassReaderTest.class);
		SoftClassReader reader = new SoftClassReader(new ClassReader(bytes));
		Reference<?> held = reader.softReference;
		assertFalse(reader.getFile().exists());

		clearAsTheJvm(held);
		assertTrue(waitForFile(reader.getFile()), "the cleaner did not write the file");
		assertEquals(SoftClassReaderTest.class.getName().replace('.', '/'), reader.getValue().getClassName());
		assertArrayEquals(bytes, Files.readAllBytes(reader.getFile().toPath()));
		// Reading the value back replaced the cleared reference with a new one.
		assertNotSame(held, reader.softReference);
		assertFalse(isOpen(reader.getFile()), "the read left the file open");

		reader.discard();
		Thread.sleep(200);
		assertFalse(reader.getFile().exists());
	}

	@Test
	void aReaderDiscardedAfterTheJvmClearedItIsNotWrittenNorWaitedFor() throws Exception {
		SoftClassReader reader = new SoftClassReader(new ClassReader(classBytes(SoftClassReaderTest.class)));
		clearAsTheJvm(reader.softReference);
		reader.discard();
		Thread.sleep(700);
		assertFalse(reader.getFile().exists(), "the discarded value was written");
		// get must fail with IOException within five seconds rather than wait for a file that is
		// never written.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(IOException.class, reader::get));
	}

	@Test
	void aReplacedValueIsNotOverwrittenByTheOldOne() throws Exception {
		SoftClassReader reader = new SoftClassReader(new ClassReader(classBytes(SoftClassReaderTest.class)));
		Reference<?> old = reader.softReference;
		reader.setValue(new ClassReader(classBytes(TestProjects.class)));
		// The old reference is cleared only after setValue replaced it, so writing it would put
		// stale bytes in the file.
		clearAsTheJvm(old);
		Thread.sleep(500);
		assertFalse(reader.getFile().exists(), "the replaced value was written");

		clearAsTheJvm(reader.softReference);
		assertTrue(waitForFile(reader.getFile()));
		assertEquals(TestProjects.class.getName().replace('.', '/'), reader.getValue().getClassName());
		reader.discard();
	}
}
