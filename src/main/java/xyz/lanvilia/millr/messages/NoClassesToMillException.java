/*
 * Checked exception that only passes its detail message to Exception.
 */
package xyz.lanvilia.millr.messages;

public class NoClassesToMillException extends Exception{
    public NoClassesToMillException(String message) {
        super(message);
    }
}
