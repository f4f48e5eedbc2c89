/*
 * Adds getter and setter methods for fields to each non-interface class during a class-visitor
 * pass. The factory in the constructor gives interfaces a plain MillrClassVisitor and all other
 * classes a GetSetClassVisitor. At visitEnd, GetSetClassVisitor looks up the class's ClassData and
 * picks which fields to cover. For each field it emits a getter and, unless the field is final, a
 * setter. Every emitted method is registered through addMethodRuntime and annotated through
 * PathConstants.wrapperFieldAnnotation. The writer computes neither frames nor max sizes, so each
 * method states its own.
 */
package xyz.lanvilia.millr;

import java.util.Collection;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import xyz.lanvilia.millr.messages.MessageUtil;
import xyz.lanvilia.millr.messages.NoSuchClassException;

class GetSetTransformation extends EasyTransformation<ClassVisitor> {

    static final boolean gettersOnInterface = false;

    public GetSetTransformation(ProjectClassesInput pci) throws Exception {
        // The factory runs once per class: interfaces get a plain MillrClassVisitor, so no
        // accessors are added to them, and other classes get a GetSetClassVisitor. DoNotCompute
        // means the writer works out neither frames nor max stack and locals.
        super(pci, "getters and setters Transformation ", (rt, classVisitor) -> {
            boolean isInterface = (rt.getClassReader().getAccess() & Opcodes.ACC_INTERFACE) != 0;
            if (isInterface) {
                return new MillrClassVisitor<>(classVisitor);
            }
            return new GetSetClassVisitor(classVisitor);
        }, ClassWriterOptions.DoNotCompute);
    }

    static class GetSetClassVisitor extends MillrClassVisitor<ClassVisitor> {

        public GetSetClassVisitor(ClassVisitor cv) {
            super(cv);
        }

        @Override
        public void visitEnd() {
            // The looked-up data decides the field set: when a superclass is present and its data
            // is not marked milled, getAllField is used; otherwise only getDirectFields is used.
            ClassDataBase.ClassData dataAbout = ClassDataBase.getClassData(this.nameClass, true);
            Collection<FieldParameter> fieldToBeVisited = dataAbout.getSuperClass()
                    .isPresent() && !dataAbout.getSuperClass().get().get().isMilled()
                            ? dataAbout.getAllField()
                            : dataAbout.getDirectFields();
            for (FieldParameter field : fieldToBeVisited) {
                createGetterSetter(field);
            }
            // Accessors are emitted before super.visitEnd because ASM accepts visitMethod calls
            // only until the class is ended.
            super.visitEnd();
        }

