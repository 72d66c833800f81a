/*
 * Character counterpart of the redacting byte stream: text written here collects in a buffer, and
 * only the redacted prefix that cannot start a secure value is passed to the wrapped Writer. The
 * secure values are normalized to "\n" line endings, stripped of empty entries and sorted longest
 * first once, at construction. A trailing partial match is held back through flush and emitted
 * only by finish, which close calls before closing the wrapped Writer. With no secure values,
 * writes pass straight through unbuffered.
 */
package com.torrotix.integration.origami.commons.util.redaction;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@BridgeMethodsAdded
public class RedactingWriter extends Writer
{
    private final Redactor redactor = new Redactor();

    private final String[] sortedSecureValues;

    private final Writer out;

    private StringBuilder buffer = new StringBuilder();

    public RedactingWriter(final Writer out, final Set<String> secureValues) {
        this.out = out;

        final Set<String> newSet = new HashSet<String>();
        for (final String secureValue : secureValues) {
            // Values differing only in line endings collapse into one entry after normalizing.
            newSet.add(this.redactor.normalize(secureValue));
        }
        newSet.remove(null);
        // An empty value would match everywhere, so it is removed; hasSecureValues then reflects
        // only real values.
        newSet.remove("");
        this.sortedSecureValues = newSet.toArray(new String[0]);
        // Redactor.redact relies on this order to replace longer values first, and
        // safePrefixLength on element 0 being the longest.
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
     * @see java.io.Writer#write(char[], int, int)
     */
    @Override
    public synchronized void write(final char[] buffer, final int offset, final int length) throws IOException {
        if (!hasSecureValues()) {
            this.out.write(buffer, offset, length);
        }
        else {
            this.buffer.append(buffer, offset, length);
            // flush0 runs after every write, so forwarded output lags the input only by a possible
            // partial match.
            flush0();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.io.Writer#flush()
     */
    @Override
    public void flush() throws IOException {
        if (hasSecureValues()) {
            // This call forwards only the safe prefix before flushing the wrapped Writer; the held
            // tail stays buffered.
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
        // For example, with value "secret" and buffer "ok sec", the result is 3: "ok " is
        // forwarded and "sec" is kept.
        final int safePrefixLen = this.redactor.safePrefixLength(this.sortedSecureValues, this.buffer);
        if (safePrefixLen > 0) {
            this.out.write(this.redactor.redact(this.sortedSecureValues, this.buffer.substring(0, safePrefixLen)));
            if (safePrefixLen == this.buffer.length()) {
                this.buffer = new StringBuilder();
            }
            else {
                this.buffer.delete(0, safePrefixLen);
            }
        }
    }

    public synchronized void finish() throws IOException {
        if (hasSecureValues()) {
            // Everything left is redacted and written, even an incomplete match, because nothing
            // more will follow.
            this.out.write(this.redactor.redact(getSecureValues(), this.buffer.toString()));
            this.buffer = new StringBuilder();
        }
    }

    @Override
    public void close() throws IOException {
        // finish must precede out.close, or the held-back tail would be lost.
        finish();
        this.out.close();
    }

}
