package xyz.lanvilia.millr;

import java.util.Optional;

import org.objectweb.asm.Opcodes;

import xyz.lanvilia.millr.HierarchyDataBase.NodeClass;

/**
 * A field and the class that declares it.
 */
public class FieldParameter implements HasOpcodeAccess {

	final ClassDataBase.ClassData cd;
	final int access;
	final String name;
	final String desc;

	FieldParameter(ClassDataBase.ClassData cd, int access, String name, String desc) {
		this.cd = cd;
		this.access = access;
		this.name = name;
		this.desc = desc;
	}

	@Override
	public int getOpcode() {
		return access;
	}

	/**
	 * The field as an instruction names it, with no class file read.
	 */
	public static FieldParameter getCoreFieldParameter(String owner, String name, String desc, int opcode) {
		boolean isStatic = opcode == Opcodes.GETSTATIC || opcode == Opcodes.PUTSTATIC;
		return new FieldParameter(ClassDataBase.getClassData(owner, false), isStatic ? Opcodes.ACC_STATIC : 0, name,
				desc);
	}

	/**
	 * Resolves the field as the JVM does: the class, its interfaces, then its superclass.
	 */
	public static Optional<FieldParameter> tryGetFieldParameter(String owner, String name, String desc) {
		Optional<NodeClass> node = HierarchyDataBase.getNodeClass(owner);
		if (!node.isPresent()) {
			return Optional.empty();
		}
		Optional<FieldParameter> fp = ClassDataBase.getClassData(owner).getDirectFields().stream()
				.filter(field -> field.name.equals(name) && field.desc.equals(desc)).findAny();
		for (NodeClass inter : node.get().directInterfaces) {
			if (!fp.isPresent()) {
				fp = tryGetFieldParameter(inter.nameClass, name, desc);
			}
		}
		if (!fp.isPresent() && node.get().parentClass.isPresent()) {
			fp = tryGetFieldParameter(node.get().parentClass.get().nameClass, name, desc);
		}
		return fp;
	}

	@Override
	public String toString() {
		return cd.nameClass + "." + name + ":" + desc;
	}
}
