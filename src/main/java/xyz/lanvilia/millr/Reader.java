package xyz.lanvilia.millr;

import java.io.File;
import java.io.IOException;

/**
 * Reads an object back from a file.
 *
 * @param <T> the type of objects to read
 */
public interface Reader<T> {

	T read(File file) throws IOException;
}
