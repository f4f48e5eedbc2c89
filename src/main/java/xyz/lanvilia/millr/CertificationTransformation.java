/*
 * Checks classes for the constructs named in the class comment. EasyTransformation is given a
 * factory that wraps each ClassVisitor in ClassVisitorCertifier, whose visitMethod wraps the next
 * MethodVisitor in MethodCertifier. Each field and method instruction is examined and may trigger
 * an inform or warning call. It is then forwarded unchanged down the chain, so the checks never
 * alter the class bytes.
 */
package xyz.lanvilia.millr;

import java.util.Arrays;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Reports static field accesses, static method calls and reflective calls,
 * which may not behave as expected across the network.
 */
public class CertificationTransformation extends EasyTransformation<ClassVisitor> {
	
	public CertificationTransformation(ProjectClassesInput pci){
		super(pci,"Certification Transformation",(classVisitor)->new ClassVisitorCertifier(classVisitor));
	}
	

	static class ClassVisitorCertifier extends MillrClassVisitor<ClassVisitor> {

		public ClassVisitorCertifier(ClassVisitor classVisitor) {
			super(classVisitor);
		}
		
		public MillrMethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions){
			
			// The certifier sits in front of the visitor that the rest of the chain returns, so
			// every instruction it sees is still passed on.
			return new MethodCertifier(super.visitMethod(access, name, descriptor, signature, exceptions),name,descriptor);
		}

		class MethodCertifier extends MillrMethodVisitor<MethodVisitor>{

			public MethodCertifier(MethodVisitor methodVisitor, String name, String descriptor) {
				super(methodVisitor,name,descriptor);
			}

			public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
				// Static fields of classes under xyz/lanvilia/millr/util are not reported.
				if ((opcode == Opcodes.GETSTATIC || opcode == Opcodes.PUTSTATIC) &&
						!owner.startsWith("xyz/lanvilia/millr/util")) {
					// Both reads (GETSTATIC) and writes (PUTSTATIC) are reported; instance field
					// accesses are not.
					inform("Static field visited: "+FieldParameter.getCoreFieldParameter(owner, name, descriptor, opcode).toString()
					+"\n This won't be forwarded across network");
				}
				super.visitFieldInsn(opcode, owner, name, descriptor);
			}
			
			public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
				// Any owner starting with java/lang/reflect, such as java/lang/reflect/Method,
				// gives a warning whatever the method called.
				if (owner.startsWith("java/lang/reflect")){
					warning("Method from java/lang/reflect in use, might cause problems");
					
				}
				// Prefix test, so owners such as java/lang/ClassLoader match too; one call can
				// trigger this warning and the static-call message below.
				if (owner.startsWith("java/lang/Class")&&
					Arrays.asList(LIST_DANGEROUS_METHODS_FROM_CLASS ).contains(name)){
					warning("Method from java/lang/Class in use, might cause problems if reflections \n "+name+":"+descriptor );
				}
				if(opcode == Opcodes.INVOKESTATIC) {
					inform("Static method call: this won't be forwarded across network");
				}
		    	    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
			}
		}
	}
	
	/**
	 * Matched by name alone, so every overload of a listed name warns.
	 */
	public static String[] LIST_DANGEROUS_METHODS_FROM_CLASS = {"getAnnotatedSuperclass","getAnnotations","getAnnotationsByType","getAnnotation", 
			"getClasses","getComponentType","getConstructor","getConstructors","getDeclaredAnnotation","getDeclaredAnnotations","getDeclaredAnnotationsByType",
			"getDeclaredClasses","getDeclaredConstructor","getDeclaredConstructors","getDeclaredField","getDeclaredFields","getDeclaredMethod","getDeclaredMethods",
			"getEnclosingMethod","getEnclosingConstructor","getEnumConstants","getField","getFields","getGenericInterfaces","getGenericSuperclass","getInterfaces","getMethod","getMethods","getTypeParameters"};
	
}
