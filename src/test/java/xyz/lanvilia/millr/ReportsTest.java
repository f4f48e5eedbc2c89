/*
 * Checks what milling reports: log records on standard error and the report on standard output.
 * Each log record names its method as "In method" followed by owner:name:descriptor, and often a
 * source line. Most tests compile a tiny project into a temporary folder and run Mill.start over
 * it. One test instead drives MillrClassVisitor directly with ASM to see how it handles a failing
 * visit.
 */
package xyz.lanvilia.millr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;

class ReportsTest {

	@Test
	void certificationReportsStaticAccessesAndWarnsOfReflection(@TempDir Path dir) throws Exception {
		Path project = TestProjects.compile(dir.resolve("in"), "package p; public class R {\n"
				+ " static int shared;\n"
				+ " public static Object call(Object o) throws Exception {\n"
				+ "  shared++;\n"
				+ "  java.lang.reflect.Method m = R.class.getDeclaredMethod(\"call\", Object.class);\n"
				+ "  return m.invoke(null, Math.abs(1));\n"
				+ " } }");
		String messages = TestProjects.start(dir.resolve("out").toString(), project.toString())[2];
		// The label has no space between "method" and the internal name, because that is how the
		// messages print it.
		String method = "In methodp/R:call:(Ljava/lang/Object;)Ljava/lang/Object;\n";
		assertTrue(messages.contains("INFO: " + method + "at 4\nStatic field visited: p/R.shared:I"), messages);
		assertTrue(messages.contains("WARNING: " + method + "Potential problem at 5\n"
				+ "Method from java/lang/Class in use, might cause problems if reflections \n getDeclaredMethod:"), messages);
		assertTrue(messages.contains("WARNING: " + method + "Potential problem at 6\n"
				+ "Method from java/lang/reflect in use"), messages);
		assertTrue(messages.contains("INFO: " + method + "at 6\nStatic method call"), messages);
	}

	@Test
	void callCountsSeparateMilledFromApiMethods(@TempDir Path dir) throws Exception {
		Path project = TestProjects.compile(dir.resolve("in"), "package p; public class C { int count;"
				+ " int value() { return 1; }"
				+ " public static int run(C c, String s) { return c.value() + c.count + s.length() + Math.abs(-1); } }");
		String report = TestProjects.start(dir.resolve("out").toString(), project.toString())[1];
		// c.value() and the getter of c.count are milled; s.length() is the API's; static calls
		// and constructors are not counted.
		assertTrue(report.contains("calls to milled methods: 2\n  calls to API methods: 1\n"), report);
	}

	@Test
	void visibilityConflictsAndPackagePrivateMethodsOutsideTheProjectAreReported(@TempDir Path dir)
			throws Exception {
		// Sub.hook matches the package-private Base.hook by name and descriptor but sits in
		// another package, so it does not override it. The pair may be reported in either order,
		// hence both checks below.
		Path project = TestProjects.compile(dir.resolve("in"), "package a; public class Base { void hook() {} }",
				"package b; public class Sub extends a.Base { void hook() {} }",
				"package b; public class Names extends java.util.ArrayList<String> {}");
		String report = TestProjects.start(dir.resolve("out").toString(), project.toString())[1];
		assertTrue(report.contains("  b/Sub:hook:()V <-> a/Base:hook:()V\n")
				|| report.contains("  a/Base:hook:()V <-> b/Sub:hook:()V\n"), report);
		assertTrue(report.contains("  b/Names\n"), report);
		assertTrue(report.contains("    b/Names inherits the package-private method "
				+ "java/util/ArrayList:elementData:(I)Ljava/lang/Object; of a class outside the project"), report);
	}

	@Test
	void aFailingVisitIsWarnedAboutWithItsPlaceThenRethrown(@TempDir Path dir) throws Exception {
		Path project = TestProjects.compile(dir, "package p; public class S {\n static int size(String s) {\n"
				+ "  return s.length();\n } }");
		// The class goes straight to a MillrClassVisitor that wraps a plain ASM visitor, with no
		// Mill run.
		ClassReader cr = new ClassReader(Files.readAllBytes(project.resolve("p/S.class")));
		MillrClassVisitor<ClassVisitor> visitor = new MillrClassVisitor<>(new ClassVisitor(Opcodes.ASM9) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				return new MethodVisitor(Opcodes.ASM9) {
					@Override
					public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
						if (name.equals("length")) {
							throw new IllegalStateException("refused " + name);
						}
					}
				};
			}
		});
		// assertThrows proves the exception leaves accept after the warning is logged; element 1
		// of capture's result is standard error.
		String messages = TestProjects.capture(() -> assertThrows(IllegalStateException.class, () -> cr.accept(visitor, 0)))[1];
		assertTrue(messages.contains("WARNING: In methodp/S:size:(Ljava/lang/String;)I\nPotential problem at 3\n"
				+ "refused length\n"), messages);
	}

	@Test
	void aLambdaThatCannotBeRemovedIsReportedAndKept(@TempDir Path dir) throws Exception {
		// Lib::go compiles to an invokedynamic in User.make, and deleting Lib.class leaves milling
		// without the method the lambda targets.
		Path project = TestProjects.compile(dir.resolve("in"), "package p; public class Lib { static void go() {} }",
				"package p; public class User { public static Runnable make() { return Lib::go; } }");
		Files.delete(project.resolve("p/Lib.class"));
		String[] run = TestProjects.start(dir.resolve("out").toString(), project.toString());
		assertEquals("0", run[0], run[2]);
		assertTrue(run[2].contains("SEVERE: In methodp/User:make:()Ljava/lang/Runnable;\nPotential problem at 1\n"
				+ "Impossible to create lambda"), run[2]);
		assertTrue(TestProjects.classNode(dir.resolve("out"), "p/User").methods.stream()
				.flatMap(mn -> Arrays.stream(mn.instructions.toArray()))
				.anyMatch(insn -> insn instanceof InvokeDynamicInsnNode));
	}
}
