package xyz.lanvilia.millr;

import java.io.File;
import java.io.Serializable;
import java.lang.invoke.LambdaMetafactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureVisitor;
import org.objectweb.asm.signature.SignatureWriter;

import xyz.lanvilia.millr.ImplementRemoteTransformation.ArgCall;
import xyz.lanvilia.millr.messages.MessageUtil;
import xyz.lanvilia.millr.messages.NoSuchClassException;

/**
 * In order to transform the lambdas, we have to separate the creation
 * from the implementation.
 *
 * The creation is the INVOKEDYNAMIC with the LAMBDAFACTORY
 *
 * The implementation is the body that will actually be executed as the body of the method implem by the lambda.
 * (this implementation is the second bootstrap argument of the lambdafactory)
 */
public class LambdaRemovalTransformation extends Transformation {

    /**
     * Internal form with slashes, matching the owner of the bootstrap handles it is compared with.
     */
    static final String LAMBDAFACTORY = LambdaMetafactory.class.getName().replace(".", "/");

    /**
     * Registers a method that needs a wrapper, as it is not visible from the lambda class.
     * @param rm the method to wrap
     */
    public void createRedirectMethod(ArgCall rm) {
        // first we check if there is already a set (most likely)
        Set<ArgCall> potentialSet = setWrapperMethod.get(rm.nameClass);
        if (potentialSet != null) {
            potentialSet.add(rm);
        }
        else {
            // Built before taking the lock and discarded if another thread installed a set first.
            Set<ArgCall> newSet = ConcurrentHashMap.newKeySet();
            newSet.add(rm);
            // Else we have a lock
            synchronized (setWrapperMethod) {
                // we check again in case it changed while acquiring the lock
                potentialSet = setWrapperMethod.get(rm.nameClass);
                if (potentialSet != null) {
                    potentialSet.add(rm);
                }
                else {
                    setWrapperMethod.put(rm.nameClass, newSet);
                }
            }
        }
    }

    private static Map<String, Set<ArgCall>> setWrapperMethod = new ConcurrentHashMap<>();

    /**
     * Returns every registration so far and replaces the map with an empty one for later
     * registrations.
     */
    public static Map<String, Set<ArgCall>> getSetMethodsToWrapandFlush() {
        Map<String, Set<ArgCall>> returnSet = setWrapperMethod; // is already a concurrent map so no need to protect
        setWrapperMethod = new ConcurrentHashMap<>();
        return returnSet;
    }

    static class MutablePair<T, U> {
        T first;
        U second;
        MutablePair(T first, U second) {
            this.first = first;
            this.second= second;
        }
        MutablePair () {

        }

    }

