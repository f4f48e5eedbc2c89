package xyz.lanvilia.millr.messages;

/**
 * A functional interface that represents a function that handles an error.
 *
 * @param <E> the type of the error that the function can handle
 */
@FunctionalInterface
interface ErrorHandlingFunction<E extends Throwable> {

    /**
     * Applies the function to the given error.
     *
     * @param error the error to handle
     */
    void apply(E error);
}
