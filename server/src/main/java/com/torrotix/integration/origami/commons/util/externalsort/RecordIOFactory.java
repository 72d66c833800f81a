package com.torrotix.integration.origami.commons.util.externalsort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Creates record reader and writers for the given type.
 *
 * @param <T> The type on which the reader and writers will work.
 */
public interface RecordIOFactory<T> {

    /**
     * Creates a new reader from an input stream.
     *
     * @param origin The source of the data.
     * @return A new record reader.
     * @throws IOException
     */
    public RecordReader<T> newReader(InputStream origin) throws IOException;

    /**
     * Creates a new writer that will write data into the output stream.
     *
     * @param destination The destination for the data.
     * @return A new record writer.
     * @throws IOException
     */
    public RecordWriter<T> newWriter(OutputStream destination)
            throws IOException;
}
