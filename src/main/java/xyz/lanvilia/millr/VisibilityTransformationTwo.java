/*
 * Checks each visited class against the methods that methodToProtected lists for its ancestors. A
 * method the class declares, other than the static initializer, is paired with an ancestor entry
 * in conflictRelation when the two are override-compatible and the class's method is private or
 * sits in another package. Ancestor entries from another package whose class is not milled are
 * reported to Mill as unsafe. The class visitor it returns changes nothing, so the work is done as
 * a side effect while the transformer is built.
 */
package xyz.lanvilia.millr;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.objectweb.asm.ClassVisitor;

import xyz.lanvilia.mokapot.util.UnorderedPair;

public class VisibilityTransformationTwo extends Transformation {

	final Map<String, List<MethodParameter>> methodToProtected;

	public VisibilityTransformationTwo(ProjectClassesInput pci, Map<String, List<MethodParameter>> methodToProtected) {
		this.methodToProtected = methodToProtected;
		// Field initializers such as conflictRelation have already run, so both fields exist
		// before carryConstruction starts.
		carryConstruction(pci);
	}

	@Override
	protected String getNameOfTheTransformation() {
		return null;
	}

	private Set<UnorderedPair<MethodParameter>> conflictRelation = new HashSet<>();

	public Set<UnorderedPair<MethodParameter>> getConflictRelation() {
		return conflictRelation;
	}

	@Override
	public Instance<? extends ClassVisitor> getNewInstance(Map.Entry<String, RuntimeClassUnit> entry) {
		return new ConflictInstance(entry);
	}

	class ConflictInstance extends Instance {

		protected ConflictInstance(Map.Entry e) {
			super(e);
		}

		@Override
		protected Function<ClassVisitor, ? extends MillrClassVisitor> getClassTransformer() {

			String nameClass = cr.getClassName();

			ClassDataBase.ClassData cd = ClassDataBase.getClassData(nameClass);

			ClassDataBase.ClassData superCd = cd;

			Set<MethodParameter> superToProtected = new HashSet<>();

			// Walks the whole superclass chain but skips the class itself; for C extends B extends
			// A, the entries of B and A are collected.
			while (superCd.getSuperClass().isPresent()) {
				superCd = superCd.getSuperClass().get().get();

				List<MethodParameter> listMp = methodToProtected.get(superCd.nameClass);

				if (listMp != null) {
					superToProtected.addAll(listMp);
				}
			}
			// Add a proper warning if a milled class has as super a non-milled class has a
			// package-private method that child will override.

			cd.getDirectMethods().values().stream()
					// unlikely to be overriden or overrideable.
					.filter(e -> !e.methodName.equals("<clinit>"))
					.forEach(e -> superToProtected.stream()
							.filter(method -> method.areOverrideCompatible(e.methodName, e.methodDesc)
									&& (e.isPrivate() || !e.cp.getPackage().equals(method.cp.getPackage())))
							.forEach(method -> conflictRelation.add(new UnorderedPair<>(e, method))));

			// Only ancestor entries from a package other than this class's are checked; an entry
			// counts as outside the project when TypeUtil reports its class as not milled.
			superToProtected.stream()
					.filter(e -> !Objects.equals(ClassDataBase.getPackageInternal(e.cp.className), cd.getPackage()))
					.forEach(e -> {
						if (TypeUtil.isNotMilled(e.cp.className)) {
							Mill.getInstance().addReasonForUnsafe(nameClass,
									new Reason.methodPackagePrivateOutsideProject(nameClass, e.methodName, e.methodDesc,
											e.cp.className));
							methodToProtected.remove(e);
						} 
					});

			// Anonymous subclass with no overrides, returned after the analysis above has filled
			// conflictRelation.
			return cv -> new MillrClassVisitor<ClassVisitor>(cv) {
			};

		}

		@Override
		protected MillrClassWriter getClassWriter() {
			return new MillrClassWriter(0);
		}

		@Override
		protected ClassVisitor getClassVisitorChecker() {
			return null;
		}

		@Override
		protected void classTransformerToClassWriter() {
		}

	}
}
