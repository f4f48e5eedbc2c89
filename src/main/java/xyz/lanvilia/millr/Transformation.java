package xyz.lanvilia.millr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;

/**
 * A pass over every class of the project: one Instance per class, each reading the class and
 * writing its transformed version back into the project.
 */
public abstract class Transformation {

	ProjectClassesInput pci;
	final List<Instance<? extends ClassVisitor>> instances = new ArrayList<>();

	public Transformation() {
	}

	public Transformation(ProjectClassesInput pci) {
		carryConstruction(pci);
	}

	protected abstract String getNameOfTheTransformation();

	public abstract Instance<? extends ClassVisitor> getNewInstance(Map.Entry<String, RuntimeClassUnit> entry);

	/**
	 * Creates one Instance for each class the project holds now.
	 */
	void carryConstruction(ProjectClassesInput pci) {
		this.pci = pci;
		for (Map.Entry<String, RuntimeClassUnit> entry : pci.classReaders.entrySet()) {
			instances.add(getNewInstance(entry));
		}
	}

	/**
	 * Runs every Instance and puts the classes it gives, generated ones included, into the
	 * project.
	 */
	void carryTransformation() {
		for (Instance<? extends ClassVisitor> instance : instances) {
			instance.transform();
			for (SoftClassReader output : instance.get()) {
				pci.put(output);
			}
		}
	}

	public abstract static class Instance<T extends ClassVisitor> {
		final Map.Entry<String, RuntimeClassUnit> entry;
		final SoftClassReader cr;
		MillrClassVisitor<T> cv;
		MillrClassWriter cw;
		SoftClassReader softOutput;

		public Instance(Map.Entry<String, RuntimeClassUnit> entry) {
			this.entry = entry;
			this.cr = entry.getValue().classReader;
		}

		protected abstract Function<ClassVisitor, ? extends MillrClassVisitor<T>> getClassTransformer();

		protected abstract MillrClassWriter getClassWriter();

		/**
		 * @return a visitor placed before the class writer, or null for none
		 */
		protected abstract ClassVisitor getClassVisitorChecker();

		protected abstract void classTransformerToClassWriter();

		void transform() {
			if (cw == null) {
				cw = getClassWriter();
			}
			ClassVisitor checker = getClassVisitorChecker();
			cv = getClassTransformer().apply(checker == null ? cw : checker);
			cr.getValue().accept(cv, ClassReader.EXPAND_FRAMES);
			classTransformerToClassWriter();
			softOutput = new SoftClassReader(InputOutput.fromWriterToReader(cw));
		}

		public Set<SoftClassReader> get() {
			return Collections.singleton(softOutput);
		}
	}
}
