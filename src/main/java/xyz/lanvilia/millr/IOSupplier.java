package xyz.lanvilia.millr;

import java.io.IOException;

/**
 * @see java.util.function.Supplier
 */
public interface IOSupplier<T> {
    /**
     * @see java.util.function.Supplier#get
     */
    T get() throws IOException;
}
