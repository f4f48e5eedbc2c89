/*
 * Visits each class without producing output and records every class it refers to. These come from
 * the superclass, interfaces, field and method descriptors or signatures, and the types named by
 * type, field, method and invokedynamic instructions. Each name goes through addClass, which fills
 * two concurrent collections: the set of referenced classes, and a map from each class's
 * getPackageInternal name to the names it depends on. Both stay empty until the transformation has
 * run, so ClassPathAnalyzer calls carryTransformation before reading them.
 */
package xyz.lanvilia.millr;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;

public class CollectDependenciesTransformation extends Transformation{

	@Override
	public String getNameOfTheTransformation() {
		return "getDependenciesTransformation";
	}
	
	/**
	 * Instances may add at the same time, hence the concurrent map and the synchronized sets
	 * placed in it.
	 */
	Map<String,Set<String>> listClassesDependencies = new ConcurrentHashMap<>();

	Set<String> classDependencies = ConcurrentHashMap.newKeySet();
	
	/**
	 * Records the class depended on, and the package-to-package dependency; both names are
	 * reduced with getPackageInternal. Arrays of primitives add nothing.
	 */
	protected void addClass(String className, String nameDependency){
		if(Type.getObjectType(nameDependency).getSort()==Type.ARRAY){
			if(TypeUtil.isPrimitive(Type.getObjectType(nameDependency).getElementType())){
				return;
			} else {
				addClass(className, Type.getType(nameDependency.substring(1)).getInternalName());
				return;
			}
		}
		classDependencies.add(nameDependency);
		addClassInternal(ClassDataBase.getPackageInternal(className),ClassDataBase.getPackageInternal(nameDependency));
	}
	
	private void addClassInternal(String nameClass,String classDependency){
		// A name reducing to the same value as its dependent is not recorded as its own
		// dependency.
		if(nameClass.equals(classDependency)){
			return;
		}
		if(listClassesDependencies.containsKey(nameClass)){
			listClassesDependencies.get(nameClass).add(classDependency);
		} else{
			// The set is built outside the lock; the recheck inside adds to a set another thread
			// put first rather than replacing it.
			Set<String> setClasses= Collections.synchronizedSet(new HashSet<String>(Collections.singleton(classDependency)));
			synchronized(listClassesDependencies){
				if(listClassesDependencies.containsKey(nameClass)){
					listClassesDependencies.get(nameClass).add(classDependency);
				} else{
					listClassesDependencies.put(nameClass,setClasses);
				}
			}
		}	
	}
	
	public CollectDependenciesTransformation(ProjectClassesInput pci) {
		super(pci);
	}
	
	public Map<String,Set<String>> getListClassesDependencies() {
		return listClassesDependencies;
	}
	
	/**
	 * The internal names of the classes that the project's classes use, their own included.
	 */
	Set<String> getClassDependencies(){
		return classDependencies;
	}

	@Override
	public Transformation.Instance getNewInstance(Map.Entry<String, RuntimeClassUnit> entry) {
		return new dependenciesTransformationInstance(entry);
	}
	
	class dependenciesTransformationInstance extends Instance{

		/**
		 * Taken from cr when the instance is built; every dependency its visitors find is recorded
		 * against this name.
		 */
		final String className=cr.getClassName();

		dependenciesTransformationInstance(Map.Entry<String, RuntimeClassUnit> entry) {
			super(entry);
		}
			
		private void addClass(String nameDependency){
			CollectDependenciesTransformation.this.addClass(className, nameDependency);
		}
		
		class collectDependenciesVisitor extends MillrClassVisitor{

			public collectDependenciesVisitor(ClassVisitor classVisitor) {
				super(classVisitor);
			}
			
			public void visit(int version, int access, String name,
					String signature, String superName, String[] interfaces){
				super.visit(version, access, name, signature, superName, interfaces);
				if(superName!=null){
					addClass(superName);
				}
				for(String inter:interfaces){
					addClass(inter);
				}
			}
			
			public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
				// A generic signature, when present, is read instead so type arguments also count:
				// a List<Foo> field records Foo.
				if(signature==null){
					getDependenciesFromDescriptor(descriptor);
				} else{
					getDependenciesFromDescriptor(signature);
				}
				return super.visitField(access, name , descriptor, signature, value);
			}
			
			public MillrMethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
				if(signature==null){
					getDependenciesFromDescriptor(descriptor);
				} else{
					getDependenciesFromDescriptor(signature);
				}
				
				// Each class named by an instruction is recorded, and the call is still forwarded.
				return new MillrMethodVisitor(super.visitMethod(access, name , descriptor, signature, exceptions), name, descriptor){
						
						public void visitTypeInsn(int opcode,String type){
							addClass(type);
							super.visitTypeInsn(opcode, type);
						}
						public void visitFieldInsn(int opcode, String owner, String name, String descriptor){
							addClass(owner);
							getDependenciesFromDescriptor(descriptor);
							super.visitFieldInsn(opcode, owner, name, descriptor);
						}
						public void visitMethodInsn(int opcode, String owner, String name, String descriptor,
								boolean isInterface){
							addClass(owner);
							getDependenciesFromDescriptor(descriptor);
							super.visitMethodInsn(opcode, owner, name, descriptor,isInterface);
						}
						public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle,
								Object... bootstrapMethodArguments){
							super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
							getDependenciesFromDescriptor(bootstrapMethodHandle.getDesc());
							addClass(bootstrapMethodHandle.getOwner());
						}
						
				};
			}
		}
		
		@Override
		protected Function<ClassVisitor, MillrClassVisitor> getClassTransformer() {
			return (classVisitor)->new collectDependenciesVisitor(classVisitor);
		}

		@Override
		protected MillrClassWriter getClassWriter() {
			//in reality, no MillrWriter is needed here
			return new MillrClassWriter(0);
		}

		@Override
		protected ClassVisitor getClassVisitorChecker() {
			return null;
		}

		@Override
		protected void classTransformerToClassWriter() {
		}
		
		/**
		 * SignatureReader also parses plain descriptors, and visitClassType runs for each class
		 * type in them, so (Ljava/util/List;I)V records java/util/List.
		 */
		private void getDependenciesFromDescriptor(String descriptor){
			SignatureVisitor sv = new SignatureVisitor(Opcodes.ASM7) {

					public void visitClassType(String name) {
						addClass(name);
						super.visitClassType(name);
					}

			};
			SignatureReader sr = new SignatureReader(descriptor);
			sr.accept(sv);
		}
	}
}
