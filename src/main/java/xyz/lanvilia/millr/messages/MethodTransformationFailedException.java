package xyz.lanvilia.millr.messages;

/**
 * Thrown when a transformation fails on one method; the message names it as
 * class:method:descriptor.
 */
public class MethodTransformationFailedException extends RuntimeException {

	public MethodTransformationFailedException(Throwable cause, String className, String methodName, String desc) {
		super("Transformation failed in " + className + ":" + methodName + ":" + desc + ": " + cause, cause);
	}
}
