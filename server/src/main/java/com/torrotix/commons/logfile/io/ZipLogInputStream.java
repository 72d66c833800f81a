package com.torrotix.commons.logfile.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/*******************************************************************************
 * This is used to concatenate the contents of several ZipEntries into a single
 *  input stream.  The entries named with the supplied prefix followed by "."
 *  and an index (0, 1, 2, ...) are read in index order until one is missing.
 ******************************************************************************/
public class ZipLogInputStream
extends InputStream {
    private ZipFile zipFile;
    private String directoryPrefix;
    private boolean closeZip;
    /**
     * Index of the next entry to open. It advances only when that entry exists, so the first
     * missing index ends the stream and any later entries are never read.
     */
    long currentIndex = 0;
    InputStream currentInputStream = null;
    
    /***************************************************************************
     * 
     * @param zipFile A non-null ZipFile.
     **************************************************************************/
    public ZipLogInputStream(ZipFile zipFile, String directoryPrefix) {
        this(zipFile, directoryPrefix, false);
    }
    
    
    /***************************************************************************
     * 
     * @param zipFile A non-null ZipFile.
     * @param directoryPrefix The prefix of the entry names to read.
     * @param closeZip If true, then the supplied ZipFile is closed when the
     * ZipLogInputStream is closed.
     **************************************************************************/
    public ZipLogInputStream(
            ZipFile zipFile,
            String directoryPrefix,
            boolean closeZip) {
        if (zipFile == null) {
            throw new IllegalArgumentException(
                "The parameter zipFile must be non-null.");
        }
        
        this.zipFile = zipFile;
        this.directoryPrefix = directoryPrefix;
        this.closeZip = closeZip;
    }
    
    
    @Override
    public int read()
    throws IOException {
        InputStream ins = getCurrentInputStream();
        if (ins == null) {
            // EOF
            return -1;
        }
        
        int b = ins.read();
        // The current entry is exhausted. Close it and go on to the next entry within the same
        // call, so the boundary between entries does not show up as end of stream.
        while (b == -1) {
            currentInputStream.close();
            currentInputStream = null;
            ins = getCurrentInputStream();
            if (ins == null) {
                // EOF
                return -1;
            }
            
            b = ins.read();
        }
        
        return b;
    }
    
    
    private InputStream getCurrentInputStream()
    throws IOException {
        // Opens the entry named prefix + "." + index, for example "log_entry.3", only when no
        // entry is open. A null result means no entry has that index.
        if (currentInputStream == null) {
            ZipEntry entry = zipFile.getEntry(this.directoryPrefix
                + "." + currentIndex);
            if (entry != null) {
                currentInputStream = zipFile.getInputStream(entry);
                currentIndex++;
            }
        }
        
        return currentInputStream;
    }
    
    
    @Override
    public void close()
    throws IOException {
        // The zip is closed only when closeZip is true. Clearing the field before closing makes a
        // second close do nothing.
        if (currentInputStream != null) {
            currentInputStream.close();
            currentInputStream = null;
        }
        if (this.closeZip) {
            ZipFile zf = this.zipFile;
            this.zipFile = null;
            if (zf != null) {
                zf.close();
            }
        }
    }
}
