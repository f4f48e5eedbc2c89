/*
 * Tests ClassPathAnalyzer in two ways, through a full Mill run and on its own. Packages that
 * depend on each other in a cycle must be reported as one group. A library jar that the project
 * calls must be listed as a class-path entry that is not milled, while JDK classes must never be
 * listed.
 */
package xyz.lanvilia.millr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassPathAnalyzerTest {

	@Test
	void reportGroupsPackageCyclesAndNamesTheLibraryJar(@TempDir Path dir) throws Exception {
		Path project = TestProjects.compile(dir.resolve("in"),
				"package tool; public class Tool { public static int twice(int x) { return 2 * x; } }",
				"package a; public class A { public static void main(String[] args) { System.out.println(b.B.value()); }"
						+ " public static int base() { return tool.Tool.twice(21); } }",
				"package b; public class B { public static int value() { return a.A.base(); } }");
		// Tool is copied into a jar and its class file is deleted, so the tool package is reached
		// only through the library and not as part of the project.
		Path library = dir.resolve("tool.jar");
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(library))) {
			jar.putNextEntry(new JarEntry("tool/Tool.class"));
			jar.write(Files.readAllBytes(project.resolve("tool/Tool.class")));
		}
		Files.delete(project.resolve("tool/Tool.class"));

		// The test's own class path keeps millr and its dependencies reachable, and the jar is
		// appended as the last entry.
		String classPath = String.join(File.pathSeparator,
				System.getProperty("java.class.path").split(File.pathSeparator)) + File.pathSeparator + library;
		String run = TestProjects.runJava(classPath,
				"xyz.lanvilia.millr.Mill", dir.resolve("out").toString(), project.toString());
		// A and B call each other, so they form one group, and the order inside the group is not
		// fixed. The dependencies are tool, through A.base, and java/io, through the PrintStream
		// of System.out.
		assertTrue(run.contains("  [a, b] depends on [java/io] [java/lang] [tool]\n")
				|| run.contains("  [b, a] depends on [java/io] [java/lang] [tool]\n"), run);
		assertTrue(run.contains("== Class-path entries that the project uses and millr does not mill\n  "
				+ library + "\n=="), run);
		assertFalse(run.contains("NULL") || run.contains("Cannot find"), run);
	}

	@Test
	void aCycleOfThreePackagesIsOneGroupAndTheJdkIsNoEntry(@TempDir Path dir) throws Exception {
		// A, B and C point to each other in a ring through fields. D only points into the ring, so
		// D stays a group of its own.
		Mill mill = TestProjects.mill(TestProjects.compile(dir,
				"package a; public class A { b.B next; }", "package b; public class B { c.C next; }",
				"package c; public class C { a.A next; }", "package d; public class D { a.A first; }"));
		ClassPathAnalyzer analyzer = new ClassPathAnalyzer(mill.pci);
		// The analysis runs inside capture, and the second captured string must stay empty
		// afterwards.
		String[] messages = TestProjects.capture(() -> {
			Map<Node<List<String>>, Set<String>> groups = analyzer.getDependenciesMap();
			assertEquals(Set.of("[a, b, c]", "[d]"), groups.keySet().stream()
					.map(group -> new TreeSet<>(group.node).toString()).collect(Collectors.toSet()));
			// getNonMilledPath throws IOException, which the lambda cannot pass on, so it is
			// rethrown as an AssertionError.
			try {
				// Every class here comes from the project or the JDK, so no entry is expected.
				assertEquals(0, analyzer.getNonMilledPath().length);
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
		assertEquals("", messages[1]);
	}
}
