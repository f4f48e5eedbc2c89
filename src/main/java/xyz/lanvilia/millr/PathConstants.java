package xyz.lanvilia.millr;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

/**
 * Internal names of the annotations that mark the methods millr generates.
 */
public class PathConstants {

	public static final String WRAPPERMETHODOUTSIDE = "xyz/lanvilia/millr/util/WrapperMethodOutside";
	public static final String STACKHELPERANNOTATION = "xyz/lanvilia/millr/util/StackHelper";
	public static final String WRAPPERMETHODVISIBILITY = "xyz/lanvilia/millr/util/WrapperMethodVisibility";
	public static final String JVM_STATIC = "xyz/lanvilia/millr/util/JvmStatic";

	/**
	 * Marks a wrapper that makes a method visible.
	 */
	public static void wrapperVisibilityAnnotation(MethodVisitor mv, MethodParameter mp) {
		mark(mv, WRAPPERMETHODVISIBILITY);
	}

	/**
	 * Marks a field accessor.
	 */
	public static void wrapperFieldAnnotation(MethodVisitor mv, MethodParameter mp) {
		mark(mv, WRAPPERMETHODOUTSIDE);
	}

	public static void setJvmStaticAnnotation(MethodVisitor mv, MethodParameter mp) {
		mark(mv, JVM_STATIC);
	}

	private static void mark(MethodVisitor mv, String annotation) {
		mv.visitAnnotation(Type.getObjectType(annotation).getDescriptor(), false).visitEnd();
	}
}
