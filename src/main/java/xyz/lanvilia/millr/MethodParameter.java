/*
 * Describes a method by its owner, access flags, name and descriptor, and provides JVM-style
 * resolution through the class hierarchy and a check of JVM access rules. Equality and hashing use
 * only owner, name and descriptor, so the same method found by different lookups matches in sets
 * and maps. Resolution reads the hierarchy from HierarchyDataBase and the declarations from
 * ClassDataBase.
 */
package xyz.lanvilia.millr;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import xyz.lanvilia.millr.HierarchyDataBase.NodeClass;
import xyz.lanvilia.millr.messages.NoSuchClassException;

/**
 * A method of a class, equal to another of the same class, name and descriptor.
 */
public class MethodParameter implements HasOpcodeAccess {

	final ClassParameter cp;
	final int access;
	final String methodName;
	final String methodDesc;
	final String methodSignature;
	final String[] exceptions;
	final String[] annotations;

	public MethodParameter(ClassParameter cp, int access, String methodName, String methodDesc,
			String methodSignature, String[] exceptions, String[] annotations) {
		this.cp = cp;
		this.access = access;
		this.methodName = methodName;
		this.methodDesc = methodDesc;
		this.methodSignature = methodSignature;
		this.exceptions = exceptions;
		// A null annotations array becomes empty. exceptions is kept as given, which is null for
		// core parameters.
		this.annotations = annotations == null ? new String[0] : annotations;
	}

	@Override
	public int getOpcode() {
		return access;
	}

	/**
	 * Resolves the method as the JVM does: the class and its superclasses, then their interfaces.
	 */
	public static Optional<MethodParameter> tryGetMethodParameter(String owner, String name, String desc) {
		Optional<NodeClass> node = HierarchyDataBase.getNodeClass(owner);
		// Searches the superclass chain first and returns the nearest class that declares the
		// method. An unknown owner gives an empty result.
		for (Optional<NodeClass> c = node; c.isPresent(); c = c.get().parentClass) {
			MethodParameter mp = ClassDataBase.getClassData(c.get().nameClass).getDirectMethods().get(name + desc);
			if (mp != null) {
				return Optional.of(mp);
			}
		}
		// A second walk: for each class in the chain, each direct interface is searched in order.
		// The recursion covers superinterfaces.
		for (Optional<NodeClass> c = node; c.isPresent(); c = c.get().parentClass) {
			for (NodeClass inter : c.get().directInterfaces) {
				Optional<MethodParameter> mp = tryGetMethodParameter(inter.nameClass, name, desc);
				if (mp.isPresent()) {
					return mp;
				}
			}
		}
		return Optional.empty();
	}

	public static MethodParameter getMethod(String owner, String name, String desc)
			throws NoSuchMethodException, NoSuchClassException {
		// Called only for its exception, which is thrown when the owner's class file cannot be
		// read. The result is discarded.
		ClassParameter.getClassParameter(owner);
		return tryGetMethodParameter(owner, name, desc)
				.orElseThrow(() -> new NoSuchMethodException(owner + ":" + name + ":" + desc));
	}

	/**
	 * The method as an instruction names it, with no class file read.
	 */
	public static MethodParameter getCoreMethodParameter(String owner, String name, String desc, int opcode) {
		// Only INVOKESTATIC sets the static flag. Every other opcode gives access 0.
		return new MethodParameter(new ClassParameter(owner), opcode == Opcodes.INVOKESTATIC ? Opcodes.ACC_STATIC : 0,
				name, desc, null, null, null);
	}

	/**
	 * @return true when a method of this name and these arguments would override this one
	 */
	public boolean areOverrideCompatible(String name, String desc) {
		// The return type is ignored, so "(I)V" and "(I)Ljava/lang/Object;" count as compatible.
		return methodName.equals(name)
				&& Arrays.equals(Type.getArgumentTypes(methodDesc), Type.getArgumentTypes(desc));
	}

	/**
	 * The JVM's access rules, seen from the given class.
	 */
	public boolean isVisibleFromClass(ClassDataBase.ClassData from) {
		// The declaring class sees all of its own members.
		if (isPublic() || from.nameClass.equals(cp.className)) {
			return true;
		}
		if (isPrivate()) {
			return false;
		}
		// Package-private and protected members are visible within the same package.
		if (from.getPackage().equals(cp.getPackage())) {
			return true;
		}
		if (isProtected()) {
			// Walks the superclasses of from, not from itself, since that case was handled above.
			// The walk stops at the first class whose superclass is unknown.
			for (ClassDataBase.ClassData c = from; c.getSuperClass().isPresent();) {
				c = c.getSuperClass().get().get();
				if (c.nameClass.equals(cp.className)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MethodParameter && ((MethodParameter) o).cp.className.equals(cp.className)
				&& ((MethodParameter) o).methodName.equals(methodName)
				&& ((MethodParameter) o).methodDesc.equals(methodDesc);
	}

	@Override
	public int hashCode() {
		return Objects.hash(cp.className, methodName, methodDesc);
	}

	@Override
	public String toString() {
		return cp.className + ":" + methodName + ":" + methodDesc;
	}
}
