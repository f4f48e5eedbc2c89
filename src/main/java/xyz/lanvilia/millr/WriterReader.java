package xyz.lanvilia.millr;

import java.io.File;
import java.io.IOException;

/**
 * The `WriterReader` interface defines methods for reading and writing objects.
 * It extends the `Reader` interface, which provides methods for reading objects.
 * Implementations of this interface are responsible for both reading and writing
 * objects in a consistent manner.
 *
 * @param <T> the type of objects to read and write
 */
public interface WriterReader<T> extends Reader<T> {

     /**
     * Writes the given object to the specified file.
     *
     * @param t    the object to write
     * @param file the file to write the object to
     * @throws IOException if there is an error writing the object to the file
     */
    void write(T t, File file) throws IOException;
}
