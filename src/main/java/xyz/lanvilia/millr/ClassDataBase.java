/*
 * Keeps a summary of each class, read without its code: its access flags, whether it carries the
 * milled annotation, and its declared methods and fields. Readable entries live in Mill's shared
 * classDatas map and are built once through computeIfAbsent. Unreadable entries are created fresh
 * on every call and stay empty. Generated classes enter through createDataFromWriter, which also
 * registers them with HierarchyDataBase. A superclass is returned as a supplier, so the parent is
 * read only when it is asked for.
 */
package xyz.lanvilia.millr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * What millr knows of each class: its methods, fields and whether it is milled. Classes are read
 * once, on first request, from the project or the class loader (Mill.getClassReader).
 */
public class ClassDataBase {

	/**
	 * Descriptor form of the annotation, matched against each annotation's desc.
	 */
	static final String MILLED_ANNOTATION = "Lxyz/lanvilia/millr/util/MillredClass;";

	public static ClassData getClassData(String className) {
		return getClassData(className, true);
	}

	/**
	 * @param isReadable false for a name only, with no class file: a point of view for visibility
	 */
	public static ClassData getClassData(String className, boolean isReadable) {
		// Not cached. The new entry has isRead false, so it has no members and getSuperClass
		// returns empty.
		if (!isReadable) {
			return new ClassData(className, false);
		}
		// Needs a constructed Mill, because the shared map is reached through Mill.getInstance().
		return Mill.getInstance().classDatas.computeIfAbsent(className, name -> new ClassData(name, true));
	}

	public static String getPackageInternal(String className) {
		int lastSlash = className.lastIndexOf('/');
		// For example, "a/b/C" gives "a/b", and a class with no slash, such as "C", gives "".
		return lastSlash < 0 ? "" : className.substring(0, lastSlash);
	}

	/**
	 * Registers a class that millr generated.
	 */
	public static void createDataFromWriter(ClassWriter cw) {
		ClassReader cr = InputOutput.fromWriterToReader(cw);
		// Built with false so the constructor does not look the class up by name. The data comes
		// from the writer's bytes, and put replaces any earlier entry for the same name.
		ClassData cd = new ClassData(cr.getClassName(), false);
		cd.read(cr);
		Mill.getInstance().classDatas.put(cd.nameClass, cd);
		HierarchyDataBase.getNodeClass(cr);
	}

	public static class ClassData {
		final String nameClass;
		private boolean isRead;
		private int access;
		private boolean isMilled;
		private final Map<String, MethodParameter> methods = new LinkedHashMap<>();
		private final Map<String, FieldParameter> fields = new LinkedHashMap<>();

		public ClassData(String nameClass, boolean isReadable) {
			this.nameClass = nameClass;
			if (isReadable) {
				// If the reader cannot be obtained or throws, the entry stays unread with no
				// methods or fields instead of failing.
				Mill.tryMethodCall(() -> Mill.getClassReader(nameClass)).ifPresent(this::read);
			}
		}

		private void read(ClassReader cr) {
			ClassNode cn = new ClassNode();
			// SKIP_CODE is enough here, because only declarations are recorded, not method bodies.
			cr.accept(cn, ClassReader.SKIP_CODE);
			isRead = true;
			access = cn.access;
			// Visible and invisible annotations are both checked.
			isMilled = annotations(cn.visibleAnnotations, cn.invisibleAnnotations).anyMatch(MILLED_ANNOTATION::equals);
			ClassParameter cp = new ClassParameter(nameClass);
			for (MethodNode mn : cn.methods) {
				addMethodRuntime(new MethodParameter(cp, mn.access, mn.name, mn.desc, mn.signature,
						mn.exceptions.toArray(new String[0]),
						annotations(mn.visibleAnnotations, mn.invisibleAnnotations).toArray(String[]::new)));
			}
			for (FieldNode fn : cn.fields) {
				// Keyed by name plus descriptor, so fields with the same name but different types
				// stay separate.
				fields.put(fn.name + fn.desc, new FieldParameter(this, fn.access, fn.name, fn.desc));
			}
		}

		private static Stream<String> annotations(List<AnnotationNode> visible, List<AnnotationNode> invisible) {
			// A null list, which ASM uses when there are no annotations of that kind, is skipped.
			return Stream.of(visible, invisible).filter(list -> list != null).flatMap(List::stream).map(an -> an.desc);
		}

		public void setIsMilled(boolean isMilled) {
			this.isMilled = isMilled;
		}

		public boolean isMilled() {
			return isMilled;
		}

		public boolean isInterface() {
			return (access & Opcodes.ACC_INTERFACE) != 0;
		}

		public Optional<Supplier<ClassData>> getSuperClass() {
			// An unread class reports no superclass, even if the hierarchy database knows one.
			if (!isRead) {
				return Optional.empty();
			}
			// The supplier defers getClassData for the parent until get() is called.
			return HierarchyDataBase.getNodeClass(nameClass).flatMap(node -> node.parentClass)
					.map(parent -> () -> getClassData(parent.nameClass));
		}

		/**
		 * @return the methods declared here, by name and descriptor
		 */
		public Map<String, MethodParameter> getDirectMethods() {
			return methods;
		}

		public String getPackage() {
			return getPackageInternal(nameClass);
		}

		public Collection<FieldParameter> getDirectFields() {
			return fields.values();
		}

		/**
		 * @return the fields declared here and those inherited from the superclasses
		 */
		public Collection<FieldParameter> getAllField() {
			List<FieldParameter> allFields = new ArrayList<>(getDirectFields());
			// Recursive up the superclass chain. Private fields of ancestors are dropped, but this
			// class's own private fields are kept, and a hidden field appears once per declaring
			// class.
			getSuperClass().ifPresent(superClass -> superClass.get().getAllField().stream()
					.filter(field -> !field.isPrivate()).forEach(allFields::add));
			return allFields;
		}

		/**
		 * Records a method that millr added to this class.
		 */
		public void addMethodRuntime(MethodParameter mp) {
			// A second method with the same name and descriptor replaces the first.
			methods.put(mp.methodName + mp.methodDesc, mp);
		}
	}
}
