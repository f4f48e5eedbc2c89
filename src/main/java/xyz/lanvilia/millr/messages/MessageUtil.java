package xyz.lanvilia.millr.messages;

import java.util.logging.Level;

/**
 * Messages of a run, printed on the standard error stream as "LEVEL: text".
 */
public final class MessageUtil {

	private MessageUtil() {
	}

	public static Message message(String text) {
		return message(text, Level.INFO);
	}

	/**
	 * @param isWarning true to print the message as a warning
	 */
	public static Message message(String text, boolean isWarning) {
		return message(text, isWarning ? Level.WARNING : Level.INFO);
	}

	public static Message message(String text, Level level) {
		return new Message(level, text);
	}

	public static Message warning(String text) {
		return message(text, Level.WARNING);
	}

	public static Message warning(Throwable t) {
		return warning(String.valueOf(t));
	}

	public static ErrorMessage error(Throwable t) {
		return error(t, "");
	}

	public static ErrorMessage error(Throwable t, String text) {
		return new ErrorMessage(t, text);
	}

	public static class Message {
		final Level level;
		final String text;

		Message(Level level, String text) {
			this.level = level;
			this.text = text;
		}

		public void emit() {
			System.err.println(level.getName() + ": " + text);
		}
	}

	public static class ErrorMessage extends Message {
		final Throwable error;

		ErrorMessage(Throwable error, String text) {
			super(Level.SEVERE, text + error);
			this.error = error;
		}

		public ErrorMessage report() {
			emit();
			return this;
		}

		/**
		 * The reported error is not thrown: milling goes on.
		 */
		public void resume() {
		}
	}
}
