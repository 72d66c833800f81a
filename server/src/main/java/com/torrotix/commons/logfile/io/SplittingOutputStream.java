/*
 * Copies every write to two downstream streams in the same order, stream a first and then stream
 * b, and forwards flush and close to both in that order. Both streams must be given; a null either
 * one is rejected at construction. If a call on a throws, b is not reached for that call.
 */
package com.torrotix.commons.logfile.io;

import java.io.IOException;
import java.io.OutputStream;

/*******************************************************************************
 * This allows you to pass along the contents of a single stream (this) to
 *  two output streams (a and b).
 ******************************************************************************/
public class SplittingOutputStream
extends OutputStream {
    private OutputStream outa;
    private OutputStream outb;
    
    
    public SplittingOutputStream(OutputStream a, OutputStream b) {
        if (a == null) {
            throw new IllegalArgumentException(
                "The parameter a must be non-null.");
        }
        if (b == null) {
            throw new IllegalArgumentException(
                "The parameter b must be non-null.");
        }
        
        this.outa = a;
        this.outb = b;
    }
    
    
    /**
     * Overriding this keeps a ranged write to one call per stream, instead of the byte-by-byte
     * loop that OutputStream uses by default.
     */
    @Override
    public void write(byte[] b, int off, int len)
    throws IOException {
        this.outa.write(b, off, len);
        this.outb.write(b, off, len);
    }
    
    
    /**
     * Hands each stream the whole array, so each stream's own write(byte[]) runs.
     */
    @Override
    public void write(byte[] b)
    throws IOException {
        this.outa.write(b);
        this.outb.write(b);
    }


    
    @Override
    public void write(int b)
    throws IOException {
        this.outa.write(b);
        this.outb.write(b);
    }


    
    @Override
    public void close()
    throws IOException {
        this.outa.close();
        this.outb.close();
    }
    
    
    @Override
    public void flush()
    throws IOException {
        this.outa.flush();
        this.outb.flush();
    }
}
