/*
 * Counts instance method calls, split by whether the called method's class is milled. Each method
 * visitor sits in front of an AnalyzerAdapter. The adapter tracks operand stack types, so the
 * receiver's tracked type, not just the instruction's owner, is looked up through MethodParameter.
 */
package xyz.lanvilia.millr;

import java.util.Arrays;
import java.util.Optional;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AnalyzerAdapter;

public class CounterTransformation extends EasyTransformation<ClassVisitor> {

	/**
	 * Shared by every instance and never reset here.
	 */
	static int counterMilled=0;
	static int counterAPI;
	public CounterTransformation(ProjectClassesInput pci) {
		super(pci,"counting Method calls",(cw)->new ClassCounterVisitor(cw));
	}
	
	static class ClassCounterVisitor extends MillrClassVisitor<ClassVisitor> {
		
		public ClassCounterVisitor(ClassVisitor cv) {
			super(cv);
		}

		@Override
		public MillrMethodVisitor visitMethod(int access, String name, String descriptor, String signature,
				String[] exceptions) {
			return new MethodCounterVisitor(new AnalyzerAdapter(nameClass, access, name, descriptor,super.visitMethod(access, name, descriptor, signature, exceptions)),name,descriptor);
		}

		class MethodCounterVisitor extends MillrMethodVisitor<AnalyzerAdapter>{

			public MethodCounterVisitor(AnalyzerAdapter methodVisitor, String name, String descriptor) {
				super(methodVisitor,name,descriptor);
			}
			
			public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
				// Static calls and constructors are forwarded uncounted.
				if(opcode==Opcodes.INVOKESTATIC || name.equals("<init>")){
					super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
					return;
				}
				//we need to check the owner
				int sizeArgs=Arrays.stream(Type.getArgumentTypes(descriptor)).mapToInt(e->e.getSize()).sum();
				String objectType;
				try{
				// A non-String entry, such as the Label for an uninitialized object, falls back to
				// the instruction's owner.
				objectType=(String) mv.stack.get(mv.stack.size()-1-sizeArgs);
				}catch(ClassCastException ex){
					objectType=owner;
				}
				if(!objectType.startsWith("[")){
					// No MethodParameter found, or a class that is not milled, counts as an API
					// call.
					Optional<MethodParameter> mp = MethodParameter.tryGetMethodParameter(objectType, name, descriptor);
					if(!mp.isPresent()){
						counterAPI++;
						
					} else if(TypeUtil.isNotMilled(mp.get().cp.className)){
						counterAPI++;
					} else {
						counterMilled++;
					}
				}
				super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
			}
			
		}
		
	}
	

}
