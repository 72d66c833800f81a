package com.torrotix.commons.logfile.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/*******************************************************************************
 * This writes each call to write(byte[]) as its own entry in the supplied
 *  ZipOutputStream.  Entries are named with the chunk prefix followed by "."
 *  and a running index starting at 0.  Single byte and ranged writes are not
 *  supported.
 ******************************************************************************/
public class ZipLogBufferedOutputStream
extends FilterOutputStream {
    /**
     * This is the same object as the inherited out, kept with its zip type so the entry methods
     * can be reached.
     */
    ZipOutputStream outs;
    String internalChunkPrefix = "log_entry";
    /**
     * Index for the next entry name. The first write makes "log_entry.0", the next "log_entry.1",
     * which is the order ZipLogInputStream reads them back.
     */
    int entryCount = 0;
    
    /***************************************************************************
     * 
     * @param outs A non-null OutputStream.
     **************************************************************************/
    public ZipLogBufferedOutputStream(ZipOutputStream outs) {
        super(outs);
        
        this.outs = outs;
    }
    
    
    /***************************************************************************
     * 
     * @param outs A non-null OutputStream.
     * @param internalChunkPrefix The prefix used for the names of the entries.
     **************************************************************************/
    public ZipLogBufferedOutputStream(
            ZipOutputStream outs,
            String internalChunkPrefix) {
        this(outs);
        
        this.internalChunkPrefix = internalChunkPrefix;
    }
    
    
    @Override
    public void write(int b)
    throws IOException {
        throw new IOException("This method is not supported.");
    }
    
    
    @Override
    public void write(byte b[],
                      int off,
                      int len)
    throws IOException {
        throw new IOException("The method is not supported.");
    }
    
    
    /**
     * Overridden because FilterOutputStream would route this through write(byte[], int, int),
     * which refuses.
     */
    @Override
    public void write(byte b[])
    throws IOException {
        // Holding the zip stream's lock keeps each entry's open, write, close and index increment
        // together for writers that share the stream and lock on it.
        synchronized (outs) {
            ZipEntry entry = new ZipEntry(this.internalChunkPrefix + "."
                    + Integer.toString(entryCount++));
            outs.putNextEntry(entry);
            outs.write(b);
            outs.closeEntry();
        }
    }
    
    
    @Override
    public void close()
    throws IOException {
        super.close();
        this.outs.close();
    }
    
    
    @Override
    public void flush()
    throws IOException {
        super.flush();
        this.outs.flush();
    }
}
