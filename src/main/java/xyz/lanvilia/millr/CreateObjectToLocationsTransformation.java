/*
 * Rewrites constructor calls so that objects whose class has an assigned location are produced by
 * a generated static wrapper instead of being built in place. Each class entry gets an instance
 * whose class visitor, only when the class's computeFrameOK flag is set, puts every method behind
 * an ASM AnalyzerAdapter. That adapter's stack model lets visitMethodInsn see whether a call's
 * receiver is still uninitialized, which marks a constructor call. A matching call has its wrapper
 * generated through createArgMethods and is replaced by an INVOKESTATIC to it.
 */
package xyz.lanvilia.millr;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AnalyzerAdapter;

/**
 * This Transformation wrap any new , so the objects can goes to the place they belong.
 *
 */
public class CreateObjectToLocationsTransformation extends ImplementRemoteTransformation {

    /**
     * Maps a class internal name (the owner of a constructor call) to its location; a null result
     * means the class has no location and its constructor calls stay as they are.
     */
    final Function<String, Location> mapObjectToLocation;

    /**
     * Constructor for the transformation. Object are wrapped using the function providing object to location information.
     */
    public CreateObjectToLocationsTransformation(final ProjectClassesInput pci,
            final Function<String, Location> mapObjectToLocation) {
        super(pci);
        this.mapObjectToLocation = mapObjectToLocation;
    }

    /**
     * Constructor for the transformation. Object are wrapped using the map providing object to location information.
     */
    public CreateObjectToLocationsTransformation(final ProjectClassesInput pci,
            final Map<String, Location> mapObjectToLocation) {
        super(pci);
        // A name missing from the map yields null through Map.get, which visitMethodInsn treats as
        // having no location.
        this.mapObjectToLocation = e -> mapObjectToLocation.get(e);
    }

    @Override
    protected String getNameOfTheTransformation() {
        return "Create objects to their assigned locations Transformation.";
    }

    @Override
    public Instance getNewInstance(final Map.Entry<String, RuntimeClassUnit> entry) {
        return new remoteSafeInstance(entry);
    }

    class remoteSafeInstance extends ImplementRemoteTransformationInstance {

        public remoteSafeInstance(final Map.Entry<String, RuntimeClassUnit> entry) {
            super(entry);
        }

        @Override
        protected Function<ClassVisitor, MillrClassVisitor<ClassVisitor>> getClassTransformer() {
            // Classes whose computeFrameOK flag is false get a plain MillrClassVisitor, so none of
            // the rewriting below runs for them.
            return classVisitor -> entry.getValue().computeFrameOK ? new remoteSafeClassVisitor(classVisitor)
                    :
                    new MillrClassVisitor<>(classVisitor);
        }

        class remoteSafeClassVisitor extends ImplementRemoteTransformationVisitor {

            public remoteSafeClassVisitor(final ClassVisitor cv) {
                super(cv);
            }

            @Override
            public MillrMethodVisitor visitMethod(final int access, final String name, final String desc,
                    final String signature, final String[] exceptions) {
                // The AnalyzerAdapter sits in front of the visitor from super, so stack state is
                // tracked for every instruction that visitMethodInsn inspects.
                return new ImplementRemoteMethodVisitor(Opcodes.ASM7, cr.getValue().getClassName(), access, name,
                        desc,
                        super.visitMethod(access, name, desc, signature, exceptions));
            }

            class ImplementRemoteMethodVisitor extends MillrClassVisitor<ClassVisitor>.MillrMethodVisitor<AnalyzerAdapter> {

                /**
                 * ASM reports method annotations before the code, so this flag is settled before
                 * the first instruction arrives.
                 */
                boolean toModify = true;
                boolean mightBeConstructor;

                public ImplementRemoteMethodVisitor(final int api, final String owner, final int access, final String name,
                        final String descriptor, final MethodVisitor methodVisitor) {
                    super(new AnalyzerAdapter(api, owner, access, name, descriptor, methodVisitor) {
                    }, name, descriptor);
                    className = owner;
                    // Compares the method name with the owning class's name; when they are equal,
                    // no call inside the method is rewritten.
                    mightBeConstructor = name.equals(className);
                }

                @Override
                public AnnotationVisitor visitAnnotation(final String descriptor, final boolean visible) {
                    if (descriptor.equals(Type.getObjectType(PathConstants.WRAPPERMETHODOUTSIDE).getDescriptor())
                            || descriptor.equals(Type.getObjectType(PathConstants.STACKHELPERANNOTATION).getDescriptor())
                            || descriptor.equals(Type.getObjectType(PathConstants.WRAPPERMETHODVISIBILITY).getDescriptor())) {
                        toModify = false;
                    }
                    return super.visitAnnotation(descriptor, visible);
                }

                @Override
                public void visitMethodInsn(final int opcode, final String owner, final String name,
                        final String desc,
                        final boolean itf) {
                    if (!toModify) {
                        super.visitMethodInsn(opcode, owner, name, desc, itf);
                        return;
                    }
                    if (!itf && opcode != Opcodes.INVOKESTATIC && opcode != Opcodes.INVOKEINTERFACE
                            && opcode != Opcodes.INVOKEDYNAMIC
                            && !mightBeConstructor) {
                        // Counts argument slots, with long and double taking two, matching
                        // AnalyzerAdapter's stack where such values take two entries; for desc
                        // (JI)V this gives 3, so the receiver sits 4 entries below the top.
                        int sizeArg = Arrays.stream(Type.getArgumentTypes(desc)).mapToInt(e -> e.getSize()).sum();
                        // A receiver still listed in uninitializedTypes together with a void
                        // return identifies a constructor call on an object from a NEW not yet
                        // initialized.
                        if (mv.uninitializedTypes.containsKey(mv.stack.get(mv.stack.size() - 1 - sizeArg))
                                && Type.getReturnType(desc).equals(Type.VOID_TYPE)) {
                            if (mapObjectToLocation.apply(owner) != null) {
                                ArgCall argCall = new ArgCall(opcode, owner, name, desc, itf);
                                final Optional<MethodParameter> omp =
                                        MethodParameter.tryGetMethodParameter(owner, name, desc);
                                RemoteMethodHandler rm =
                                        new RemoteMethodHandler(argCall, mapObjectToLocation.apply(owner), true,
                                                isMethodVisibleFromInnerClass(omp.get()));
                                createArgMethods(rm);
                                // The wrapper is a static method of the class being transformed,
                                // called in place of the original constructor invocation.
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, className, getMethodWrapperName(rm),
                                        getMethodWrapperDesc(argCall,
                                                true),
                                        isInterface);
                                // Each SWAP then POP drops the entry just under the top; if the
                                // wrapper leaves one single-slot result above the two references
                                // that NEW and DUP put down, the stack goes [u, u, r] to [u, r, u]
                                // to [u, r] to [r, u] to [r].
                                super.visitInsn(Opcodes.SWAP);
                                super.visitInsn(Opcodes.POP);
                                super.visitInsn(Opcodes.SWAP);
                                super.visitInsn(Opcodes.POP);

                            } else {
                                super.visitMethodInsn(opcode, owner, name, desc, itf);
                            }
                        } else {
                            super.visitMethodInsn(opcode, owner, name, desc, itf);
                        }
                        return;
                    }
                    // Calls ruled out by the opcode, interface or method-name checks pass through
                    // unchanged.
                    super.visitMethodInsn(opcode, owner, name, desc, itf);

                }

            }
        }

    }
}