    /**
     * Emits the instructions converting the primitive on top of the stack from argFrom to argTo;
     * nothing is emitted when the types are equal. Pairs without a direct instruction go through
     * int.
     */
    static void  convertPrimitiveType(MethodVisitor mv, Type argFrom, Type argTo){

        if (argFrom.equals(argTo)) {
            return;
        }
        // case a) the target is larger
        if (argFrom.getSize() == 1 && argTo.getSize() == 2) {
            // averous implem
            if (argFrom.equals(Type.FLOAT_TYPE)) {
                switch (argTo.getDescriptor()) {
                    case "J": mv.visitInsn(Opcodes.F2L); return;
                    case "D": mv.visitInsn(Opcodes.F2D); return;
                }
            }
            else if (argFrom.equals(Type.INT_TYPE)) {
                switch (argTo.getDescriptor()) {
                    case "J": mv.visitInsn(Opcodes.I2L); return;
                    case "D": mv.visitInsn(Opcodes.I2D); return;
                }
            }
            //implem using int
            convertPrimitiveType(mv, argFrom, Type.INT_TYPE);
            convertPrimitiveType(mv, Type.INT_TYPE, argTo);
            return;
        }
        // case b) second is smaller
        else if (argFrom.getSize() == 2 && argTo.getSize() == 1 ) {
            // averous implem
            if (argTo.equals(Type.INT_TYPE)) {
                switch (argFrom.getDescriptor()) {
                    case "J": mv.visitInsn(Opcodes.L2I); return;
                    case "D": mv.visitInsn(Opcodes.D2I); return;
                }
            }
            else if (argTo.equals(Type.FLOAT_TYPE)) {
                switch (argFrom.getDescriptor()) {
                    case "J": mv.visitInsn(Opcodes.L2F); return;
                    case "D": mv.visitInsn(Opcodes.D2F); return;
                }
            }
            // implem using int
            convertPrimitiveType(mv, argFrom, Type.INT_TYPE);
            convertPrimitiveType(mv, Type.INT_TYPE, argTo);
        }
        // case c) both are of size 2 (long and double)
        else if (argFrom.getSize() == 2 && argTo.getSize() == 2 ) {
            // Only long and double have size 2, so anything other than J here is a double.
            if (argFrom.getDescriptor().equals("J")) {
                mv.visitInsn(Opcodes.L2D);
            }
            else {
                mv.visitInsn(Opcodes.D2L);
            }
        }

        // simple type copy: when it is a byte/short/bool/char, you don't need to perform anything
        else if (argTo.equals(Type.INT_TYPE) && (argFrom.equals(Type.BOOLEAN_TYPE) || argFrom.equals(Type.BYTE_TYPE)
                || argFrom.equals(Type.SHORT_TYPE) || argFrom.equals(Type.CHAR_TYPE))) {
            // nothing to do
        }
        // a float is converted to an int first
        else if (argFrom.equals(Type.FLOAT_TYPE)) {
            // For example, float to short emits f2i and then i2s.
            mv.visitInsn(Opcodes.F2I);
            convertPrimitiveType(mv, Type.INT_TYPE, argTo);
        } else if (argFrom.equals(Type.INT_TYPE)) {
            if (argTo.equals(Type.SHORT_TYPE)) {
                mv.visitInsn(Opcodes.I2S);
            }
            else if (argTo.equals(Type.CHAR_TYPE)) {
                mv.visitInsn(Opcodes.I2C);
            }
            else if (argTo.equals(Type.BYTE_TYPE)) {
                mv.visitInsn(Opcodes.I2B);
            }
            else if (argTo.equals(Type.FLOAT_TYPE)) {
                mv.visitInsn(Opcodes.I2F);
            }
        }
        // case c) none is an int, we use the int size (needs to be better optimized in the future)
        else {
            convertPrimitiveType(mv, argFrom, Type.INT_TYPE);
            convertPrimitiveType(mv, Type.INT_TYPE, argTo);
        }
    }

