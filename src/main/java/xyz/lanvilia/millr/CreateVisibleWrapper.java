/*
 * Adds public wrapper methods to classes so that methods called from inner classes can be reached
 * through them. The factory given to EasyTransformation checks whether the class being read has an
 * entry in mapMethodsToChange. If it does, the factory reads the class without code to learn its
 * method names, drops calls whose wrapper name is already there, and hands the rest to
 * ClassVisitorToWrapper, which writes one wrapper per call at the end of the class. The class
 * writer uses ClassWriter.COMPUTE_MAXS, so ASM computes the maximum stack and local sizes of the
 * generated code.
 */
package xyz.lanvilia.millr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

import xyz.lanvilia.millr.messages.MessageUtil;
import xyz.lanvilia.millr.messages.NoSuchClassException;

/**
 * 
 * This tranformation wrap method with appropriate access level in case they are called from inner classes.
 *
 */
public class CreateVisibleWrapper extends EasyTransformation<ClassVisitor> {

    public CreateVisibleWrapper(final ProjectClassesInput pci,
            final Map<String, Set<ImplementRemoteTransformation.ArgCall>> mapMethodsToChange) {
        super(pci, "Create wrapper with correct visibility access around methods called in inner classes",
                (rt, cv) -> {
                    boolean needModification = mapMethodsToChange.containsKey(rt.getClassReader().getClassName());
                    if (needModification) {
                        ClassNode cn = new ClassNode();
                        // SKIP_CODE suffices because only method names are read from this node.
                        rt.getClassReader().accept(cn, ClassReader.SKIP_CODE);
                        List<String> methodPresent =
                                new ArrayList<>(cn.methods.stream().map(e -> e.name).collect(Collectors.toSet()));
                        Queue<ImplementRemoteTransformation.ArgCall> methodsToRemoved = new LinkedList<>();
                        for (ImplementRemoteTransformation.ArgCall mp : mapMethodsToChange.get(rt.getClassReader().getClassName())) {
                            MethodParameter omp =
                                    MethodParameter.tryGetMethodParameter(mp.nameClass, mp.name, mp.desc).get();
                            String wrapperName = ImplementRemoteTransformation.getMethodWrappingName(mp);
                            // The check goes by name only, so an existing method with the
                            // wrapper's name counts as present whatever its descriptor.
                            if (methodPresent.contains(wrapperName)) {
                                methodsToRemoved.add(mp);
                            }
                        }
                        // A wrapper that an earlier pass already added is not added twice.
                        Set<ImplementRemoteTransformation.ArgCall> methodsToWrap =
                                new HashSet<>(mapMethodsToChange.get(rt.getClassReader().getClassName()));
                        // Removal works on a copy, so the set stored in mapMethodsToChange keeps
                        // every call.
                        methodsToWrap.removeAll(methodsToRemoved);
                        return new ClassVisitorToWrapper(cv, methodsToWrap);
                    }
                    // Classes without an entry get a plain MillrClassVisitor.
                    return new MillrClassVisitor<>(cv);
                }, EasyTransformation.ClassWriterOptions.ComputeMax);
    }

    static class ClassVisitorToWrapper extends MillrClassVisitor<ClassVisitor> {

        Set<ImplementRemoteTransformation.ArgCall> mapMethodsToChange;

        public ClassVisitorToWrapper(final ClassVisitor cv,
                final Set<ImplementRemoteTransformation.ArgCall> mapMethodsToChange) {
            super(cv);
            this.mapMethodsToChange = mapMethodsToChange;
        }

        @Override
        public void visitEnd() {
            // Wrappers are emitted when the class ends, after all its original members have been
            // visited.
            for (ImplementRemoteTransformation.ArgCall mp : mapMethodsToChange) {
                wrap(mp);
            }
        }

        void wrap(final ImplementRemoteTransformation.ArgCall mp) {
            try {
                MethodParameter omp = MethodParameter.getMethod(mp.nameClass, mp.name, mp.desc);
                // The wrapper is public and copies the target's static flag, descriptor, signature
                // and exceptions, so it takes the same arguments as the method it wraps.
                MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC | (omp.isStatic() ? Opcodes.ACC_STATIC : 0),
                        ImplementRemoteTransformation.getMethodWrappingName(mp), omp.methodDesc,
                        omp.methodSignature, omp.exceptions);
                MethodParameter mpCreated =
                        new MethodParameter(ClassParameter.getClassParameter(nameClass),
                                Opcodes.ACC_PUBLIC | (omp.isStatic() ? Opcodes.ACC_STATIC : 0),
                                ImplementRemoteTransformation.getMethodWrappingName(mp),
                                omp.methodDesc, omp.methodSignature, omp.exceptions, omp.annotations);
                // Registering the new method in ClassDataBase lets later lookups on this class
                // find the wrapper.
                ClassDataBase.getClassData(nameClass).addMethodRuntime(mpCreated);
                for (String annotation : omp.annotations) {
                    // Each annotation of the target is copied onto the wrapper as invisible and
                    // without values.
                    AnnotationVisitor av = mv.visitAnnotation(annotation, false);
                    av.visitEnd();
                }
                PathConstants.wrapperVisibilityAnnotation(mv, mpCreated);
                mv.visitCode();
                VisibilityChangeProtectedTransformation.wrapMethod(mp, mv);
            } catch (NoSuchMethodException | NoSuchClassException e) {
                // A target method or class that cannot be found is reported, and the loop in
                // visitEnd goes on with the next call.
                MessageUtil.error(e).report().resume();
            }
        }
    }
}
