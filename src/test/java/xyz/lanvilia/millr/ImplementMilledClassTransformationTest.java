/*
 * Checks that ImplementMilledClassTransformation marks every class of the project with the milled
 * annotation, including a class generated by lambda removal. The mark must appear both in the
 * class bytes and in ClassDataBase.
 */
package xyz.lanvilia.millr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.ClassNode;

class ImplementMilledClassTransformationTest {

	@Test
	void marksEveryClassGeneratedOnesIncludedAsMilled(@TempDir Path dir) throws Exception {
		Mill mill = TestProjects.mill(TestProjects.compile(dir,
				"package p; public class A { Runnable r = () -> System.out.println(); }"));
		assertFalse(ClassDataBase.getClassData("p/A").isMilled());

		// Lambda removal adds a class for the lambda, so the project holds A and one generated
		// class when the marking runs.
		new LambdaRemovalTransformation(mill.pci).carryTransformation();
		new CreateVisibleWrapper(mill.pci, LambdaRemovalTransformation.getSetMethodsToWrapandFlush()).carryTransformation();
		new ImplementMilledClassTransformation(mill.pci).carryTransformation();

		// The generated class is counted here, so the loop below checks it too.
		assertEquals(2, mill.pci.classReaders.size());
		for (String className : mill.pci.classReaders.keySet()) {
			ClassNode cn = TestProjects.classNode(mill.pci.classReaders.get(className).getClassReader());
			assertTrue(cn.visibleAnnotations.stream().anyMatch(a -> a.desc.equals(ClassDataBase.MILLED_ANNOTATION)),
					className);
			assertTrue(ClassDataBase.getClassData(className).isMilled(), className);
		}
	}
}
