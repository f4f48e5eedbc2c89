/*
 * Rewrites a visited class so that chosen method calls can run locally or remotely through wrapper
 * methods and small generated classes. While a class is visited, createArgMethods queues
 * RemoteMethodHandler entries. At visitEnd, each entry gets a static wrapper method in the class
 * and a nested class implementing CopiableSupplier or CopiableRunnable, which stores the receiver
 * and arguments and makes the original call. The wrapper builds that object and hands it to a
 * RemoteMillrMethods static, then casts or unboxes the result. Calls the nested class cannot reach
 * are recorded per owner in a shared static map, which getSetMethodsToWrapandFlush hands out and
 * replaces.
 */
package xyz.lanvilia.millr;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureVisitor;
import org.objectweb.asm.signature.SignatureWriter;

import xyz.lanvilia.millr.messages.MessageUtil;
import xyz.lanvilia.mokapot.util.Pair;

public abstract class ImplementRemoteTransformation extends Transformation {
	
	public ImplementRemoteTransformation(ProjectClassesInput pci) {
		super(pci);
	}
	
	/**
	 * Each class entry gets its own instance, so the generated nested classes collected in setCW
	 * belong to that one class only.
	 */
	@Override
	public Transformation.Instance getNewInstance(Map.Entry<String,RuntimeClassUnit> entry) {
		return new ImplementRemoteTransformationInstance( entry);
	}
	
	/**
	 * Identifies one call target by invoke opcode, owner internal name, method name, descriptor
	 * and interface flag; equality compares all five, so it works as a set and map key.
	 */
	static class ArgCall {
		final int opcode;
		final String nameClass;
		final String name;
		final String desc;
		final boolean isInterface;
		
		public ArgCall(int opcode, String nameClass, String name, String desc, boolean isInterface) {
			this.opcode = opcode;
			this.nameClass = nameClass;
			this.name = name;
			this.desc = desc;
			this.isInterface = isInterface;
		}
		
		/**
		 * Both H_INVOKESPECIAL and H_NEWINVOKESPECIAL map to INVOKESPECIAL. Field-access handle
		 * tags fall to the default and end in the exception below.
		 */
		public ArgCall(Handle mh) {
			switch (mh.getTag()) {
			case Opcodes.H_INVOKEVIRTUAL:
				this.opcode = Opcodes.INVOKEVIRTUAL;
				break;
			case Opcodes.H_INVOKESTATIC:
				this.opcode = Opcodes.INVOKESTATIC;
				break;
			case Opcodes.H_INVOKESPECIAL:
				this.opcode = Opcodes.INVOKESPECIAL;
				break;
			case Opcodes.H_NEWINVOKESPECIAL:
				this.opcode = Opcodes.INVOKESPECIAL;
				break;
			case Opcodes.H_INVOKEINTERFACE:
				this.opcode = Opcodes.INVOKEINTERFACE;
				break;
			default:
				this.opcode = 0;
				break;
			}
			
			// Zero is never a real invoke opcode here, so it marks an unsupported tag once the
			// final field has been assigned on every path.
			if(opcode == 0) {
				throw new RuntimeException("Unknown opcode: "+mh.getTag());
			}
			
			
			nameClass = mh.getOwner();
			name = mh.getName();
			desc = mh.getDesc();
			isInterface = mh.isInterface();
		}
		
		@Override
		public boolean equals(Object o) {
			return o != null &&
					o instanceof ArgCall &&
					((ArgCall)o).opcode ==opcode &&
					((ArgCall)o).nameClass.equals(nameClass)&&
					((ArgCall)o).name.equals(name)&&
					((ArgCall)o).desc.equals(desc)&&
					((ArgCall)o).isInterface == isInterface;
					
		}
		
		@Override
		public int hashCode() {
			// getMethodWrappingName and getCopiableSupplierName both build names from this value,
			// so changing the formula renames the generated members. The int arithmetic wraps on
			// overflow.
			return opcode+13*nameClass.hashCode()+7*name.hashCode()+19*desc.hashCode()+ (isInterface?1:0);
		}
	}
	
