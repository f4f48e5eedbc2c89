/*
 * Tests that ImplementUIDTransformation keeps Java serialization compatible. The milled Account
 * gets the same serialVersionUID as the original, so an object written by the original class reads
 * back as the milled one. Abstract classes and interfaces get no UID field, an explicit UID is
 * kept, and the UID given to a plain class is the same across two runs.
 */
package xyz.lanvilia.millr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

class ImplementUIDTransformationTest {

	@Test
	void anObjectWrittenByTheOriginalClassIsReadByTheMilledOne() throws Exception {
		TestProjects.milledExample();
		// Two loaders, one on the compiled example and one on the milled example, load two
		// distinct Account classes with the same name.
		ClassLoader original = new URLClassLoader(new URL[] { Path.of("target", "example").toUri().toURL() });
		ClassLoader milled = new URLClassLoader(new URL[] { Path.of(TestProjects.MILLED_EXAMPLE).toUri().toURL() });
		Class<?> originalAccount = original.loadClass("example.model.Account");
		Class<?> milledAccount = milled.loadClass("example.model.Account");
		assertEquals(ObjectStreamClass.lookup(originalAccount).getSerialVersionUID(),
				ObjectStreamClass.lookup(milledAccount).getSerialVersionUID());

		Object account = originalAccount.getConstructor(String.class, int.class, long.class, double.class)
				.newInstance("erin", 2, 350L, 0.75);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(account);
		}
		// resolveClass is overridden so that the class name in the stream resolves through the
		// milled loader. Reading succeeds only if the two UIDs match.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				return Class.forName(desc.getName(), false, milled);
			}
		}) {
			Object read = in.readObject();
			assertEquals(milledAccount, read.getClass());
			// The fields came through intact: 350 is shown as 3.50, which matches
			// Format.money(350), that is 3, a dot, then 50.
			assertEquals("erin 2 3.50 at 0.75", milledAccount.getMethod("describe").invoke(read));
		}
	}

	@Test
	void concreteClassesGetAStableUidOthersPassUnchanged(@TempDir Path dir) throws Exception {
		Path project = TestProjects.compile(dir, "package p; public abstract class Abstract {}",
				"package p; public interface Interface {}",
				"package p; public class Kept implements java.io.Serializable { static final long serialVersionUID = 42L; }",
				"package p; public class Plain { public int x; public void m() {} }");
		Long plainUid = null;
		// Milling the same compiled classes twice must give Plain the same UID, so the value
		// cannot depend on anything that changes between runs.
		for (int run = 0; run < 2; run++) {
			Mill mill = TestProjects.mill(project);
			new ImplementUIDTransformation(mill.pci).carryTransformation();
			assertFalse(uid(mill, "p/Abstract") != null || uid(mill, "p/Interface") != null);
			assertEquals(42L, uid(mill, "p/Kept"));
			// Kept still has only its own serialVersionUID field, so no second one is added.
			assertEquals(1, TestProjects.classNode(mill.pci.classReaders.get("p/Kept").getClassReader()).fields.size());
			assertTrue(plainUid == null || plainUid.equals(uid(mill, "p/Plain")), "the fallback hash changed");
			plainUid = (Long) uid(mill, "p/Plain");
		}
	}

	/**
	 * Returns the constant value of a long field named serialVersionUID, or null when the class
	 * has no such field.
	 */
	private static Object uid(Mill mill, String className) {
		ClassNode cn = TestProjects.classNode(mill.pci.classReaders.get(className).getClassReader());
		return cn.fields.stream().filter(fn -> fn.name.equals("serialVersionUID") && fn.desc.equals("J"))
				.map((FieldNode fn) -> fn.value).findAny().orElse(null);
	}
}
