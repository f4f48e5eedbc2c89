package xyz.lanvilia.millr;

import java.io.ObjectStreamClass;
import java.util.Objects;
import java.util.stream.Collectors;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

public class ImplementUIDTransformation extends EasyTransformation<ClassNode> {

	/**
	 * Create a transformation to modify all non-abstract classes to implement
	 * the serialVersionUID field.
	 *  The serialVersionUID is either computed based on the class or 
	 *  use the one computed by the ObjectStreamClass.
	 */
	public ImplementUIDTransformation(ProjectClassesInput pci) {
		super(pci, "Implement serialVersionUID to each class transformation",
				(rt,classVisitor) -> {
					ClassNode cn = new ClassNode(
							Opcodes.ASM7);
					MillrClassVisitor<ClassNode> cv;
					// Abstract classes pass through unchanged; only concrete classes get the
					// field.
					if((rt.getClassReader().getAccess() & Opcodes.ACC_ABSTRACT) != 0) {
						cv = new MillrClassVisitor<>(cn);
					}else {
						cv = new UIDVisitor(cn);
					}
					return cv;
				} , ClassWriterOptions.DoNotCompute);
	}

	static class UIDVisitor extends MillrClassVisitor<ClassNode>{

		public UIDVisitor(ClassNode classVisitor) {
			super(classVisitor);
		}

		@Override
		public void visitEnd() {
			// An existing field with this name and descriptor is kept as it is.
			if(! cv.fields.stream().anyMatch((e) -> (e.name.equals(UIDname) && e.desc.equals(UIDdesc)))) {
				cv.fields.add(new FieldNode(UIDaccess, UIDname, UIDdesc, null, Long.valueOf(computeUID(cv))));
			}
			super.visitEnd();
		}
	}

	/**
	 * we try to emulate the computation of the serial versionUID.
	 * First we try to use the ObjectStreamClass.
	 * If this one is not yet available,
	 * we create a serial versionUID based on the structure of the class.
	 */
	static String computeUID(ClassNode cn) {
		try {
			Class c;
			// Any Throwable, including load or linkage errors, falls back to the structural hash
			// below.
			c = Mill.getInstance().getClassLoader().loadClass(cn.name.replace("/", "."));
			return String.valueOf(ObjectStreamClass.lookup(c)
					.getSerialVersionUID());
		} catch (java.lang.Throwable t) {
			// The terms are int hashes summed in int arithmetic, so the sum wraps before it is
			// widened to long. Only public or protected non-transient fields and public or
			// protected methods count, each by its name and descriptor.
			long hash = Integer.hashCode(cn.access)+
					cn.name.hashCode()+ 
					Objects.hash(cn.superName)+
					Objects.hash(cn.signature)+
					Objects.hash(cn.interfaces)+
					Objects.hash(cn.fields.stream().filter((e) -> 
								(e.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) !=0 &&
								(e.access &  Opcodes.ACC_TRANSIENT) ==0
							).map((e) -> e.name + e.desc).collect(Collectors.toSet())
					) +
					Objects.hash(cn.methods.stream().filter((e) -> 
						(e.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) !=0 
						).map((e) -> e.name + e.desc).collect(Collectors.toSet())
			);
			return String.valueOf(hash);
		}
	}

	static final String UIDname = "serialVersionUID";
	static final String UIDdesc = Type.LONG_TYPE.getDescriptor();
	static final int UIDaccess = Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_PUBLIC;
}
