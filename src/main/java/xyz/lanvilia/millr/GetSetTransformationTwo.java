/*
 * Rewrites field accesses in each method so that they go through the generated accessors instead
 * of touching the field directly. A ClassNode-backed visitor collects the whole class, and at
 * visitEnd it scans each method that does not come from Millr. In those methods, GETSTATIC,
 * PUTSTATIC, GETFIELD and PUTFIELD instructions are swapped in place for INVOKESTATIC or
 * INVOKEVIRTUAL calls to the getter or setter named by ObjectMillrNamingUtil. When frames can be
 * computed, a SourceInterpreter analysis tells whether an instance field is accessed on this, and
 * such accesses stay direct. Accesses that cannot be rewritten, because the field is unknown or
 * its owner is not fully milled, are recorded as reasons the class is unsafe.
 */
package xyz.lanvilia.millr;

import java.util.Optional;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

import xyz.lanvilia.millr.messages.MethodTransformationFailedException;

public class GetSetTransformationTwo extends EasyTransformation<ClassNode> {

    public GetSetTransformationTwo(ProjectClassesInput pci) {
        // Each rewrite below keeps the stack effect of the instruction it replaces, so the
        // method's existing max stack value stays valid under DoNotCompute.
        super(pci, "GetSetTransformation replace field access", (rt, classVisitor) -> new MillrClassVisitor<ClassNode>(new ClassNode()) {

            @Override
            public void visitEnd() {
                // Methods that MethodParameter marks as coming from Millr are left alone. Any
                // failure in another method is wrapped with the class, method name and descriptor,
                // including the NoSuchElementException from an empty tryGetMethodParameter result.
                for (MethodNode mn : (((ClassNode) this.cv).methods)) {
                    if (!ObjectMillrNamingUtil.isComingFromMillr(MethodParameter.getCoreMethodParameter(this.nameClass,
                            mn.name, mn.desc, Opcodes.INVOKESPECIAL))) {
                        try {
                            replaceFieldAccess(mn, this.nameClass);
                        } catch (Throwable t) {
                            throw new MethodTransformationFailedException(t, this.nameClass, mn.name, mn.desc);
                        }
                    }
                }

            }

            public void replaceFieldAccess(MethodNode mn, String owner) throws AnalyzerException {
                // frames stays null when rt.computeFrameOK is false; isThis then stays false for
                // every GETFIELD and PUTFIELD, so each such access is treated as being on another
                // object.
                Frame[] frames = null;
                boolean isStatic = (mn.access & Opcodes.ACC_STATIC) != 0;
                final MethodParameter mp = MethodParameter.tryGetMethodParameter(nameClass, mn.name, mn.desc).get();
                if (rt.computeFrameOK) {
                    Analyzer a = new Analyzer(new SourceInterpreter());
                    // Methods whose names start with _millr_ and end with get or set keep their
                    // direct field instructions. Rewriting a static accessor's own GETSTATIC would
                    // turn it into a call to itself.
                    if (isGetterAndSetterFromMillr(mn)) {
                        return;
                    }
                    // The Analyzer gives one frame per instruction of mn, indexed like the
                    // instruction list, and each frame holds the state before that instruction
                    // runs.
                    a.analyze(owner, mn);
                    frames = a.getFrames();
                }
                InsnList listInstru = mn.instructions;
                AbstractInsnNode node = listInstru.getFirst();
                Optional<FieldParameter> fp;
                // i counts every node, labels and line numbers included, so it stays the index
                // into frames. Each rewrite inserts one node and removes one, which keeps later
                // indices aligned with the frames computed before any change.
                int i = 0;
                // Holds the line of the nearest preceding LineNumberNode for the unsafe-reason
                // reports, or 0 if none has been seen yet.
                int lineNumber = 0;
                for (; node != null; node = node.getNext()) {
                    if (node instanceof LineNumberNode) {
                        lineNumber = ((LineNumberNode) node).line;
                    }
                    if (node instanceof FieldInsnNode) {
                        FieldParameter coreFP = null;
                        FieldInsnNode fieldNode = (FieldInsnNode) node;
                        int opcode = fieldNode.getOpcode();
                        boolean isThis = false;
                        // Every case leaves the labelled block with break check, so no case falls
                        // into the next; an access that is neither rewritten nor recorded stays as
                        // it is.
                        check: {
                            switch (opcode) {
                                case Opcodes.GETSTATIC:
                                    // Inside its own static initializer, a class keeps direct
                                    // access to its own static fields; a final static field can
                                    // only be assigned there by PUTSTATIC.
                                    if (mn.name.equals("<clinit>") && fieldNode.owner.equals(nameClass)) {
                                        break check;
                                    }
                                    fp = FieldParameter.tryGetFieldParameter(fieldNode.owner, fieldNode.name,
                                            fieldNode.desc);
                                    // A rewrite needs both a known FieldParameter and an owner
                                    // that TypeUtil.isNotFullyMilled rejects; any other access is
                                    // recorded below as a reason the class is unsafe.
                                    if (fp.isPresent() && !TypeUtil.isNotFullyMilled(fieldNode.owner)) {
                                        // Interface fields and fields accepted by
                                        // VisibilityTools.isValueField stay direct, and
                                        // GetSetTransformation generates no accessors on
                                        // interfaces.
                                        if (fp.get().cd.isInterface() || VisibilityTools.isValueField(fp.get()))
                                            break check;
                                        MethodInsnNode newNode = new MethodInsnNode(Opcodes.INVOKESTATIC,
                                                fieldNode.owner, ObjectMillrNamingUtil.getNameGetterField(fp.get()),
                                                "()" + fieldNode.desc, fp.get().cd.isInterface());
                                        // Inserting after the old node and then removing it keeps
                                        // the position. Moving node to the replacement lets the
                                        // loop continue from the correct next node.
                                        listInstru.insert(node, newNode);
                                        listInstru.remove(node);
                                        node = newNode;
                                        break check;
                                    }
                                    // For an unknown field, getCoreFieldParameter supplies the
                                    // description used in the reason. A known field in an owner
                                    // that is not fully milled is reported with its own
                                    // FieldParameter.
                                    if (!fp.isPresent()) {
                                        coreFP = FieldParameter.getCoreFieldParameter(fieldNode.owner, fieldNode.name,
                                                fieldNode.desc, fieldNode.getOpcode());
                                    }
                                    Mill.getInstance().addReasonForUnsafe(nameClass,
                                            new Reason.methodAccessApiField(mp, fp.isPresent() ? fp.get() : coreFP,
                                                    lineNumber));
                                    break check;
                                case Opcodes.PUTSTATIC:
                                    if (mn.name.equals("<clinit>") && fieldNode.owner.equals(nameClass)) {
                                        break check;
                                    }
                                    fp = FieldParameter.tryGetFieldParameter(fieldNode.owner, fieldNode.name,
                                            fieldNode.desc);
                                    if (fp.isPresent() && !TypeUtil.isNotFullyMilled(fieldNode.owner)) {
                                        // Final static fields get no setter, so their writes stay
                                        // as PUTSTATIC and are not reported.
                                        if ((fp.get().access & Opcodes.ACC_FINAL) == 0) {

                                            // The static setter takes the value already on the
                                            // stack and returns void, which matches the stack
                                            // effect of PUTSTATIC.
                                            MethodInsnNode newNode = new MethodInsnNode(Opcodes.INVOKESTATIC,
                                                    fieldNode.owner, ObjectMillrNamingUtil.getNameSetterField(fp.get()),
                                                    "(" + fieldNode.desc + ")V", false);
                                            listInstru.insert(node, newNode);
                                            listInstru.remove(node);
                                            node = newNode;
                                        }
                                        break check;
                                    }
                                    if (!fp.isPresent()) {
                                        coreFP = FieldParameter.getCoreFieldParameter(fieldNode.owner, fieldNode.name,
                                                fieldNode.desc, fieldNode.getOpcode());
                                    }
                                    Mill.getInstance().addReasonForUnsafe(nameClass, new Reason.methodAccessApiField(mp,
                                            fp.isPresent() ? fp.get() : coreFP, lineNumber));
                                    break check;
                                case Opcodes.GETFIELD:
                                    // For GETFIELD the object is the top stack value; it counts as
                                    // this only if every instruction that may have produced it is
                                    // ALOAD 0.
                                    if (rt.computeFrameOK) {
                                        SourceValue ownerOfField = (SourceValue) frames[i]
                                                .getStack(frames[i].getStackSize() - 1);
                                        isThis = this.valueIsThis(ownerOfField);
                                    }
                                    // In a static method local 0 is not this, so every access
                                    // there is treated as being on another object.
                                    if (isStatic || !isThis) {

                                        fp = FieldParameter.tryGetFieldParameter(fieldNode.owner, fieldNode.name,
                                                fieldNode.desc);
                                        if (!fp.isPresent())
                                            coreFP = FieldParameter.getCoreFieldParameter(fieldNode.owner,
                                                    fieldNode.name, fieldNode.desc, fieldNode.getOpcode());
                                        if (fp.isPresent() && !TypeUtil.isNotFullyMilled(fieldNode.owner)) {

                                            // INVOKEVIRTUAL on the field's owner pops the object
                                            // and pushes the value, exactly as GETFIELD did, and
                                            // its ()T descriptor matches the generated getter.
                                            MethodInsnNode newNode = new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
                                                    fieldNode.owner, ObjectMillrNamingUtil.getNameGetterField(fp.get()),
                                                    "()" + fieldNode.desc, false);
                                            listInstru.insert(node, newNode);
                                            listInstru.remove(node);
                                            node = newNode;
                                        } else {
                                            Mill.getInstance().addReasonForUnsafe(nameClass, new Reason.methodAccessApiField(
                                                    mp, fp.isPresent() ? fp.get() : coreFP, lineNumber));
                                        }
                                    }
                                    break check;
                                case Opcodes.PUTFIELD:
                                    // A frame holds a long or double as one value, so the owner
                                    // is always the second value from the top.
                                    if (rt.computeFrameOK) {
                                        // The owner sits below the value being stored.
                                        SourceValue ownerOfField = (SourceValue) frames[i]
                                                .getStack(frames[i].getStackSize() - 2);
                                        isThis = this.valueIsThis(ownerOfField);
                                    }
                                    if (isStatic || !isThis) {
                                        fp = FieldParameter.tryGetFieldParameter(fieldNode.owner, fieldNode.name,
                                                fieldNode.desc);
                                        if (fp.isPresent() && !TypeUtil.isNotFullyMilled(fieldNode.owner)) {
                                            // A final field keeps its direct PUTFIELD and no
                                            // reason is recorded, just as with static fields.
                                            if ((fp.get().access & Opcodes.ACC_FINAL) == 0) {

                                                MethodInsnNode newNode = new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
                                                        fieldNode.owner, ObjectMillrNamingUtil.getNameSetterField(fp.get()),
                                                        "(" + fieldNode.desc + ")V", false);
                                                listInstru.insert(node, newNode);
                                                listInstru.remove(node);
                                                node = newNode;
                                            }
                                            break check;
                                        }
                                        if (!fp.isPresent())
                                            coreFP = FieldParameter.getCoreFieldParameter(fieldNode.owner,
                                                    fieldNode.name, fieldNode.desc, fieldNode.getOpcode());
                                        Mill.getInstance().addReasonForUnsafe(nameClass, new Reason.methodAccessApiField(
                                                mp, fp.isPresent() ? fp.get() : coreFP, lineNumber));
                                    }
                                    break check;

                            }
                        }

                    }
                    i++;
                }
            }

            private boolean valueIsThis(SourceValue source) {
                if (source == null) {
                    return false;
                }
                // allMatch needs every producer to be ALOAD 0, so a value loaded from local 0 on
                // one path and from elsewhere on another counts as not this.
                return source.insns.stream().allMatch(this::loadingThisPredicate);
            }

            // Only an ALOAD of local 0 qualifies; any other instruction, such as a method call or
            // GETFIELD, gives false.
            private boolean loadingThisPredicate(AbstractInsnNode node) {
                if (node instanceof VarInsnNode) {
                    VarInsnNode varNode = (VarInsnNode) node;
                    return (node.getOpcode() == Opcodes.ALOAD && varNode.var == 0);
                } else
                    return false;

            }

            private boolean isGetterAndSetterFromMillr(MethodNode mn) {
                return mn.name.startsWith("_millr_") && (mn.name.endsWith("get") || mn.name.endsWith("set"));
            }

        }, ClassWriterOptions.DoNotCompute);
    }

}
