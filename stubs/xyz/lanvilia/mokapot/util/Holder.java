// Stand-in for mokapot (another product): only the members millr calls.
package xyz.lanvilia.mokapot.util;

/**
 * Holds one value.
 */
public class Holder<T> {

	private final T value;

	public Holder(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}
}
