/*
 * Pulls records one by one; the sort code stops at the first null read().
 */
package com.torrotix.integration.origami.commons.util.externalsort;

import java.io.Closeable;
import java.io.IOException;

public interface RecordReader<T> extends Closeable {

    public T read() throws IOException;

    public void close() throws IOException;
}