	/**
	 * One queued call to wrap. isMethodVisibleFromInnerClass is left out of equals and hashCode,
	 * so two handlers that differ only in that flag are one set element, and the one added first
	 * stays.
	 */
	protected final class RemoteMethodHandler {
		ArgCall argCall;
		Location location;
		boolean isConstructor;
		boolean isMethodVisibleFromInnerClass = true;
		
		public RemoteMethodHandler(ArgCall argCall, Location location, boolean isConstructor, boolean isMethodVisibleFromInnerClass) {
			super();
			this.argCall = argCall;
			this.location = location;
			this.isConstructor = isConstructor;
			this.isMethodVisibleFromInnerClass = isMethodVisibleFromInnerClass;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			RemoteMethodHandler that = (RemoteMethodHandler) o;
			return isConstructor == that.isConstructor &&
					argCall.equals(that.argCall) &&
					location == that.location;
		}
		
		@Override
		public int hashCode() {
			return Objects.hash(argCall, location, isConstructor);
		}
	}
	
	enum Location {
		Remote, Local
	}
	
	
	/**
	 * Records a call whose owner needs a wrapping method. When the owner already has a set, the
	 * call is added to that concurrent set. Otherwise a new set is prepared, and the map is
	 * checked again under its lock, so two threads creating the first entry for one owner do not
	 * overwrite each other's set.
	 */
	public void createRedirectMethod(RemoteMethodHandler rm) {
		Set<ArgCall> potentialSet = setWrapperMethod.get(rm.argCall.nameClass);
		if(potentialSet != null) {
			potentialSet.add(rm.argCall);
		}else {
			Set<ArgCall> newSet = ConcurrentHashMap.newKeySet();
			newSet.add(rm.argCall);
			synchronized (setWrapperMethod) {
				potentialSet = setWrapperMethod.get(rm.argCall.nameClass);
				if(potentialSet != null) {
					potentialSet.add(rm.argCall);
				}else {
					setWrapperMethod.put(rm.argCall.nameClass, newSet);
				}
			}
		}
	}
	/**
	 * Keyed by the owner's internal name. Each set holds the calls that need a method named by
	 * getMethodWrappingName in that owner.
	 */
	private static Map<String,Set<ArgCall>> setWrapperMethod = new ConcurrentHashMap<>();
	/**
	 * Returns the collected map and installs an empty one, so each recorded call is handed out
	 * once. Calls added after the swap go to the new map.
	 */
	public static Map<String,Set<ArgCall>> getSetMethodsToWrapandFlush() {
		Map<String, Set<ArgCall>> returnSet = setWrapperMethod;
		setWrapperMethod =  new ConcurrentHashMap<>();
		return returnSet;
	}
	
	/**
	 * For example, a call to "foo" whose hash is -42 gives "foo42". The nested class invokes this
	 * name when the target is not visible to it.
	 */
	public static String getMethodWrappingName(ArgCall mp) {
		return mp.name+Math.abs(mp.hashCode());
	}
	
	
	
	class ImplementRemoteTransformationInstance extends  Transformation.Instance<ClassVisitor>{

		protected ImplementRemoteTransformationInstance(Map.Entry<String, RuntimeClassUnit> entry) {
			super(entry);
		}

		/**
		 * Holds the generated nested classes. get adds the transformed class itself before
		 * returning the set.
		 */
		Set<SoftClassReader> setCW = new HashSet<SoftClassReader>();
		
