package xyz.lanvilia.millr.messages;

/**
 * The class `ClassNotLoadedException` is an exception that is thrown when a class is not loaded.
 */
public class ClassNotLoadedException extends Exception {

  /**
   * Constructs a new `ClassNotLoadedException` with the specified cause.
   *
   * @param ex the cause
   * @param nameOfTheClass the name of the class that was not loaded
   */
  public ClassNotLoadedException(Throwable ex, String nameOfTheClass) {
    // Only the cause is kept. The message becomes the cause's toString(), or null if the cause is
    // null.
    super(ex);
  }
}
