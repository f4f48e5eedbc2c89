/*
 * Runs Mill.start in this JVM through TestProjects and checks its exit codes and printed output.
 * One test mills the example project and requires the milled classes, run in a fresh JVM, to print
 * exactly what the original prints. The other feeds bad arguments and inputs and checks each
 * error's code and message.
 */
package xyz.lanvilia.millr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MillTest {

	@Test
	void milledExamplePrintsWhatTheOriginalPrints() throws Exception {
		// Each run is {exit code, standard output, standard error}, and the example is milled only
		// once per JVM and shared.
		String[] run = TestProjects.milledExample();
		assertEquals("0", run[0], run[2]);
		assertFalse(run[2].contains("SEVERE") || run[2].contains("Exception"), run[2]);
		assertTrue(run[1].contains("== Call counts"), run[1]);

		String original = TestProjects.runJava(Path.of("target", "example").toString(), "example.Main");
		// Checking the original's last line keeps two runs that fail in the same way from passing
		// the equality below.
		assertTrue(original.endsWith("inner class reads 4\n"), original);
		assertEquals(original, TestProjects.runJava(TestProjects.MILLED_EXAMPLE + File.pathSeparator
				+ Path.of("target", "classes"), "example.Main"));
	}

	@Test
	void mistakesEndTheRunWithTheirMessage(@TempDir Path dir) throws Exception {
		String[] noArguments = TestProjects.start();
		assertEquals("2", noArguments[0]);
		assertTrue(noArguments[2].startsWith("usage: "), noArguments[2]);
		assertEquals("2", TestProjects.start(dir.resolve("out").toString())[0]);

		Path empty = Files.createDirectories(dir.resolve("empty"));
		String[] noClass = TestProjects.start(dir.resolve("out").toString(), empty.toString());
		assertEquals("1", noClass[0]);
		assertEquals("No class to mill in " + empty + "\n", noClass[2]);

		Path one = TestProjects.compile(dir.resolve("one"), "package p; class A {}");
		Path two = TestProjects.compile(dir.resolve("two"), "package p; class A {}");
		String[] duplicate = TestProjects.start(dir.resolve("out").toString(), one.toString(), two.toString());
		assertEquals("1", duplicate[0]);
		assertTrue(duplicate[2].startsWith("The class p/A is in two inputs"), duplicate[2]);
	}
}
