package com.torrotix.commons.logfile.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/*******************************************************************************
 * This allows you to buffer writes to another OutputStream on a line-by-line
 *  basis.  In other words, many many writes in very small quanitity to the
 *  LineBufferedOutputStream can roll up into one write to the downstream
 *  OutputStream.  This is useful if the downstream OutputStream is very slow
 *  to process each write request.  It is much more optimal to have a few writes
 *  with a lot of data in each.
 ******************************************************************************/
public class LineBufferedOutputStream
extends FilterOutputStream {
    /**
     * Default number of newline-terminated lines gathered before one downstream write. Being a
     * short, the limit can be at most 32767.
     */
    private short LINE_COUNTS_PER_CHUNK = 100;
    private ByteArrayOutputStream chunk;
    private short lineCount;
    
    /***************************************************************************
     * 
     * @param outs A non-null OutputStream.
     **************************************************************************/
    public LineBufferedOutputStream(OutputStream outs) {
        super(outs);

        this.chunk = new ByteArrayOutputStream();
        this.lineCount = 0;
    }
    
    /***************************************************************************
     * 
     * @param outs A non-null OutputStream.
     * @param linesPerChunk Must be >= 1.
     **************************************************************************/
    public LineBufferedOutputStream(OutputStream outs, short linesPerChunk) {
        // The base constructor runs first, so the default of 100 is replaced only after the check
        // passes.
        this(outs);
        
        if (linesPerChunk < 1) {
            throw new IllegalArgumentException(
                "The parameter linesPerChunk must be >= 1.");
        }
        this.LINE_COUNTS_PER_CHUNK = linesPerChunk;
    }
    
    
    @Override
    public void write(int b)
    throws IOException {
        // FilterOutputStream sends array writes through here one byte at a time, so every byte
        // written is buffered here.
        this.chunk.write(b);
        
        if (b == '\n') {
            this.lineCount++;
            buildChunk();
        }
    }
    
    
    private void buildChunk()
    throws IOException {
        buildChunk(false);
    }
    
    
    private void buildChunk(boolean force)
    throws IOException {
        // With a limit of 100, the 100th newline sends all buffered bytes, that newline included,
        // as a single write. Bytes after the last newline wait for close.
        if ((this.chunk.size() > 0)
                && (force || (lineCount == LINE_COUNTS_PER_CHUNK))) {
            this.lineCount = 0;
            out.write(this.chunk.toByteArray());
            this.chunk.reset();
        }
    }
    
    
    @Override
    public void close()
    throws IOException {
        // Sends whatever is buffered regardless of line count. An empty buffer writes nothing.
        buildChunk(true);
        super.close();
    }
    
    
    public short getLinesPerChunk() {
        return this.LINE_COUNTS_PER_CHUNK;
    }
}
