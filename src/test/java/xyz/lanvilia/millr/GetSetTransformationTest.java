/*
 * Tests the field accessor passes. In the milled example, Account gains a getter and a setter for
 * each of its fields, Main reaches model fields only through them, and the report names a JDK
 * field access together with its source line. On a small class, some accesses stay direct:
 * constructor writes, writes to this, and reads of static final values. Accesses to another object
 * or to a plain static become accessor calls, and a final field gets a getter only. Once loaded,
 * the accessors return what was set.
 */
package xyz.lanvilia.millr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

class GetSetTransformationTest {

	@Test
	void fieldsOfOtherObjectsAreReachedThroughAccessors() throws Exception {
		String report = TestProjects.milledExample()[1];
		Path milled = Path.of(TestProjects.MILLED_EXAMPLE);
		List<String> accountMethods = TestProjects.classNode(milled, "example/model/Account").methods.stream()
				.map(mn -> mn.name + mn.desc).collect(Collectors.toList());
		for (String field : new String[] { "owner:Ljava/lang/String;", "count:I", "total:J", "rate:D", "opened:I" }) {
			String[] nameAndDesc = field.split(":");
			String accessor = "_millr_example_model_Account_" + nameAndDesc[0];
			assertTrue(accountMethods.contains(accessor + "get()" + nameAndDesc[1]), field);
			assertTrue(accountMethods.contains(accessor + "set(" + nameAndDesc[1] + ")V"), field);
		}
		MethodNode fields = method(TestProjects.classNode(milled, "example/Main"), "fields");
		assertEquals(List.of(), instructions(fields, FieldInsnNode.class).stream()
				.filter(insn -> insn.owner.startsWith("example/model")).map(insn -> insn.name)
				.collect(Collectors.toList()));
		// The setter is called on SavingsAccount but still names Account, because accessor names
		// use the class that declares the field.
		assertTrue(instructions(fields, MethodInsnNode.class).stream()
				.anyMatch(insn -> insn.owner.equals("example/model/SavingsAccount")
						&& insn.name.equals("_millr_example_model_Account_countset")));

		// The expected line is looked up in the example's source, which is read relative to the
		// working directory. indexOf is zero-based, hence the added 1.
		List<String> source = Files.readAllLines(Path.of("example", "example", "Main.java"));
		int line = 1 + source.indexOf(source.stream().filter(l -> l.contains("System.out.println(account.describe()"))
				.findFirst().get());
		// The report must record the access to System.out together with the method and the source
		// line.
		assertTrue(report.contains("example/Main:fields:()V at line " + line
				+ " accesses java/lang/System.out:Ljava/io/PrintStream;"), report);
	}

	@Test
	void ownFieldsAndValuesStayDirectOthersGoThroughAccessorsThatVerify(@TempDir Path dir) throws Exception {
		Mill mill = TestProjects.mill(TestProjects.compile(dir, "package p; public class F {"
				+ " long l; double d; final int fin; static long s; static final String K = new String(\"k\");"
				+ " F(long l) { this.l = l; this.d = 2.0; this.fin = 3; }"
				+ " static void set(F other, long v) { other.l = v; other.d = v; s = v; }"
				+ " void own(long v) { this.l = v; }"
				+ " static int fin(F other) { return other.fin; }"
				+ " static String k() { return K; } }"));
		// Each pass puts its output classes back into pci, and each is constructed just before it
		// runs, so each pass sees the classes left by the one before.
		new ImplementMilledClassTransformation(mill.pci).carryTransformation();
		new GetSetTransformation(mill.pci).carryTransformation();
		new GetSetTransformationTwo(mill.pci).carryTransformation();

		ClassNode f = TestProjects.classNode(mill.pci.classReaders.get("p/F").getClassReader());
		// The constructor writes l, d and fin directly, in source order. own keeps this.l direct,
		// and k reads the static final K directly, since static final fields count as values.
		assertEquals(List.of("l", "d", "fin"), names(instructions(method(f, "<init>"), FieldInsnNode.class)));
		assertEquals(List.of("l"), names(instructions(method(f, "own"), FieldInsnNode.class)));
		assertEquals(List.of("K"), names(instructions(method(f, "k"), FieldInsnNode.class)));
		// set writes another object's l and d and the static s, and none of these writes may
		// remain a field instruction.
		assertEquals(List.of(), instructions(method(f, "set"), FieldInsnNode.class));
		// fin is final but not static, so reading it from another object goes through a getter,
		// and no setter is generated for it.
		assertTrue(names(instructions(method(f, "fin"), MethodInsnNode.class)).contains("_millr_p_F_finget"));
		assertFalse(f.methods.stream().anyMatch(mn -> mn.name.equals("_millr_p_F_finset")));

		// Loading the transformed classes and running them makes the JVM verify them. The
		// constructor is package-private, hence setAccessible.
		Class<?> loaded = TestProjects.loader(mill.pci).loadClass("p.F");
		Constructor<?> constructor = loaded.getDeclaredConstructor(long.class);
		constructor.setAccessible(true);
		Object object = constructor.newInstance(1L);
		// After set(object, 9): l reads 9, d reads 9.0 because the long is widened to double, and
		// the static s reads 9 when called with a null receiver.
		invoke(loaded, "set", null, object, 9L);
		assertEquals(9L, invoke(loaded, "_millr_p_F_lget", object));
		assertEquals(9.0, invoke(loaded, "_millr_p_F_dget", object));
		assertEquals(9L, invoke(loaded, "_millr_p_F_sget", null));
	}

	/**
	 * Invokes the first declared method with this name, whatever its parameters, so the name must
	 * be unique in the class. Pass null as the receiver for a static method.
	 */
	private static Object invoke(Class<?> owner, String name, Object receiver, Object... args) throws Exception {
		for (Method method : owner.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(receiver, args);
			}
		}
		throw new AssertionError(name);
	}

	private static MethodNode method(ClassNode cn, String name) {
		return cn.methods.stream().filter(mn -> mn.name.equals(name)).findFirst().get();
	}

	/**
	 * Keeps only the instructions of the given kind, in code order.
	 */
	private static <T extends AbstractInsnNode> List<T> instructions(MethodNode mn, Class<T> kind) {
		return Arrays.stream(mn.instructions.toArray()).filter(kind::isInstance).map(kind::cast)
				.collect(Collectors.toList());
	}

	private static List<String> names(List<? extends AbstractInsnNode> insns) {
		return insns.stream().map(insn -> insn instanceof FieldInsnNode ? ((FieldInsnNode) insn).name
				: ((MethodInsnNode) insn).name).collect(Collectors.toList());
	}
}
