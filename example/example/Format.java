package example;

/**
 * Formats amounts; example.model uses it, as example uses example.model.
 */
public class Format {

	public static String money(long cents) {
		return cents / 100 + "." + (cents % 100 < 10 ? "0" : "") + cents % 100;
	}
}