		@Override
		protected Function<ClassVisitor, MillrClassVisitor<ClassVisitor>> getClassTransformer() {

			return new Function<ClassVisitor, MillrClassVisitor<ClassVisitor>>() {
				@Override
				public MillrClassVisitor<ClassVisitor> apply(ClassVisitor classVisitor) {
					return new ImplementRemoteTransformationVisitor(classVisitor);
				}
			};
		}
		@Override
		protected MillrClassWriter getClassWriter() {
			// COMPUTE_MAXS lets the writer fill in the stack and local sizes, because the
			// generated wrappers call visitMaxs(0, 0).
			return new MillrClassWriter(ClassWriter.COMPUTE_MAXS);
		}
		@Override
		protected ClassVisitor getClassVisitorChecker() {
			return null;
		}
		@Override
		protected void classTransformerToClassWriter() {
			//Nothing to do right now
		}
		
		@Override
		public Set<SoftClassReader> get() {
			setCW.add(softOutput);
			return setCW;
		}
		
		class ImplementRemoteTransformationVisitor extends MillrClassVisitor<ClassVisitor> {

			/**
			 * Describes a hypothetical nested class of the visited class.
			 * isMethodVisibleFromInnerClass tests access against it, so it is usable only after
			 * visit has set it.
			 */
			ClassDataBase.ClassData cd;
			boolean isInterface;
			String className;
			/**
			 * A concurrent set, so handlers may be queued from several threads; equal handlers
			 * collapse into one entry.
			 */
			Set<RemoteMethodHandler> methodToBeCreated;

			protected boolean isMethodVisibleFromInnerClass(MethodParameter mp) {
				return mp.isVisibleFromClass(cd);
			}
			
			
			public ImplementRemoteTransformationVisitor(ClassVisitor classVisitor) {
				super(classVisitor);
				methodToBeCreated = ConcurrentHashMap.newKeySet();
				
				isInterface = false;
			}
			
			@Override
			public void visit(int version, int access, String name, String signature, String superName,String[] interfaces) {
				super.visit(version, access, name, signature, superName, interfaces);
				// Interface classes get public static wrappers in createMethod; other classes get
				// package-private ones.
				isInterface = ((access & Opcodes.ACC_INTERFACE)!=0);
				className = name;
				cd = new ClassDataBase.ClassData(className+"$innerClass",false);
			}
			
			
			protected void createArgMethods(RemoteMethodHandler rm) {
				//We need to take care of mutli threading
				methodToBeCreated.add(rm); 				
			}
			

			@Override
			public void visitEnd() {
				// For each handler, a missing dependency only raises a warning and generation
				// continues. The wrapper and the nested class are emitted before super.visitEnd,
				// because the delegate accepts no more methods or inner-class entries once it has
				// ended.
				for(RemoteMethodHandler rm : methodToBeCreated) {
					
					Optional<MethodParameter> omp = MethodParameter.tryGetMethodParameter(rm.argCall.nameClass, rm.argCall.name, rm.argCall.desc);
					if(!omp.isPresent()) {
						MessageUtil.warning(
								"We try to create a CopiableSuppliable wrapper around this method: \n"+
								MethodParameter.getCoreMethodParameter(rm.argCall.nameClass, rm.argCall.name, rm.argCall.desc, rm.argCall.opcode).toString() +
								"\n however this one is not part of the dependency: The access might be illegal. Please fix dependencies"
								).emit();
					}
					createMethod(rm);
					createCopiableSupplier(rm);
					if(rm.isMethodVisibleFromInnerClass == false) {
						createRedirectMethod(rm);
					}
						
				}
				super.visitEnd();
			}

			protected String getMethodWrapperName(RemoteMethodHandler rm) {
				// The handler hash covers the call, its location and the constructor flag. The
				// same call used both locally and remotely therefore gets two distinct wrappers.
				return "millrRemoteWrapper"+Math.abs(rm.hashCode());
			}
			