        /**
         * Each accessor is created through this visitor's visitMethod, so it lands in the class
         * being visited; it is registered with ClassDataBase and annotated before its code is
         * written.
         */
        void createGetterSetter(FieldParameter fp) {
            try {
                // Accessors are public for public fields and protected otherwise.
                int access = fp.access;
                String desc = fp.desc;
                // Example: a private static field gives ACC_STATIC | ACC_PROTECTED, and a public
                // instance field gives ACC_PUBLIC alone.
                int newAccess = (access & Opcodes.ACC_STATIC) != 0 ? Opcodes.ACC_STATIC : 0;
                if ((fp.access & Opcodes.ACC_PUBLIC) != 0) {
                    newAccess |= Opcodes.ACC_PUBLIC;
                } else {
                    newAccess |= Opcodes.ACC_PROTECTED;
                }
                // The field instructions name the declaring class taken from fp.cd, while the
                // accessor is added to and registered for nameClass, which can be a different
                // class.
                String className = fp.cd.nameClass;
                String name = fp.name;
                if ((access & Opcodes.ACC_STATIC) != 0) {
                    if ((access & Opcodes.ACC_FINAL) == 0) {
                        MethodVisitor mvSet = this.visitMethod(newAccess,
                                ObjectMillrNamingUtil.getNameSetterField(fp),
                                "(" + desc + ")V", null, null);
                        MethodParameter mp = new MethodParameter(
                                ClassParameter.getClassParameter(nameClass), newAccess,
                                ObjectMillrNamingUtil
                                        .getNameSetterField(fp),
                                "(" + desc + ")V", null, null, (String[]) null);
                        ClassDataBase.getClassData(nameClass).addMethodRuntime(mp);
                        PathConstants.wrapperFieldAnnotation(mvSet, mp);
                        mvSet.visitCode();
                        // In a static setter the value arrives in local 0 and is loaded with the
                        // opcode for its type, for example LLOAD for J or ALOAD for an object
                        // descriptor, before PUTSTATIC stores it.
                        mvSet.visitVarInsn(Type.getType(desc).getOpcode(Opcodes.ILOAD), 0);
                        mvSet.visitFieldInsn(Opcodes.PUTSTATIC, className, name, desc);
                        mvSet.visitInsn(Opcodes.RETURN);
                        // Max stack and locals are given by hand because the writer runs with
                        // DoNotCompute; a long or double takes two of each.
                        mvSet.visitMaxs(Type.getType(desc).getSize(), Type.getType(desc).getSize());
                        mvSet.visitEnd();
                    }
                    MethodVisitor mvGet = this.visitMethod(newAccess,
                            ObjectMillrNamingUtil.getNameGetterField(fp),
                            "()" + desc, null, null);
                    MethodParameter mp = new MethodParameter(ClassParameter.getClassParameter(nameClass), newAccess,
                            ObjectMillrNamingUtil.getNameGetterField(fp),
                            "()" + desc, null, null, (String[]) null);
                    ClassDataBase.getClassData(nameClass).addMethodRuntime(mp);
                    PathConstants.wrapperFieldAnnotation(mvGet, mp);
                    mvGet.visitCode();
                    mvGet.visitFieldInsn(Opcodes.GETSTATIC, className, name, desc);
                    mvGet.visitInsn(Type.getType(desc).getOpcode(Opcodes.IRETURN));
                    // A static getter has no locals, and its stack holds only the field value: 2
                    // slots for J or D, 1 otherwise.
                    mvGet.visitMaxs(Type.getType(desc).getSize(), 0);
                    mvGet.visitEnd();
                } else {
                    if ((access & Opcodes.ACC_FINAL) == 0) {
                        MethodVisitor mvSet = this.visitMethod(newAccess,
                                ObjectMillrNamingUtil.getNameSetterField(fp),
                                "(" + desc + ")V", null, null);
                        MethodParameter mp = new MethodParameter(
                                ClassParameter.getClassParameter(nameClass), newAccess,
                                ObjectMillrNamingUtil
                                        .getNameSetterField(fp),
                                "(" + desc + ")V", null, null, (String[]) null);
                        ClassDataBase.getClassData(nameClass).addMethodRuntime(mp);
                        PathConstants.wrapperFieldAnnotation(mvSet, mp);
                        mvSet.visitCode();
                        // In an instance setter, this is in local 0 and the value in local 1,
                        // which gives the stack order that PUTFIELD expects.
                        mvSet.visitVarInsn(Opcodes.ALOAD, 0);
                        mvSet.visitVarInsn(Type.getType(desc).getOpcode(Opcodes.ILOAD), 1);
                        mvSet.visitFieldInsn(Opcodes.PUTFIELD, className, name, desc);
                        mvSet.visitInsn(Opcodes.RETURN);
                        // Worked example: a double field gives stack 1 + 2 = 3 and locals 3, while
                        // an int field gives 2 and 2.
                        mvSet.visitMaxs(1 + Type.getType(desc).getSize(), 1 + Type.getType(desc).getSize());
                        mvSet.visitEnd();
                    }
                    MethodVisitor mvGet = this.visitMethod(newAccess,
                            ObjectMillrNamingUtil.getNameGetterField(fp),
                            "()" + desc, null, null);
                    MethodParameter mp = new MethodParameter(ClassParameter.getClassParameter(nameClass), newAccess,
                            ObjectMillrNamingUtil.getNameGetterField(fp),
                            "()" + desc, null, null, (String[]) null);
                    ClassDataBase.getClassData(nameClass).addMethodRuntime(mp);
                    PathConstants.wrapperFieldAnnotation(mvGet, mp);
                    mvGet.visitCode();
                    mvGet.visitVarInsn(Opcodes.ALOAD, 0);
                    mvGet.visitFieldInsn(Opcodes.GETFIELD, className, name, desc);
                    mvGet.visitInsn(Type.getType(desc).getOpcode(Opcodes.IRETURN));
                    // Two stack slots cover a long or double result, and one local holds this.
                    mvGet.visitMaxs(2, 1);
                    mvGet.visitEnd();
                }
            } catch (NoSuchClassException ex) {
                // A missing class is reported and this field's remaining work is dropped; the loop
                // in visitEnd goes on with the other fields.
                MessageUtil.error(ex).report();
            }
        }
    }
}
