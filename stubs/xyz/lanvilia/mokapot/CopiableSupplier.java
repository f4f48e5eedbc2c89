// Stand-in for mokapot (another product): the interface that milled code implements.
package xyz.lanvilia.mokapot;

/**
 * A supplier that mokapot may copy to the machine where it runs.
 */
public interface CopiableSupplier<T> {
	T get();
}