			/**
			 * A constructor descriptor returns V, but the wrapper returns the new object, e.g.
			 * "(I)V" on owner a/B becomes "(I)La/B;". An instance call's receiver is the static
			 * wrapper's first argument, e.g. "(I)Z" on a/B becomes "(La/B;I)Z".
			 */
			protected String getMethodWrapperDesc(ArgCall mp, boolean isConstructor) {
				if(isConstructor) {
					StringBuilder desc = new StringBuilder("(");
					for(Type arg : Type.getArgumentTypes(mp.desc)) {
						desc.append(arg.getDescriptor());
					}
					desc.append(")");
					desc.append(Type.getObjectType(mp.nameClass).getDescriptor());
					return desc.toString();
				}
				if(mp.opcode != Opcodes.INVOKESTATIC) {
					return "(" + Type.getObjectType(mp.nameClass).getDescriptor() + mp.desc.substring(1);
				}
				return mp.desc;
			}
			
			private void createMethod(RemoteMethodHandler rm) {
				ArgCall mp = rm.argCall;
				boolean isConstructor = rm.isConstructor;
				Location location = rm.location;
				String wrapperDesc = getMethodWrapperDesc(mp, isConstructor);
				// The wrapper takes the receiver first and then the arguments, matching the
				// operands an original instance call leaves on the stack.
				MethodVisitor mv = super.visitMethod(Opcodes.ACC_STATIC | (isInterface?Opcodes.ACC_PUBLIC:0), getMethodWrapperName(rm), wrapperDesc, null,new String[0]);
				mv.visitCode();

				
				// Must equal the nested class name built in createCopiableSupplier, or the NEW and
				// the constructor call below refer to a class that does not exist.
				String innerClassFullName = cr.getValue().getClassName()+"$"+ getCopiableSupplierName(mp);
				
				
				mv.visitTypeInsn(Opcodes.NEW, innerClassFullName);
				mv.visitInsn(Opcodes.DUP);
				//Preparation
				int position = 0;
				Type[] wrapperArgs = Type.getArgumentTypes(wrapperDesc);
				// Loads every wrapper parameter in order, advancing the slot by the type size. For
				// "(La/B;IJ)Z" the loads use slots 0, 1 and 2, with the long taking slots 2 and 3.
				for(Type arg : wrapperArgs) {
					mv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD),position);
					position+=arg.getSize();
				}
				// The wrapper's argument list, receiver first, with a V return, e.g. "(IJ)Z" on
				// the instance method of a/B gives "(La/B;IJ)V".
				StringBuilder descriptor = new StringBuilder("(");
				for(Type arg : wrapperArgs) {
					descriptor.append(arg.getDescriptor());
				}
				descriptor.append(")V");
				boolean isSupplier = isSupplier(mp, isConstructor);
				Pair<String, String> methodDescName = getRemoteMethodName(isSupplier, location);
				
				
				// Runs the nested class constructor on one copy of the new object. The other copy
				// is the Object argument passed to the RemoteMillrMethods call.
				mv.visitMethodInsn(Opcodes.INVOKESPECIAL, innerClassFullName, "<init>", descriptor.toString(),false);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "xyz/lanvilia/mokapot/MillrInteraction/RemoteMillrMethods", methodDescName.getSecond(), methodDescName.getFirst(),false);
				if(isSupplier) {
					if(isConstructor) {
						// A constructor wrapper returns the new object, so the Object result is
						// cast to the owner type.
						mv.visitTypeInsn(Opcodes.CHECKCAST, mp.nameClass);
						mv.visitInsn(Opcodes.ARETURN);
					}else {
						Type returnType = Type.getReturnType(mp.desc);
						switch (returnType.getSort()) {
						case Type.OBJECT:
						case Type.ARRAY: {
							mv.visitTypeInsn(Opcodes.CHECKCAST, returnType.getInternalName());
							break;
						}
						default: {
							// Primitive results come back boxed. For an int return, the value is
							// cast to the int wrapper type and unboxed with intValue and "()I".
							if(TypeUtil.isPrimitive(returnType)) {
								mv.visitTypeInsn(Opcodes.CHECKCAST, TypeUtil.getPrimWrapperType(returnType).getInternalName());
								String nameUnWrap = returnType.getClassName()+"Value";
								String descUnWrap = "()"+returnType.getDescriptor();
								mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, TypeUtil.getPrimWrapperType(returnType).getInternalName(), nameUnWrap, descUnWrap,false);
							}
						}
						}
						// getOpcode picks IRETURN, LRETURN, FRETURN, DRETURN or ARETURN to match
						// the declared return type.
						mv.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
					}
				}else {
					mv.visitInsn(Opcodes.RETURN);
				}
				mv.visitMaxs(0, 0);
				mv.visitEnd();
			}

			
			/**
			 * The first element of the pair is the descriptor and the second is the method name;
			 * createMethod reads them in that order.
			 */
			private Pair<String,String> getRemoteMethodName(boolean isSupplier, Location location) {
				String descriptor;
				String methodName;
				if(isSupplier) {
					descriptor = "(Ljava/lang/Object;)Ljava/lang/Object;";
					if(location.equals(Location.Local)) 
						methodName = "supplyLocal";
					else 
						methodName = "supplyRemote";
					
				}else {
					descriptor = "(Ljava/lang/Object;)V";
					if(location.equals(Location.Local)) 
						methodName = "runLocal";
					else 
						methodName = "runRemote";
				}
				return new Pair<String,String>(descriptor, methodName);
			}
			
			private String getCopiableSupplierName(ArgCall mp) {
				return "millrCopiableSupplier"+Math.abs(mp.hashCode());
			}
			
			
			/**
			 * Constructors count as suppliers because their wrapper returns the created object.
			 */
			private boolean isSupplier(ArgCall mp, boolean isConstructor) {
				return isConstructor || !Type.getReturnType(mp.desc).equals(Type.VOID_TYPE);
			}
				
			
			private void createCopiableSupplier(RemoteMethodHandler rm) {
				ArgCall mp = rm.argCall;
				boolean isConstructor = rm.isConstructor;
				String simpleName = getCopiableSupplierName(mp);
				String nameInnerClass = cr.getClassName()+"$"+simpleName;
				// Adds the nested class to the outer class's inner-class entries, mirroring the
				// same entry written inside the nested class.
				super.visitInnerClass(nameInnerClass, cr.getClassName(), simpleName, Opcodes.ACC_STATIC);

				// COMPUTE_FRAMES makes the writer compute frames and maximum sizes, so the
				// generated methods pass visitMaxs(0, 0).
				ClassWriter innerClassWriter = new MillrClassWriter(ClassWriter.COMPUTE_FRAMES);		

				boolean isSupplier = isSupplier(mp, isConstructor);
				//Type of the return of the method
				Type returnType = isConstructor ? 
						Type.getObjectType(mp.nameClass) : (
								TypeUtil.isPrimitive(Type.getReturnType(mp.desc)) ? 
										TypeUtil.getPrimWrapperType(Type.getReturnType(mp.desc)) :
											Type.getReturnType(mp.desc));
				
				// Builds the generic signature: superclass Object, then CopiableSupplier with the
				// return type as its argument, or CopiableRunnable, then the ComeFromRetroLambda
				// marker.
				SignatureWriter sw = new SignatureWriter();
				SignatureVisitor sww = sw.visitSuperclass();
				sww.visitClassType("java/lang/Object");
				sww.visitEnd();
				sww = sw.visitInterface();
				sww.visitClassType(isSupplier ? "xyz/lanvilia/mokapot/CopiableSupplier" : "xyz/lanvilia/mokapot/CopiableRunnable");

				if(isSupplier) {
					SignatureVisitor swww = sww;
					Type elementReturnType = returnType;
					sww.visitTypeArgument('=');
					while(TypeUtil.isArray(elementReturnType)) {
						swww = sww.visitArrayType();
						elementReturnType = elementReturnType.getElementType();
					}
					swww.visitClassType(elementReturnType.getInternalName());
					swww.visitEnd();
				}
				sww.visitEnd();
				sww.visitClassType("xyz/lanvilia/mokapot/markers/ComeFromRetroLambda");
				sw.visitEnd();
				String signature = sw.toString();

				innerClassWriter.visit(Opcodes.V1_8, Opcodes.ACC_SUPER, nameInnerClass, signature, "java/lang/Object", new String[] {(isSupplier ? "xyz/lanvilia/mokapot/CopiableSupplier" : "xyz/lanvilia/mokapot/CopiableRunnable"),"xyz/lanvilia/mokapot/markers/ComeFromRetroLambda"});
				innerClassWriter.visitOuterClass(cr.getClassName(), null, null);
				innerClassWriter.visitInnerClass(nameInnerClass, cr.getClassName(), simpleName, Opcodes.ACC_STATIC);
				int argNumber = 0;
				// Only an instance call has a receiver to store. Static calls have none, and
				// constructors create their receiver inside get.
				boolean isObjectOwningMethodPresent = !isConstructor && mp.opcode != Opcodes.INVOKESTATIC;
				for(Type arg : Type.getArgumentTypes(mp.desc)) {
					// Fields arg0, arg1 and so on hold the call arguments in declaration order.
					FieldVisitor fv = innerClassWriter.visitField(Opcodes.ACC_PRIVATE+Opcodes.ACC_FINAL, "arg"+argNumber, arg.getDescriptor(), null, null);
					fv.visitEnd();
					argNumber++;
				}
				
				if(isObjectOwningMethodPresent) {
					FieldVisitor fv = innerClassWriter.visitField(Opcodes.ACC_PRIVATE+Opcodes.ACC_FINAL, "ownerMethod", Type.getObjectType(mp.nameClass).getDescriptor(), null, null);
					fv.visitEnd();
				}
				
				//Generating the constructor
				StringBuilder descriptor = new StringBuilder("(");
				if(isObjectOwningMethodPresent)
					descriptor.append(Type.getObjectType(mp.nameClass).getDescriptor());
				for(Type arg : Type.getArgumentTypes(mp.desc)) {
					descriptor.append(arg.getDescriptor());
				}
				descriptor.append(")V");
				// The parameters are the receiver, if any, followed by the arguments, which is the
				// same order the wrapper loads them. Access 0 keeps the constructor
				// package-private.
				MethodVisitor mv = innerClassWriter.visitMethod(0, "<init>", descriptor.toString(),null,new String[0]);
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
				// Slot 0 is this. With a receiver in slot 1, arguments start at slot 2, and long
				// or double arguments advance the slot by two.
				int positionInLoad = 1;
				int numberOfArg = 0;
				if(isObjectOwningMethodPresent) {
					mv.visitVarInsn(Opcodes.ALOAD, 0);
					mv.visitVarInsn(Opcodes.ALOAD, 1);
					positionInLoad = 2;
					mv.visitFieldInsn(Opcodes.PUTFIELD, nameInnerClass,"ownerMethod",Type.getObjectType(mp.nameClass).getDescriptor());
				}
				for(Type arg : Type.getArgumentTypes(mp.desc)) {
					mv.visitVarInsn(Opcodes.ALOAD, 0);
					mv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), positionInLoad);
					positionInLoad+=arg.getSize();
					mv.visitFieldInsn(Opcodes.PUTFIELD, nameInnerClass,"arg"+numberOfArg,arg.getDescriptor());
					numberOfArg++;
				}
				mv.visitInsn(Opcodes.RETURN);
				mv.visitMaxs(0, 0);
				mv.visitEnd();

				
				// When the typed get returns something other than Object, a bridge get with an
				// Object return forwards to it, so calls using the erased descriptor still reach
				// it.
				if(isSupplier && !returnType.equals(Type.getObjectType("java/lang/Object"))) {
					mv = innerClassWriter.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_BRIDGE, "get", "()Ljava/lang/Object;", null, new String[] {});
					mv.visitCode();
					mv.visitVarInsn(Opcodes.ALOAD, 0);
					mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, nameInnerClass, "get", "()"+returnType.getDescriptor(),false);
					mv.visitInsn(Opcodes.ARETURN);
					mv.visitMaxs(0,0);
					mv.visitEnd();
				}
				
				mv = innerClassWriter.visitMethod(Opcodes.ACC_PUBLIC, isSupplier?"get":"run", "()"+returnType.getDescriptor(),null,new String[] {});
				mv.visitCode();
				// For a constructor, NEW and DUP come before the arguments, so the INVOKESPECIAL
				// of <init> below leaves one reference to return.
				if(isConstructor) {
					mv.visitTypeInsn(Opcodes.NEW, mp.nameClass);
					mv.visitInsn(Opcodes.DUP);
				}
				if(isObjectOwningMethodPresent) {
					mv.visitVarInsn(Opcodes.ALOAD, 0);
					mv.visitFieldInsn(Opcodes.GETFIELD, nameInnerClass,"ownerMethod",Type.getObjectType(mp.nameClass).getDescriptor());
				}
				numberOfArg = 0;
				for(Type arg : Type.getArgumentTypes(mp.desc)) {
					mv.visitVarInsn(Opcodes.ALOAD, 0);
					mv.visitFieldInsn(Opcodes.GETFIELD, nameInnerClass,"arg"+numberOfArg,arg.getDescriptor());
					numberOfArg++;
				}
				// Calls the target directly, or, when the nested class cannot see it, calls the
				// same-descriptor method named by getMethodWrappingName, which
				// createRedirectMethod records for the owner.
				mv.visitMethodInsn(mp.opcode, mp.nameClass, rm.isMethodVisibleFromInnerClass ? mp.name : getMethodWrappingName(rm.argCall), mp.desc, mp.isInterface);
				if(isSupplier) {
					if(TypeUtil.isPrimitive(Type.getReturnType(mp.desc))){
						// Picks a local slot past this. For an instance call with arguments (IJ),
						// the value is 2+1+2 = 5. get has no parameters, so this slot is free.
						int storeAvailable = Arrays.stream(Type.getArgumentTypes(mp.desc)).map((e) -> e.getSize()).reduce(isObjectOwningMethodPresent ? 2 : 1,Integer::sum);
						// The primitive is stored first so that NEW and DUP of the wrapper object
						// can go beneath it before it is reloaded as the constructor argument.
						mv.visitVarInsn(Type.getReturnType(mp.desc).getOpcode(Opcodes.ISTORE),storeAvailable);
						mv.visitTypeInsn(Opcodes.NEW, returnType.getInternalName());
						mv.visitInsn(Opcodes.DUP);
						mv.visitVarInsn(Type.getReturnType(mp.desc).getOpcode(Opcodes.ILOAD), storeAvailable);
						if(Type.getReturnType(mp.desc).equals(Type.BOOLEAN_TYPE)){
							mv.visitInsn(Opcodes.I2B);
						}else if(Type.getReturnType(mp.desc).equals(Type.CHAR_TYPE)) {
							mv.visitInsn(Opcodes.I2C);
						}else if(Type.getReturnType(mp.desc).equals(Type.BYTE_TYPE)) {
							mv.visitInsn(Opcodes.I2B);
						}
						mv.visitMethodInsn(Opcodes.INVOKESPECIAL, returnType.getInternalName(), "<init>", "("+ Type.getReturnType(mp.desc).getDescriptor() + ")V",false);
					}
					mv.visitInsn(Opcodes.ARETURN);
				}else
					mv.visitInsn(Opcodes.RETURN);
				mv.visitMaxs(0,0);
				mv.visitEnd();
				innerClassWriter.visitEnd(); 
				//we improve the hierarchy model to take into account this modification.
				ClassDataBase.createDataFromWriter(innerClassWriter);
				setCW.add(new SoftClassReader(InputOutput.fromWriterToReader(innerClassWriter)));
			}
			
		}

	}
	
}
