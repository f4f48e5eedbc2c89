/*
 * Marks each class as milled in ClassDataBase before building its visitor. The visitor then adds a
 * runtime-visible MillredClass annotation at the end of the class.
 */
package xyz.lanvilia.millr;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Type;

public class ImplementMilledClassTransformation extends EasyTransformation<ClassVisitor>{
    ImplementMilledClassTransformation(ProjectClassesInput pci) throws Exception{
        super(pci, "implement milled annotation + java 8 versionning (52) transformation", (rt, cv) -> {

            // Mark the class as milled before it is visited.
            ClassDataBase.getClassData(rt.getClassReader().getClassName()).setIsMilled(true);

            return new MillrInterfaceClassVisitor(cv);
        } , ClassWriterOptions.DoNotCompute);
    }
    
    static final class MillrInterfaceClassVisitor extends MillrClassVisitor<ClassVisitor> {

        public MillrInterfaceClassVisitor(ClassVisitor cv) {
            super(cv);
        }

        @Override
        public void visitEnd() {
            // The annotation is added in visitEnd, after all members have been passed on; true
            // makes it runtime-visible.
            super.visitAnnotation(Type.getObjectType("xyz/lanvilia/millr/util/MillredClass").getDescriptor(), true);
            super.visitEnd();
        }
    }
}
