package com.torrotix.integration.origami.commons.util.externalsort;

import com.torrotix.integration.origami.commons.util.Check;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * A buffer of at most maxRecords records.  This class also polls for the
 * next record allowing for the lookahead required in partition mergers.
 *
 */
class RecordBuffer<T> implements Closeable {
    private static final Logger log = Logger.getLogger(RecordBuffer.class);

    private final RecordReader<T> reader;
    private final ArrayList<T> buffer;
    /**
     * Not final. A new value takes effect at the next refill and does not trim records already
     * buffered.
     */
    private int maxRecords;
    private int bufferPosition;

    RecordBuffer(int maxRecords, RecordReader<T> reader) {
        if (maxRecords < 1) {
            throw new IllegalArgumentException();
        }

        this.maxRecords = maxRecords;
        this.reader = Check.nonNull(reader, "reader");
        this.buffer = new ArrayList<T>(maxRecords);
        // An empty buffer with position at maxRecords - 1 makes the first moveNext() reach the
        // buffer's size and trigger the initial fill.
        this.bufferPosition = maxRecords - 1;
    }

    /**
     * Changes the maximum number of records this buffer can support.
     *
     * @param maxRecords The number of record able to buffer.
     */
    public void setMaxRecords(int maxRecords) {
        if (maxRecords < 1) {
            throw new IllegalArgumentException();
        }

        if (log.isDebugEnabled()) {
            log.debug("Resetting buffer size to " + maxRecords + " records");
        }

        this.maxRecords = maxRecords;
    }

    /**
     * "Moves" to the next record position.  In the case of a buffer exhaustion
     * it will fill the buffer from the underlying reader.
     *
     * @return True if there is a next value, false otherwise.
     * @throws IOException
     */
    public boolean moveNext() throws IOException {
        bufferPosition++;
        // A refill reads up to maxRecords records; a short or empty read means the reader is
        // exhausted.
        if (bufferPosition >= buffer.size()) {
            buffer.clear();
            int count;
            T record;

            for (count = 0; count < maxRecords
                    && ((record = reader.read()) != null); count++) {
                buffer.add(record);
            }

            if (log.isDebugEnabled()) {
                log.debug("Read " + count + " records into buffer");
            }

            bufferPosition = 0;
        }

        // False only when a refill returned no records.
        return buffer.size() > 0;
    }

    /**
     * @return The current record value.
     */
    public T current() {
        // Calling this before a successful moveNext(), or after it returned false, throws.
        if (buffer.size() == 0) {
            throw new IllegalStateException();
        }
        return buffer.get(bufferPosition);
    }

    public void close() throws IOException {
        reader.close();
        buffer.clear();
    }
}
