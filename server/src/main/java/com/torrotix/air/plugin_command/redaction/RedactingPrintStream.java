package com.torrotix.air.plugin_command.redaction;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A PrintStream that redacts any secure values from output written to the stream.
 */
public class RedactingPrintStream extends PrintStream {
    
    //------------------------------------------------------------------------------------------------
    // Private classes
    //------------------------------------------------------------------------------------------------
        
    /**
     * Implementation of Comparator that sorts strings longest first.
     */
    private class StringLengthComparator implements Comparator<String> {
        /**
         * Longest first. Lengths are never negative, so the subtraction cannot overflow.
         */
        public int compare(String string1, String string2) {
            return string2.length() - string1.length();
        }
    }

    //------------------------------------------------------------------------------------------------
    // Instance variables
    //------------------------------------------------------------------------------------------------
    private final Redactor redactor = new Redactor();
    
    /**
     * Decoder for bytes passed to write; keeps an incomplete trailing character for the next call.
     */
    private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    
    /**
     * Bytes of an incomplete character left over from the previous write call.
     */
    private byte[] pendingBytes = new byte[0];
    
    /**
     * Flag that indicates that we are calling the print method. We need this because of PrintStream's
     * print methods calls. 
     */
    private boolean insidePrint = false;
    
    /**
     * Flag that indicates that we are calling the println method. We need this because of PrintStream's
     * println methods calls. 
     */
    private boolean insidePrintln = false;
    
    private final Set<String> secureValues;
    
    //------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------
    /**
     * Constructor.
     * @param core (Not null) The PrintSteam decorated by this RedactingPrintStream instance.
     * @param secureValues A set of Strings which should always be redacted from the 
     * stream; may be null. 
     */
    public RedactingPrintStream(PrintStream core, Set<String> secureValues) {
        super(core);
        
        List<String> sortedValues = new ArrayList<String>();
        if (secureValues != null) {
            sortedValues.addAll(secureValues);
        }
        // Longest first, and the LinkedHashSet below keeps that order while dropping duplicates.
        Collections.sort(sortedValues, new StringLengthComparator());
        
        this.secureValues = new LinkedHashSet<String>();
        this.secureValues.addAll(sortedValues);
        // Without this, a set holding only null would count as non-empty and send every call down
        // the redacting path.
        this.secureValues.remove(null);
        
        // The redactor ignores null and empty values itself.
        redactor.addAll(sortedValues);
    }

    //------------------------------------------------------------------------------------------------
    // PrintStream methods
    //------------------------------------------------------------------------------------------------

    /**
     * Writes the redacted string to the output.
     * @param s The string to write
     */
    @Override
    public void print(String s) {
        // The redactor buffers text between calls and the flags below are shared, so concurrent
        // writers must not interleave.
        synchronized (this) {
            if (secureValues.isEmpty()) {
                super.print(s);
            }
            else {
                // If PrintStream routes this call back through write, the flag makes write treat
                // the already-redacted bytes as a complete block, so none of them is held back.
                insidePrint = true;
                // The single-argument redact treats s as end of input, so text held back by
                // earlier write calls is emitted together with s.
                super.print(redactor.redact(s));
                insidePrint = false;
            }
        }
    }
    
    /**
     * Writes the redacted string to the output and prints a newline
     * @param s The string to write
     */
    @Override
    public void println(String s) {
        synchronized (this) {
            if (secureValues.isEmpty()) {
                super.println(s);
            }
            else {
                // Same as print: the flag stops write from holding back any of the redacted line.
                insidePrintln = true;
                super.println(redactor.redact(s));
                insidePrintln = false;
            }
        }
    }
    
    /**
     * Writes the redacted bytes to the output.
     * @param buffer A byte array
     * @param offset The beginning of the bytes to convert and print
     * @param length The number of bytes to read in buffer
     */
    @Override
    public void write(byte[] buffer, int offset, int length) {
        synchronized (this) {
            if (secureValues.isEmpty()) {
                super.write(buffer, offset, length);
            }
            else {
                // The requested range, after any incomplete character left by the previous call, is
                // decoded using the platform default charset, and it is re-encoded with the same charset.
                byte[] segment = new byte[pendingBytes.length + length];
                System.arraycopy(pendingBytes, 0, segment, 0, pendingBytes.length);
                System.arraycopy(buffer, offset, segment, pendingBytes.length, length);
                String segmentString = decode(segment);
                // Outside print and println, the redactor may hold back the tail of the text until
                // more bytes arrive or the stream is closed. A fully held-back segment writes zero
                // bytes.
                segment = redactor.redact(segmentString, isInsidePrintStatement()).getBytes();
                if (segment != null) {
                    super.write(segment, 0, segment.length);
                }
            }
        }
    }
    
    /**
     * Writes a single byte through the redacting write.
     * @param b The byte to write
     */
    @Override
    public void write(int b) {
        write(new byte[] {(byte) b}, 0, 1);
    }
    
    /**
     * Flushes any buffered redacted output, then closes the stream.
     */
    @Override
    public void close() {
        synchronized (this) {
            // Only close releases text the redactor is still holding back; this stream's flush()
            // does not. Skipping this would lose the final characters passed to write.
            String remaining = redactor.flush();
            byte[] remainingBytes = remaining.getBytes();
            super.write(remainingBytes, 0, remainingBytes.length);
            super.write(pendingBytes, 0, pendingBytes.length);
            pendingBytes = new byte[0];
            super.close();
        }
    }
    
    //------------------------------------------------------------------------------------------------
    // Private

    /**
     * Decodes the complete characters in bytes and keeps any incomplete trailing character.
     * @param bytes The bytes to decode
     * @return The decoded text
     */
    private String decode(byte[] bytes) {
        ByteBuffer in = ByteBuffer.wrap(bytes);
        CharBuffer out = CharBuffer.allocate((int) Math.ceil(bytes.length * (double) decoder.maxCharsPerByte()) + 1);
        decoder.decode(in, out, false);
        pendingBytes = new byte[in.remaining()];
        in.get(pendingBytes);
        out.flip();
        return out.toString();
    }

    /**
     * Indicates whether we are inside a call to print or println.
     * @return True if inside print or println, false otherwise.
     */
    private boolean isInsidePrintStatement() {
        return insidePrint || insidePrintln;
    }
}
