/*
 * Writes records one by one; the sort code closes each writer after its last write.
 */
package com.torrotix.integration.origami.commons.util.externalsort;

import java.io.Closeable;
import java.io.IOException;

public interface RecordWriter<T> extends Closeable {

    public void write(T record) throws IOException;

    public void close() throws IOException;
}
