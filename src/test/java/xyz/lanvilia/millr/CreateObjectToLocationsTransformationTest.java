/*
 * Checks that creating objects of project classes goes through generated wrappers. In the milled
 * example, Main must construct no example/model object directly. Each named class must be built by
 * a millrRemoteWrapper that constructs a CopiableSupplier and calls the given supply method. On a
 * small project, the milled code must return the same result as the original, even with long and
 * double arguments and with values already on the stack below the new object.
 */
package xyz.lanvilia.millr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

import xyz.lanvilia.millr.ImplementRemoteTransformation.Location;

class CreateObjectToLocationsTransformationTest {

	@Test
	void namedClassesAreCreatedThroughTheirLocation() throws Exception {
		TestProjects.milledExample();
		Path milled = Path.of(TestProjects.MILLED_EXAMPLE);
		ClassNode main = TestProjects.classNode(milled, "example/Main");
		List<MethodInsnNode> calls = main.methods.stream().flatMap(mn -> Arrays.stream(mn.instructions.toArray()))
				.filter(insn -> insn instanceof MethodInsnNode).map(insn -> (MethodInsnNode) insn)
				.collect(Collectors.toList());
		// JDK classes such as StringBuilder are still constructed directly, so only project
		// classes are routed through wrappers.
		assertTrue(calls.stream().noneMatch(call -> call.name.equals("<init>") && call.owner.startsWith("example/model")));
		assertTrue(calls.stream().anyMatch(call -> call.name.equals("<init>") && call.owner.equals("java/lang/StringBuilder")));

		// Each entry pairs a class with the method name its wrapper must invoke.
		for (String created : new String[] { "Account:supplyRemote", "SavingsAccount:supplyLocal" }) {
			String[] classAndMethod = created.split(":");
			// A wrapper is found by its name prefix and by its return type, since its descriptor
			// ends with the class's simple name.
			MethodNode wrapper = main.methods.stream()
					.filter(mn -> mn.name.startsWith("millrRemoteWrapper") && mn.desc.endsWith("/" + classAndMethod[0] + ";"))
					.findFirst().get();
			assertTrue(calls.stream().anyMatch(call -> call.name.equals(wrapper.name)));
			// The first INVOKESPECIAL in the wrapper is taken as the supplier's constructor, and
			// its owner must implement CopiableSupplier.
			MethodInsnNode newSupplier = (MethodInsnNode) Arrays.stream(wrapper.instructions.toArray())
					.filter(insn -> insn.getOpcode() == Opcodes.INVOKESPECIAL).findFirst().get();
			assertTrue(TestProjects.classNode(milled, newSupplier.owner).interfaces
					.contains("xyz/lanvilia/mokapot/CopiableSupplier"));
			assertTrue(Arrays.stream(wrapper.instructions.toArray()).anyMatch(insn -> insn instanceof MethodInsnNode
					&& ((MethodInsnNode) insn).name.equals(classAndMethod[1])));
		}
	}

	@Test
	void longAndDoubleArgumentsAndTheValuesBelowTheNewAreKept(@TempDir Path dir) throws Exception {
		// Point's constructor takes a double and a long, and each takes two stack slots. make
		// passes new Point(...) as the middle argument of join, so the long 5L is already on the
		// stack below the new object when that object is created.
		Path project = TestProjects.compile(dir,
				"package p; public class Point { final String text;"
						+ " public Point(double y, long x, String name) { text = name + x + '/' + y; } }",
				"package p; public class User {"
						+ " static String join(long before, Object point, double after) { return before + \" \" + ((Point) point).text + \" \" + after; }"
						+ " public static String make() { return join(5L, new Point(1.5, 7L, \"p\"), 2.5) + new Point(-1.0, 9L, \"q\").text; } }");
		// The result of the unmilled classes, traced: join gives "5 p7/1.5 2.5", and the second
		// Point adds "q9/-1.0".
		Object original = new URLClassLoader(new URL[] { project.toUri().toURL() }).loadClass("p.User")
				.getMethod("make").invoke(null);
		assertEquals("5 p7/1.5 2.5q9/-1.0", original);

		Mill mill = TestProjects.mill(project);
		// Only p/Point is given a location. CreateVisibleWrapper then runs with the set of methods
		// returned by ImplementRemoteTransformation.
		new CreateObjectToLocationsTransformation(mill.pci, Map.of("p/Point", Location.Remote)).carryTransformation();
		new CreateVisibleWrapper(mill.pci, ImplementRemoteTransformation.getSetMethodsToWrapandFlush())
				.carryTransformation();

		// The generated supplier class is named after User, with a $millrCopiableSupplier suffix.
		assertTrue(mill.pci.classReaders.keySet().stream().anyMatch(name -> name.startsWith("p/User$millrCopiableSupplier")));
		assertEquals(original, TestProjects.loader(mill.pci).loadClass("p.User").getMethod("make").invoke(null));
	}
}
