package xyz.lanvilia.millr.messages;

/**
 * The class `DuplicateClassNameException` is an exception that is thrown when a duplicate class name is found.
 */
public class DuplicateClassNameException extends Exception {

  /**
   * Constructs a new `DuplicateClassNameException` with the specified detail message.
   *
   * @param message the detail message
   */
  public DuplicateClassNameException(String message) {
    // Only a message is kept; no cause is attached to this exception.
    super(message);
  }
}