    /**
     * Emits code converting a value from argFrom to argTo. getValue pushes the source value and is
     * called at the point the conversion needs it, so boxing can emit NEW and DUP first. Nested
     * calls pass an empty consumer because the value is already on the stack. For a void target,
     * getValue is never called.
     */
    static void convertType (MethodVisitor mv, Type argFrom, Type argTo, Consumer<MethodVisitor> getValue) {
        // same type, or a reference type passed as an Object: nothing to convert
        if (argFrom.equals(argTo) || (!TypeUtil.isPrimitive(argFrom) && argTo.equals(Type.getObjectType("java/lang/Object")))) {
            getValue.accept(mv);
            return;
        }
        // we need to construct a different object
        else if (TypeUtil.isPrimitive(argFrom) && !TypeUtil.isPrimitive(argTo)) {
            // The wrapper's static valueOf boxes the value on top of the stack, whether getValue
            // pushes it or it is there already.
            getValue.accept(mv);
            if (argTo.equals(Type.getObjectType("java/lang/Object"))) {
                convertType(mv, argFrom, TypeUtil.getPrimWrapperType(argFrom), e -> {});
            }
            else {
                // For example, an int going into java/lang/Long is widened with i2l and then
                // passed to Long.valueOf(J).
                convertPrimitiveType(mv, argFrom, TypeUtil.unBoxWrapperType(argTo));
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, argTo.getInternalName(), "valueOf", "(" + TypeUtil.unBoxWrapperType(argTo).getDescriptor() + ")" + argTo.getDescriptor(), false);
            }
        }
        // we need to transform back
        else if (TypeUtil.isPrimitive(argTo) && !TypeUtil.isPrimitive(argFrom)) {
            // we are dealing with an auto unboxing (very nice)
            // case a) we need to go from class to primitive
            getValue.accept(mv);
            // if it is an Object, we do two convertion
            if (argFrom.equals(Type.getType("Ljava/lang/Object;"))) {
                // For example, Object to int becomes a checkcast to java/lang/Integer followed by
                // intValue()I.
                convertType(mv, argFrom, TypeUtil.getPrimWrapperType(argTo), e -> {});
                convertType(mv, TypeUtil.getPrimWrapperType(argTo), argTo, e -> {} );
            }
            else {
                // we need to call the *Value method
                // The unboxing method name is built from the primitive's Java name, for example
                // intValue with descriptor ()I or booleanValue with ()Z, and it is called on
                // argFrom's class.
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, argFrom.getInternalName(), argTo.getClassName() + "Value", "()" + argTo.getDescriptor(), false);
            }
        }
        // case b: the second is a primitive Type
        else if (TypeUtil.isPrimitive(argFrom) && TypeUtil.isPrimitive(argTo)){
            getValue.accept(mv);
            convertPrimitiveType(mv, argFrom, argTo);
            return;
        }
        // case c) the second is a object type which does not match.
        else {
            if (argTo.equals(Type.VOID_TYPE)) {
                // nothing to do, in that case
                return;
            }
            getValue.accept(mv);
            // just to be sure we do a check cast
            mv.visitTypeInsn(Opcodes.CHECKCAST, argTo.getInternalName());
        }
        return;
    }

    public LambdaRemovalTransformation(ProjectClassesInput pci) {
        super(pci);
    }

    @Override
    protected String getNameOfTheTransformation() {
        return "Lambda removal transformation";
    }
    @Override
    public Transformation.Instance<? extends ClassVisitor> getNewInstance(Map.Entry<String, RuntimeClassUnit> entry) {
        return new LambdaRemovalInstance(entry);
    }

    class LambdaRemovalInstance extends Transformation.Instance<ClassVisitor> {

        LambdaRemovalInstance(Map.Entry<String, RuntimeClassUnit> entry) {
            super(entry);
        }
        Set<SoftClassReader> setCW  = new HashSet<>();

        class LambdaCreator {

            boolean isStateless;
            String descriptorFactory;
            String nameOriginalClass;   // original java class (no $)
            Handle implMethod;
            String nameLambdaClass;     // name of the class created for the lambda
            String descConstructor;
            String descMethodInterface;
            String[] nameInterfacesToImplement;
            String nameMethodToRun;
            String descMethodRuntime;

            private LambdaCreator(){}
            LambdaCreator(String originalClassName, String name, String descriptor, Handle bootstrapMethodHandle,
                                 Object... bootstrapMethodArguments){
                this.nameOriginalClass = originalClassName;
                // The suffix depends only on the call-site name, descriptor and bootstrap
                // arguments. Math.abs keeps it non-negative except for Integer.MIN_VALUE, which
                // stays negative.
                this.nameLambdaClass = originalClassName + "$lambda" + Integer.toString(Math.abs(name.hashCode() + 5 * descriptor.hashCode() + 13 * Objects.hashCode(bootstrapMethodArguments) + 19 * Objects.hashCode(bootstrapMethodArguments)));
                // The factory's return type is the functional interface being implemented.
                Type interfaceImplementedType = Type.getReturnType(descriptor);
                List<String> interfacesToImplement = new LinkedList<>();
                interfacesToImplement.add(interfaceImplementedType.getInternalName());
                this.descriptorFactory = descriptor;
                this.nameMethodToRun= name;
                //
                Type originalMethodType = (Type) bootstrapMethodArguments[0];
                this.descMethodInterface = originalMethodType.getDescriptor();
                implMethod = (Handle) bootstrapMethodArguments[1];
                Type instantiatedMethodType = (Type) bootstrapMethodArguments[2];
                this.descMethodRuntime = instantiatedMethodType.getDescriptor();

                // the constructor takes the captured arguments of the factory and returns void
                this.descConstructor = descriptor.substring(0,descriptor.length() - Type.getReturnType(descriptor).getDescriptor().length()) + "V";


                if (bootstrapMethodArguments.length > 3) {
                    int flag = (int) bootstrapMethodArguments[3];
                    boolean bridgeFlagged = (flag & LambdaMetafactory.FLAG_BRIDGES) != 0; // we have a bridge flag if this flag is set to TRUE
                    boolean markerFlagged = (flag & LambdaMetafactory.FLAG_MARKERS) != 0; // we have a marker FLAG if this flag is set to TRUE
                    boolean serializableFlagged = (flag & LambdaMetafactory.FLAG_SERIALIZABLE) != 0; // we have a serializable FLAG if this flag is set to TRUE
                    // if this flag is set, we must add to the list the serializable class.
                    if (serializableFlagged) {
                        interfacesToImplement.add(Serializable.class.getName().replace(".","/"));
                    }
                    // contains the argument number
                    int argumentCounter = 4;
                    if (markerFlagged) {
                        int markerInterfaceCount = (int) bootstrapMethodArguments[argumentCounter];
                        argumentCounter ++;
                        for (int i = 0; i < markerInterfaceCount; i ++ ) {
                            interfacesToImplement.add(((Type) bootstrapMethodArguments[argumentCounter ]).getInternalName());
                            argumentCounter ++;
                        }
                    }
                    if (bridgeFlagged) {
                        int bridgeCount = (int) bootstrapMethodArguments[argumentCounter];
                        descsBridgeMethods = new String[bridgeCount];
                        argumentCounter ++;
                        for (int i = 0; i < bridgeCount; i ++ ) {
                            descsBridgeMethods[i] = ((Type) bootstrapMethodArguments[argumentCounter ]).getInternalName();
                            argumentCounter ++;
                        }
                    }
                }
                nameInterfacesToImplement = interfacesToImplement.toArray(new String[]{});
                // used to store a static reference to the object, in order to reduce the allocation costs
                this.isStateless = Type.getArgumentTypes(descConstructor).length == 0;
            }

            /**
             * This field initialiser runs before the constructor body, so bridges read at
             * construction are kept. With no bridge flag, the array stays empty and no bridge
             * methods are written.
             */
            String[] descsBridgeMethods = new String[]{};

            private ClassVisitor createLambdaClass(ClassVisitor cv) throws NoSuchMethodException, NoSuchClassException {
                // we begin by creating a class visitor that adds the correct markers
                final ArgCall ac = new ArgCall(implMethod);

                // Keeps the last path segment of the internal name; for example a/b/Foo$lambda123
                // becomes Foo$lambda123.
                final String simpleNameLambdaClass = new File(this.nameLambdaClass).getName();
                ClassVisitor lambdaWriter = new MillrClassVisitor<ClassVisitor>(cv);
                // first, we need to compute the signature.
                SignatureWriter sw = new SignatureWriter();
                // as we know that it extends Object, then it is fine!
                SignatureVisitor sww = sw.visitSuperclass();
                sww.visitClassType("java/lang/Object");
                sww.visitEnd();
                // the interfaces
                for (String inter: nameInterfacesToImplement) {
                    sww = sw.visitInterface();
                    sww.visitClassType(inter);
                    sww.visitEnd();
                }
                sww = sw.visitInterface();
                // This marker interface appears only in the generic signature; the interfaces
                // array passed to visit contains just nameInterfacesToImplement.
                sww.visitClassType("xyz/lanvilia/mokapot/markers/ComeFromRetroLambda");
                sww.visitEnd();
                final String signature = sw.toString();
                // we visit the current class

                lambdaWriter.visit(Opcodes.V1_8,Opcodes.ACC_SUPER, this.nameLambdaClass, signature , "java/lang/Object",nameInterfacesToImplement);
                lambdaWriter.visitOuterClass(this.nameOriginalClass, null, null);
                lambdaWriter.visitInnerClass(this.nameLambdaClass, this.nameOriginalClass, simpleNameLambdaClass, Opcodes.ACC_STATIC );

                // the class is a static inner class of the original class
                int argNumber = 0;
                // we create the fields necessary for the lambda
                final boolean isInstance = implMethod.getTag() != Opcodes.H_INVOKESTATIC && implMethod.getTag() != Opcodes.H_NEWINVOKESPECIAL;
                // compute the arguments required for the constructor
                Type argConstructor [] = Type.getArgumentTypes(descConstructor);
                // if we are dealing with a non static method and that our args > 0, then the first argConstructor is the owner
                final boolean isOwnerPassedInConstructor = isInstance && argConstructor.length > 0;
                // fetch the arguments
                final Type args[];
                if (isInstance) {
                    if (isOwnerPassedInConstructor) {
                    args = Arrays.copyOfRange(argConstructor, 1,argConstructor.length);
                    }
                    else {
                        args = new Type[]{};
                    }
                }
                else {
                    args = argConstructor;
                }
                for (final Type arg : args) {
                    FieldVisitor fv = lambdaWriter.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "arg" + Integer.toString(argNumber), arg.getDescriptor(), null, null);
                    fv.visitEnd();
                    argNumber++;
                }
                // the owner of the method, if it is captured
                if (isInstance && isOwnerPassedInConstructor) {
                    FieldVisitor fv = lambdaWriter.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "ownerMethod", argConstructor[0].getDescriptor(), null, null);
                    fv.visitEnd();
                }
                // add a static reference in order to avoid allocations
                if (this.isStateless) {
                    FieldVisitor fv = lambdaWriter.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, "lambda", Type.getObjectType(this.nameLambdaClass).getDescriptor(), null, null);
                    fv.visitEnd();
                }
                MethodVisitor mv;
                // characteristics: create a static method called LAMBDAFACTORY
                mv = lambdaWriter.visitMethod( Opcodes.ACC_STATIC, "LAMBDAFACTORY", this.descriptorFactory, null, new String[0]);
                AnnotationVisitor av = mv.visitAnnotation(Type.getObjectType(PathConstants.JVM_STATIC).getDescriptor(),false);
                av.visitEnd();
                Label label = new Label();
                mv.visitCode();
                // implement the initialisation of the object into the stack and then create a new object
                // we begin with initialising the new object (reduce allocation overhead). The lambda is referenced by a static method
                if (this.isStateless) {
                    // add it to a static var
                    mv.visitFieldInsn(Opcodes.GETSTATIC, this.nameLambdaClass, "lambda",
                            Type.getObjectType(this.nameLambdaClass).getDescriptor());
                    // check if it is not null
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitJumpInsn(Opcodes.IFNONNULL, label);
                    mv.visitInsn(Opcodes.POP);
                }
                // create the new lambda object from the arguments of the factory
                mv.visitTypeInsn(Opcodes.NEW, this.nameLambdaClass);
                mv.visitInsn(Opcodes.DUP);
                
                // Factory parameters are reloaded in order as constructor arguments; long and
                // double values take two local slots each.
                int positionInStack = 0;
                for (int i = 0; i < argConstructor.length; i++) {
                    mv.visitVarInsn(argConstructor[i].getOpcode(Opcodes.ILOAD),positionInStack);
                    positionInStack += argConstructor[i].getSize();

                }
                // we call constructor with all parameters. Note that they still match.
                mv.visitMethodInsn(
                        Opcodes.INVOKESPECIAL,
                        this.nameLambdaClass,
                        "<init>",
                        descConstructor,
                        false);
                // add it to the static var if it is stateless
                if (this.isStateless) {
                    mv.visitFieldInsn(Opcodes.PUTSTATIC, this.nameLambdaClass, "lambda",
                            Type.getObjectType(this.nameLambdaClass).getDescriptor());
                    mv.visitFieldInsn(Opcodes.GETSTATIC, this.nameLambdaClass, "lambda",
                            Type.getObjectType(this.nameLambdaClass).getDescriptor());
                    // write label for subsequent code (with the result on the stack)
                    mv.visitLabel(label);
                }
                // we are in the return case
                mv.visitInsn(Opcodes.ARETURN);
                // The writer uses COMPUTE_FRAMES, which also recomputes the maximum stack and
                // locals, so zeros are enough here.
                mv.visitMaxs(0,0);
                mv.visitEnd();

                // Creating the constructor.  
                mv = lambdaWriter.visitMethod( Opcodes.ACC_PRIVATE, "<init>", this.descConstructor, null, new String[0]);
                mv.visitCode();
                // we intialise the object
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V",false);
                // Slot 0 holds this. Captured values start at slot 1, or at slot 2 when the owner
                // reference occupies slot 1.
                int positionInLoad = 1 ;
                int numberOfArg = 0;
                // we write the owner method if it exists
                if (isInstance && isOwnerPassedInConstructor) {
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    positionInLoad = 2;
                    mv.visitFieldInsn(Opcodes.PUTFIELD,this.nameLambdaClass, "ownerMethod", argConstructor[0].getDescriptor());
                }
                // then we load all the vars into our fields.
                for (final Type arg: args) {
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), positionInLoad);
                    // the position in the load is offseted by the length
                    positionInLoad+=arg.getSize();
                    // now we set the field
                    mv.visitFieldInsn(Opcodes.PUTFIELD, this.nameLambdaClass, "arg" + Integer.toString(numberOfArg), arg.getDescriptor());
                    numberOfArg ++;
                }
                mv.visitInsn(Opcodes.RETURN);
                mv.visitMaxs(0, 0);
                mv.visitEnd();

                // write the function to execute
                // it must match the signature descMethodInterface
                mv = lambdaWriter.visitMethod(Opcodes.ACC_PUBLIC, this.nameMethodToRun, this.descMethodInterface, null, new String[0]);
                mv.visitCode();
                // get all the arguments in order
                // The sum of the type of both the lambda and of the methodInterface should correspond to the type of the method
                if (args.length + Type.getArgumentTypes(this.descMethodInterface).length + ((isInstance && !isOwnerPassedInConstructor)?-1:0)!= Type.getArgumentTypes(implMethod.getDesc()).length) {
                    throw new RuntimeException ("Arguements incompatible \nArgs" + Arrays.toString(args) + "\ndescInterface" + this.descMethodInterface + "\nis Istance " + isInstance + "\nisOwnerPassedInConstructor" + isOwnerPassedInConstructor + "implMethod" + implMethod.getDesc());
                }
                // Add the owner to the arguments without offsetting
                    if (isInstance && isOwnerPassedInConstructor) {
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitFieldInsn(Opcodes.GETFIELD,this.nameLambdaClass, "ownerMethod", argConstructor[0].getDescriptor());
                }
                // add the arguments we already have
                // first, we create an object
                if (implMethod.getTag() == Opcodes.H_NEWINVOKESPECIAL) {
                    mv.visitTypeInsn(Opcodes.NEW, implMethod.getOwner());
                    mv.visitInsn(Opcodes.DUP);
                }
                // A holder is needed because the lambdas below cannot capture a changing local.
                // convertType invokes getValue before returning, so each callback reads the index
                // set in the same loop iteration.
                class IntegerPointer {
                    Integer internal;
                }
                IntegerPointer intPointer = new IntegerPointer();
                // we parse the desc of the method
                String descCalled = implMethod.getDesc();
                Type[] argsCalled = Type.getArgumentTypes(descCalled);
                // We first push the upvalues
                for (int i = 0; i < args.length; i++) {
                    intPointer.internal = i;
                    // the upvalues are provided:
                    convertType(mv, args[i], argsCalled[i] , (emv) ->  {
                            emv.visitVarInsn(Opcodes.ALOAD, 0);
                            emv.visitFieldInsn(Opcodes.GETFIELD,this.nameLambdaClass, "arg" + intPointer.internal, args[intPointer.internal].getDescriptor());
                        }
                    );
                }
                // we parse the method of the interface
                Type[] methodArgs = Type.getArgumentTypes(this.descMethodInterface);

                // then parse the remaining argument: we convert. NOTE we do not add an chechcast in most case.
                int stackPosition = 1;
                if (isInstance && !isOwnerPassedInConstructor) {
                    // The first interface argument is the receiver, cast to the implementation's
                    // owner type.
                    convertType(mv, methodArgs[0], Type.getObjectType(this.implMethod.getOwner()), ((MethodVisitor emv) -> {
                        emv.visitVarInsn(Opcodes.ALOAD, 1);
                    }));
                    stackPosition = 2;
                }
                // we now convert all the remaining argument
                // note that the off set is there to remove the first method argument passed as an instance.
                int shiftForOwnerAsArg = isInstance && !isOwnerPassedInConstructor ? 1 : 0;
                for (int i = shiftForOwnerAsArg; i < methodArgs.length; i++) {
                    Type arg = methodArgs[i];
                    // Interface arguments follow the captured values in the implementation's
                    // parameters. For String::concat as a BiFunction, methodArgs[0] is the
                    // receiver and methodArgs[1] maps to argsCalled[0].
                    Type argCalled = argsCalled[i+args.length - shiftForOwnerAsArg];
                    intPointer.internal = stackPosition;
                    convertType(mv, arg, argCalled, (MethodVisitor argMv) -> {
                        argMv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), intPointer.internal);
                    });
                    stackPosition += arg.getSize();
                }
                // we now do the invokation of the actual method.

                int opcode;
                // Static and constructor handles are mapped explicitly, and an instance method of
                // an interface (a private one too) is called with INVOKEINTERFACE; every other
                // handle kind is called with INVOKEVIRTUAL.
                if (implMethod.getTag() == Opcodes.H_INVOKESTATIC) {
                    opcode = Opcodes.INVOKESTATIC;
                } else if (implMethod.isInterface()) {
                    opcode = Opcodes.INVOKEINTERFACE;
                } else if (implMethod.getTag() == Opcodes.H_NEWINVOKESPECIAL){
                                opcode = Opcodes.INVOKESPECIAL;
                } else {
                    opcode = Opcodes.INVOKEVIRTUAL;
                }
                // THE CALL
                // The implementation method may not be visible from the lambda class (e.g. a private method);
                // in that case the call goes through a wrapper method.
                boolean isVisibleFromInnerClass = MethodParameter.getMethod(implMethod.getOwner(), implMethod.getName(), implMethod.getDesc()).isVisibleFromClass(ClassDataBase.getClassData(this.nameLambdaClass + "a",false));
                // When the implementation is not visible from the generated class, a wrapper is
                // registered and the call targets the wrapper's name with the same owner and
                // descriptor.
                if (! isVisibleFromInnerClass) {
                    LambdaRemovalTransformation.this.createRedirectMethod(ac);
                }
                mv.visitMethodInsn(opcode, implMethod.getOwner(), isVisibleFromInnerClass  ? implMethod.getName() : ImplementRemoteTransformation.getMethodWrappingName(ac),implMethod.getDesc(),implMethod.isInterface());
                // the returned value is converted to the return type of the interface,
                // or popped if the interface returns void
                if (Type.getReturnType(this.descMethodInterface) != Type.VOID_TYPE) {
                    convertType(mv, Type.getReturnType(this.implMethod.getDesc()), Type.getReturnType(this.descMethodInterface), (e) -> {});
                    mv.visitInsn(Type.getReturnType(this.descMethodInterface).getOpcode(Opcodes.IRETURN));
                } else {
                    // if the original object returns a value, we pop it before returning it
                    if (!Type.getReturnType(implMethod.getDesc()).equals(void.class)) {
                        // A void return has size 0, so nothing is popped; long and double results
                        // need two POPs.
                        int sizeToDump = Type.getReturnType(implMethod.getDesc()).getSize();
                        for (int i = 0; i< sizeToDump; i ++) {
                            mv.visitInsn(Opcodes.POP);
                        }
                    }
                    mv.visitInsn(Opcodes.RETURN);
                }
                mv.visitMaxs(0,0);
                mv.visitEnd();


                // we create all the bridge methods
                for (String descBridgeMethod: descsBridgeMethods) {
                    // first we go through all the argument
                    mv = lambdaWriter.visitMethod(Opcodes.ACC_PUBLIC, nameMethodToRun, descBridgeMethod, null, new String[0]);
                    mv.visitCode();
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    // var adding of some stuff on the stack
                    argsCalled = Type.getArgumentTypes(this.descMethodInterface);
                    Type[] argsBridge = Type.getArgumentTypes(descBridgeMethod);
                    stackPosition = 1;
                    for (int i = 0; i< argsBridge.length ; i++) {
                        intPointer.internal = stackPosition;
                        Type arg =argsBridge[i];
                        Type argCalled = argsCalled[i];
                        convertType(mv, arg, argCalled, (MethodVisitor argMv) -> {
                            argMv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), intPointer.internal);
                        });
                        stackPosition+= arg.getSize();
                    }
                    // call method then return. in accordance with the previous call
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, this.nameLambdaClass, this.nameMethodToRun, this.descMethodInterface, false);
                    // the last return also might needs a recast (e.g. Object => boolean)
                    if (!Type.getReturnType(descBridgeMethod).equals(Type.VOID_TYPE)) {
                        convertType(mv, Type.getReturnType(this.descMethodInterface), Type.getReturnType(descBridgeMethod), (e) -> {});
                        mv.visitInsn(Type.getReturnType(descBridgeMethod).getOpcode(Opcodes.IRETURN));
                    } else {
                        mv.visitInsn(Opcodes.RETURN);
                    }
                    mv.visitMaxs(0,0);
                    mv.visitEnd();
                }
                // end of the methods
                lambdaWriter.visitAnnotation("Lxyz/lanvilia/millr/util/MillredClass;", true);
                lambdaWriter.visitEnd();
                // returns the actual object Content
                return lambdaWriter;
            }

            String getNameLambdaClass(){
                return nameLambdaClass;
            }
        }





        @Override
        protected Function<ClassVisitor, MillrClassVisitor<ClassVisitor>> getClassTransformer() {
            class IntReference {
                int value;
            }
            IntReference intReference = new IntReference();
            // This pass only records the class file version, so method bodies are not parsed.
            cr.getValue().accept(new ClassVisitor(Opcodes.ASM7) {
                @Override
                public void visit(int version, int modifiers, String name, String signature, String superName, String[] interfaces) {
                    super.visit(version, modifiers, name, signature, superName, interfaces);
                    intReference.value = version;
                }
            }, ClassReader.SKIP_CODE);
            final int version = intReference.value;
            // Lambda invokedynamic sites exist only in version 52 (Java 8) class files or later,
            // so older classes pass through unchanged.
            if (version >= Opcodes.V1_8) {
                // LambdaRemoveVisitor is outermost and sees each event before
                // LambdaStaticAnnotationVisitor.
                return  classVisitor -> new LambdaRemoveVisitor(new LambdaStaticAnnotationVisitor(classVisitor));
            }
            else {
                return classVisitor -> new MillrClassVisitor<>(classVisitor);
            }
        }


        @Override
        protected MillrClassWriter getClassWriter() {
            // Frames are recomputed because rewritten call sites and generated code change the
            // stack layout.
            return new MillrClassWriter(ClassWriter.COMPUTE_FRAMES);
        }

        @Override
        public Set<SoftClassReader> get() {
            // Returns the transformed class together with every lambda class generated while
            // visiting it.
            setCW.add(softOutput);
            return setCW;
        }

        @Override
        protected ClassVisitor getClassVisitorChecker() {
            return null;
        }

        @Override
        protected void classTransformerToClassWriter() {

        }


        class LambdaStaticAnnotationVisitor extends MillrClassVisitor {
            public LambdaStaticAnnotationVisitor(ClassVisitor classVisitor) {
                super(classVisitor);
            }

            @Override
            public MillrMethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                // Static methods named lambda$ receive the static annotation before their code is
                // visited.
                if (name.startsWith("lambda$") && ((access & Opcodes.ACC_STATIC) != 0)) {
                    return new MillrMethodVisitor(super.visitMethod(access, name, descriptor, signature, exceptions), name, descriptor) {
                        @Override
                        public void visitCode() {
                            // Optional.get throws when no MethodParameter is found for this
                            // method.
                            MethodParameter mp = MethodParameter.tryGetMethodParameter(nameClass, name, descriptor).get();
                            PathConstants.setJvmStaticAnnotation(this, mp);
                            super.visitCode();
                        }
                    };
                }
                return super.visitMethod(access, name, descriptor, signature, exceptions);
            }
        }

        class LambdaRemoveVisitor extends MillrClassVisitor<ClassVisitor> {
            public LambdaRemoveVisitor(ClassVisitor classVisitor) {
                super(classVisitor);
            }


            @Override
            public MillrMethodVisitor<MethodVisitor> visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                return new MillrMethodVisitor<MethodVisitor>(super.visitMethod(access, name, descriptor, signature, exceptions), name, descriptor) {
                    @Override
                    public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle, Object... bootstrapMethodArguments) {
                        // this first step is to check that we are invoking a LambdaFactory
                        if ((bootstrapMethodHandle.getOwner().equals(LAMBDAFACTORY) && bootstrapMethodHandle.getName().equals("metafactory"))
                                || (bootstrapMethodHandle.getOwner().equals(LAMBDAFACTORY) && bootstrapMethodHandle.getName().equals("altMetafactory")))  {
                        try {

                            LambdaCreator lc = handleMetaFactory(nameClass, name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
                            // The generated static factory takes exactly the invokedynamic
                            // descriptor, so the stack effect is unchanged: captured values are
                            // consumed and the interface instance is pushed.
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, lc.getNameLambdaClass(), "LAMBDAFACTORY", descriptor);
                        }
                        catch (Throwable t) {
                            error(t, "Impossible to create lambda" + Arrays.toString(bootstrapMethodArguments) + "\n "+ name + descriptor + "\n" + nameClass + "\n" + bootstrapMethodHandle.toString() + "\n" + bootstrapMethodHandle.getTag() +" " +Opcodes.H_NEWINVOKESPECIAL+ " " +(bootstrapMethodHandle.getTag() == Opcodes.H_NEWINVOKESPECIAL));
                            // On failure the error is reported and the original invokedynamic is
                            // kept, so the class still links lambdas at run time.
                            super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
                        }
                    }
                        else {
                            MessageUtil.warning("Impossible to process an invoke dynamic instruction to :" + bootstrapMethodHandle.toString()).emit();
                            super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
                        }
                    }
                };
            }
        }


        /**
         * Creates the class implementing the lambda and registers its bytecode.
         * @return The creator of the lambda class
         * @throws NoSuchMethodException If the method to wrap was not found
         *
         */
        LambdaCreator handleMetaFactory(String nameClass, String name, String descriptor, Handle bootstrapMethodHandle,
                                        Object... bootstrapMethodArguments) throws NoSuchMethodException, NoSuchClassException {

            LambdaCreator lc=  new LambdaCreator(nameClass, name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);


            // The generated class goes through the checking adapter. It is then registered in
            // ClassDataBase so later lookups can find it, and queued in setCW to be output with
            // the transformed class.
            ClassWriter cw  = new MillrClassWriter(ClassWriter.COMPUTE_FRAMES);
            lc.createLambdaClass(new CheckClassAdapterSpecial(cw));
            ClassDataBase.createDataFromWriter(cw);
            setCW.add(new SoftClassReader(InputOutput.fromWriterToReader(cw)));
            // ******************* End of the class creation
            return lc;
        }

    }
}
