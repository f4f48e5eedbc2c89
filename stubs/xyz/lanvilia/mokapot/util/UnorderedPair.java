// Stand-in for mokapot (another product): only the members millr calls.
package xyz.lanvilia.mokapot.util;

import java.util.Objects;

/**
 * Two values whose order does not matter: (a, b) equals (b, a).
 */
public class UnorderedPair<T> extends Pair<T, T> {

	public UnorderedPair(T first, T second) {
		super(first, second);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UnorderedPair)) {
			return false;
		}
		UnorderedPair<?> other = (UnorderedPair<?>) o;
		return Objects.equals(getFirst(), other.getFirst()) && Objects.equals(getSecond(), other.getSecond())
				|| Objects.equals(getFirst(), other.getSecond()) && Objects.equals(getSecond(), other.getFirst());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getFirst()) + Objects.hashCode(getSecond());
	}
}
