/*
 * Filters the bytes written to a wrapped stream so that each configured secure value comes out as
 * the Redactor's replacement text. At construction the values are normalized to "\n" line endings,
 * deduplicated and sorted longest first. Each write appends to a character buffer, and flush0
 * forwards only the redacted prefix that cannot be the start of a secure value, holding back a
 * possible partial match. finish, which close calls, must run to emit that held-back tail. With no
 * secure values, every write goes straight to the wrapped stream.
 */
package com.torrotix.integration.origami.commons.util.redaction;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@BridgeMethodsAdded
public class RedactingOutputStream extends FilterOutputStream
{
    private final Redactor redactor = new Redactor();

    private final String[] sortedSecureValues;

    private StringBuilder buffer = new StringBuilder();

    public RedactingOutputStream(final OutputStream out, final Set<String> secureValues) {
        super(out);

        final Set<String> newSet = new HashSet<String>();
        for (final String secureValue : secureValues) {
            // Normalizing before adding to the set merges values that differ only in line endings,
            // such as "a\r\nb" and "a\nb".
            newSet.add(this.redactor.normalize(secureValue));
        }
        newSet.remove(null);
        // An empty value is dropped here, so hasSecureValues is false when only empty values were
        // given.
        newSet.remove("");
        this.sortedSecureValues = newSet.toArray(new String[0]);
        // Longest first is required: redact replaces in array order, and safePrefixLength reads
        // element 0 as the longest length.
        Arrays.sort(this.sortedSecureValues, new DescendingLengthComparator());
    }

    protected String[] getSecureValues() {
        return this.sortedSecureValues;
    }

    protected boolean hasSecureValues() {
        return this.sortedSecureValues.length != 0;
    }

    /*
     * (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public synchronized void write(final int b) throws IOException {
        if (!hasSecureValues()) {
            this.out.write(b);
        }
        else {
            this.buffer.append((char) b);
            // For example, with value "pass" and buffer "xypas", flush0 writes "xy" and keeps
            // "pas" until later bytes settle whether it matches.
            flush0();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public synchronized void write(final byte[] buffer, final int offset, final int length) throws IOException {
        if (!hasSecureValues()) {
            this.out.write(buffer, offset, length);
        }
        else {
            this.buffer.append(new String(buffer, offset, length));
            flush0();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.io.OutputStream#flush()
     */
    @Override
    public void flush() throws IOException {
        if (hasSecureValues()) {
            // A partial match stays buffered even on flush; only finish writes it out.
            flush0();
        }
        this.out.flush();
    }

    /**
     * Writes out the redacted part of the buffer that cannot be the start of a secure value and keeps the rest
     * buffered.
     * 
     * @throws IOException
     */
    private synchronized void flush0() throws IOException {
        // The result is the buffer length when no tail could begin a value, so everything is
        // written.
        final int safePrefixLen = this.redactor.safePrefixLength(this.sortedSecureValues, this.buffer);
        if (safePrefixLen > 0) {
            this.out.write(this.redactor.redact(this.sortedSecureValues, this.buffer.substring(0, safePrefixLen))
                .getBytes());
            if (safePrefixLen == this.buffer.length()) {
                // When the whole buffer was written, a new builder replaces it instead of deleting
                // its contents.
                this.buffer = new StringBuilder();
            }
            else {
                this.buffer.delete(0, safePrefixLen);
            }
        }
    }

    /**
     * Redacts and writes the entire buffer, partial matches included, because no more input is
     * expected; it neither flushes nor closes the wrapped stream.
     */
    public synchronized void finish() throws IOException {
        if (hasSecureValues()) {
            this.out.write(this.redactor.redact(this.sortedSecureValues, this.buffer.toString()).getBytes());
            this.buffer = new StringBuilder();
        }
    }

    @Override
    public void close() throws IOException {
        // finish comes first so the held-back tail reaches the wrapped stream before that stream
        // closes.
        finish();
        this.out.close();
    }

}
