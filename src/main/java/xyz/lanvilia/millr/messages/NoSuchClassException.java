package xyz.lanvilia.millr.messages;

/**
 * The class `NoSuchClassException` is an exception that is thrown when a class
 * is not found. It can be created with a detail message, or with a cause and a
 * class name. It also overrides the `equals` method to compare exceptions
 * based on their detail messages.
 */
public class NoSuchClassException extends Exception {

    /**
     * Constructs a new `NoSuchClassException` with the specified detail
     * message.
     *
     * @param message the detail message
     */
    public NoSuchClassException(String message) {
        super(message);
    }

    /**
     * Constructs a new `NoSuchClassException` with the specified cause and
     * class name. The detail message will be "Cannot find class " +
     * className.
     *
     * @param ex        the cause
     * @param className the name of the class that could not be found
     */
    public NoSuchClassException(Throwable ex, String className) {
        // Two instances built for the same class name get identical messages, so equals treats
        // them as equal whatever their causes.
        super("Cannot find class " + className, ex);
    }

    /**
     * Compares this exception to the specified object. The result is true if
     * and only if the argument is a `NoSuchClassException` with the same
     * detail message.
     *
     * @param o the object to compare this exception with
     * @return true if the specified object is equal to this exception, false
     *         otherwise
     */
    @Override
    public boolean equals(Object o) {
        // Equality rests on the message alone; cause and stack trace play no part. A subclass
        // instance with the same message also compares equal.
        return o != null
                && o instanceof NoSuchClassException
                && ((NoSuchClassException) o).getMessage().equals(getMessage());
    }

    @Override
    public int hashCode() {
        // Equal exceptions have equal messages, so they hash alike.
        return getMessage().hashCode();
    }
}
