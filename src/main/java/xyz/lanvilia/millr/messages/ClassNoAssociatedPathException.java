package xyz.lanvilia.millr.messages;

/**
 * The class `ClassNoAssociatedPathException` is an exception that is thrown when a class is not associated with a path.
 */
public class ClassNoAssociatedPathException extends Exception {

   /**
   * Constructs a new `ClassNoAssociatedPathException` with the specified detail message.
   *
   * @param message the detail message
   */
  public ClassNoAssociatedPathException(String message) {
    // Only a message is kept; any underlying error must be described in the text.
    super(message);
  }
}
