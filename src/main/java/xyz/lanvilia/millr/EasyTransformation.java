package xyz.lanvilia.millr;

import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

/**
 * Transformation with easier API to implement.
 *
 */
public class EasyTransformation<T extends ClassVisitor> extends Transformation {

    String name;
    /**
     * Exactly one of the two factories is set, depending on the constructor used. The other stays
     * null.
     */
    Function<ClassVisitor, MillrClassVisitor<T>> fromWriterToMillrVisitor;
    BiFunction<RuntimeClassUnit, ClassVisitor, MillrClassVisitor<T>> fromReaderAndWriterToVisitor;
    final ClassWriterOptions cwOptions;

    enum ClassWriterOptions {
        /**
         * Each constant carries the ClassWriter flags it stands for. DoNotCompute (0) means the
         * visitors must emit correct max values and frames themselves.
         */
        ComputeFrame(ClassWriter.COMPUTE_FRAMES), ComputeMax(ClassWriter.COMPUTE_MAXS), DoNotCompute(0);

        int flags;

        ClassWriterOptions(final int flags) {
            this.flags = flags;
        }
    }

    protected EasyTransformation(final ClassWriterOptions cwOptions) {
        this.cwOptions = cwOptions;
    }

    protected EasyTransformation(final ProjectClassesInput pci, final ClassWriterOptions cwOptions) {
        super(pci);
        this.cwOptions = cwOptions;
    }

    /**
     * Create an easy to implement transformation
     * 
     * @param pci The Project classes
     * @param nameOfTheTransfo The name of this transformation
     * @param fromWriterToVisitor The function to create the Millr class Visitor. This method takes as input a ClassWriter.
     * 
     */
    public EasyTransformation(final ProjectClassesInput pci, final String nameOfTheTransfo,
            final Function<ClassVisitor, MillrClassVisitor<T>> fromWriterToVisitor) {
        // Neither max values nor frames are computed by default.
        this(pci, nameOfTheTransfo, fromWriterToVisitor, ClassWriterOptions.DoNotCompute);
    }

    /**
     * Create an easy to implement transformation
     * 
     * @param pci The Project classes
     * @param nameOfTheTransfo The name of this transformation
     * @param fromWriterToVisitor The function to create the Millr class Visitor. This method takes as input a ClassWriter.
     * @param cwOpt the Options to decories the constructions of the ClassWriter
     * 
     */
    public EasyTransformation(final ProjectClassesInput pci, final String nameOfTheTransfo,
            final Function<ClassVisitor, MillrClassVisitor<T>> fromWriterToVisitor, final ClassWriterOptions cwOpt) {
        // The name and factory are assigned before carryConstruction(pci) runs. EasyInstance reads
        // the factory fields when it is constructed.
        this(cwOpt);
        name = nameOfTheTransfo;
        fromWriterToMillrVisitor = fromWriterToVisitor;
        carryConstruction(pci);
    }

    /**
     * Create an easy to implement transformation
     * 
     * @param pci The Project classes
     * @param nameOfTheTransfo The name of this transformation
     * @param fromReaderAndWriterToVisitor The function to create the Millr class Visitor. This method takes as input a
     *            RuntimeClassUnit
     *            and a ClassWriter.
     * @param cwOpt the Options to decories the constructions of the ClassWriter
     * 
     */
    public EasyTransformation(final ProjectClassesInput pci, final String nameOfTheTransfo,
            final BiFunction<RuntimeClassUnit, ClassVisitor, MillrClassVisitor<T>> fromReaderAndWriterToVisitor,
            final ClassWriterOptions cwOpt) {
        this(cwOpt);
        name = nameOfTheTransfo;
        this.fromReaderAndWriterToVisitor = fromReaderAndWriterToVisitor;
        carryConstruction(pci);
    }

    @Override
    protected String getNameOfTheTransformation() {
        return name;
    }

    @Override
    public Instance<? extends ClassVisitor> getNewInstance(final Map.Entry<String, RuntimeClassUnit> entry) {
        return new EasyInstance(entry);
    }

    class EasyInstance extends Transformation.Instance<T> {

        Function<ClassVisitor, MillrClassVisitor<T>> functionToTransformer;

        @Override
        protected Function<ClassVisitor, MillrClassVisitor<T>> getClassTransformer() {
            return functionToTransformer;
        }

        @Override
        protected MillrClassWriter getClassWriter() {
            // Returns a new writer on every call, always with the same flags.
            return new MillrClassWriter(cwOptions.flags);
        }

        @Override
        protected ClassVisitor getClassVisitorChecker() {
            // null means this transformation has no checking visitor.
            return null;
        }

        protected EasyInstance(final Map.Entry<String, RuntimeClassUnit> entry) {
            super(entry);
            cw = new MillrClassWriter(cwOptions.flags);
            // With neither factory set, which only the protected constructors allow,
            // functionToTransformer stays null.
            if (fromWriterToMillrVisitor != null) {
                functionToTransformer = fromWriterToMillrVisitor;
            } else if (fromReaderAndWriterToVisitor != null) {
                // Binds this entry's RuntimeClassUnit, so the BiFunction is used like the
                // single-argument factory.
                functionToTransformer = cv -> fromReaderAndWriterToVisitor.apply(entry.getValue(), cv);
            }
        }

        @Override
        protected void classTransformerToClassWriter() {
            // A ClassNode delegate only buffers the class, so it is replayed into cw here. With
            // any other delegate nothing is done.
            if (cv.cv instanceof ClassNode) {
                ((ClassNode) cv.cv).accept(cw);
            }
        }
    }

}
