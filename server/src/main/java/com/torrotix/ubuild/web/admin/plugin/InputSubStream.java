package com.torrotix.ubuild.web.admin.plugin;

import com.torrotix.air.i18n.TranslateMessage;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputSubStream extends FilterInputStream {
    private long readMaxBytes;
    private boolean closed = false;
    
    public
    InputSubStream(InputStream in, long readMaxBytes) {
        super(in);
        this.readMaxBytes = readMaxBytes;
    }
    
    /*
     * Read the InputStream until the end of the stream or until we've read the
     * number of bytes specified in the constructor.  If we have successfully
     * read a byte, decrement the readMaxBytes counter.
     */
    @Override
    public int
    read() throws IOException {
        assertNotClosed();
        
        if (readMaxBytes == 0) {
            return -1;
        }
        
        int value = super.read();
        
        if (value != -1) {
            readMaxBytes--;
        }
        
        return value;
    }
    
    /*
     * After we've made sure we haven't fully reached the readMaxBytes limit, 
     * set the length arg, which is the maximum number of bytes to read, to 
     * readMaxBytes value, if readMaxBytes is smaller.  That way we can never
     * read more than readMaxBytes from the InputStream.  Regardless of what
     * the given len was.  If we have successfully read some value, decrement
     * readMaxBytes.  
     */
    @Override
    public int
    read(byte[] b, int off, int len) throws IOException {
        assertNotClosed();
        
        if (readMaxBytes == 0) {
            return -1;
        }
        
        len = (int) Math.min(len, readMaxBytes);

        int read = super.read(b, off, len);
        
        if (read == -1) {
            return -1;
        }
        
        readMaxBytes -= read;
        
        return read;
    }
    
    /*
     * Compute the available bytes.  The result of the innner method can
     * be a maximum of Integer.MAX_VALUE.
     */
    @Override
    public int
    available() throws IOException {
        assertNotClosed();
        
        return (int) Math.min(super.available(), readMaxBytes);
    }
    
    /*
     * If we've skipped more than readMaxBytes, only skip up to readMaxBytes
     * and return the actually skip value
     */
    @Override
    public long
    skip(long n) throws IOException {
        // make sure we don't skip more than the amount of bytes specified
        n = Math.min(readMaxBytes, n);
        
        // skip the minimum of maxbytes and whatever we were told to skip
        long skipped = super.skip(n);
        
        readMaxBytes -= skipped;
        
        return skipped;
    }
    
    /*
     * Only marks this stream as closed; the underlying stream is left open.
     * Once closed, this stream can't be reused
     */
    @Override
    public void
    close() throws IOException {
        if (!closed) {
            closed = true;
        }
    }
    
    /*
     * Not supported at the moment
     */
    @Override
    public boolean
    markSupported() {
        return false;
    }
    
    /*
     * We currently don't support this
     */
    @Override
    public void
    mark(int readlimit) {
        return;
    }
    
    /*
     * We currently don't support this
     */
    @Override
    public void
    reset() throws IOException {
        throw new IOException(
                TranslateMessage.translate("InputStreamMarkingException"));
    }
    
    protected long
    getMaxRemainingBytes() {
        return readMaxBytes;
    }
    
    protected boolean
    isClosed() {
        return closed;
    }
    
    protected void
    assertNotClosed() throws IOException {
        if (isClosed()) {
            throw new IOException(
                    TranslateMessage.translate("InputStreamClosedException"));
        }
    }

}
