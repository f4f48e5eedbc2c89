package xyz.lanvilia.millr;

import java.util.Optional;
import java.util.function.Supplier;

import org.objectweb.asm.Type;

public class TypeUtil {

	private static final Type[] PRIMITIVES = { Type.BOOLEAN_TYPE, Type.CHAR_TYPE, Type.BYTE_TYPE, Type.SHORT_TYPE,
			Type.INT_TYPE, Type.FLOAT_TYPE, Type.LONG_TYPE, Type.DOUBLE_TYPE };
	private static final Type[] WRAPPERS = { Type.getObjectType("java/lang/Boolean"),
			Type.getObjectType("java/lang/Character"), Type.getObjectType("java/lang/Byte"),
			Type.getObjectType("java/lang/Short"), Type.getObjectType("java/lang/Integer"),
			Type.getObjectType("java/lang/Float"), Type.getObjectType("java/lang/Long"),
			Type.getObjectType("java/lang/Double") };

	/**
	 * @return true for the eight primitive types, not for void
	 */
	public static boolean isPrimitive(Type type) {
		return type.getSort() >= Type.BOOLEAN && type.getSort() <= Type.DOUBLE;
	}

	public static boolean isArray(Type type) {
		return type.getSort() == Type.ARRAY;
	}

	/**
	 * @return the wrapper of a primitive type, as java/lang/Integer for int
	 */
	public static Type getPrimWrapperType(Type primitive) {
		return WRAPPERS[primitive.getSort() - Type.BOOLEAN];
	}

	/**
	 * @return the primitive type of a wrapper, as int for java/lang/Integer
	 */
	public static Type unBoxWrapperType(Type wrapper) {
		for (int i = 0; i < WRAPPERS.length; i++) {
			if (WRAPPERS[i].equals(wrapper)) {
				return PRIMITIVES[i];
			}
		}
		throw new IllegalArgumentException(wrapper + " is not a primitive wrapper");
	}

	public static boolean isNotMilled(String className) {
		return !ClassDataBase.getClassData(className).isMilled();
	}

	/**
	 * @return true when the class or one of its superclasses, java/lang/Object aside, is not milled
	 */
	public static boolean isNotFullyMilled(String className) {
		for (Optional<ClassDataBase.ClassData> cd = Optional.of(ClassDataBase.getClassData(className)); cd.isPresent()
				&& !cd.get().nameClass.equals("java/lang/Object"); cd = cd.get().getSuperClass().map(Supplier::get)) {
			if (!cd.get().isMilled()) {
				return true;
			}
		}
		return false;
	}
}
