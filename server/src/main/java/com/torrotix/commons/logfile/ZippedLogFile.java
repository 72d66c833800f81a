/*
 * Stores a log inside a zip archive as numbered entries under stdout/, named log_entry.0,
 * log_entry.1 and so on. The reading code counts every entry but the last as holding
 * LINES_PER_CHUNK lines. getOutputStream creates the archive, writes the stdout/ directory entry,
 * layers line and chunk buffering over it and creates the .running flag. close closes those layers
 * and the read handle, deletes the flag and marks the object finished and readable. Reads go
 * through a ZipFile that is opened lazily, only once the object is finished and readable. Line
 * ranges are served by jumping straight to the entry that holds the first wanted line.
 */
package com.torrotix.commons.logfile;

import com.torrotix.commons.logfile.io.LineBufferedOutputStream;
import com.torrotix.commons.logfile.io.ZipLogBufferedOutputStream;
import com.torrotix.commons.logfile.io.ZipLogInputStream;
import com.torrotix.commons.util.StringUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * ZippedLogFile wraps a single file to provide access for read and write operations. 
 */
public class ZippedLogFile extends AbstractLogFile {
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    private static final Logger log = Logger.getLogger(ZippedLogFile.class);
    
    /**
     * Folder inside the archive that holds the chunk entries; joined with '/log_entry' it forms
     * the prefix of every entry name.
     */
    private static final String STANDARD_OUTPUT_DIRECTORY = "stdout";
    
    /** 
     * Output stream id for standard output.
     */
    public static final int STDOUT = 1;
    
    private static final long LINES_PER_CHUNK = 100;

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private ZipFile zipLogFile;
    /**
     * Archive stream used for writing; it is created once and shared by the wrapping output
     * streams.
     */
    private ZipOutputStream zipOutputStream;
    /**
     * Outermost write stream handed to callers; null before the first getOutputStream call and
     * after close.
     */
    private OutputStream stdOutputStream;

    /**
     * Cached line count, -1 until it has been computed.
     */
    private long lineCount = -1L;
    
    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************

    /**
     * Create a new zipped log file.
     * 
     * @param file
     *            File holding compressed log data.
     * @throws ZipException
     * @throws IOException
     */
    protected ZippedLogFile(File file) throws ZipException, IOException {
        super();
        setFile(file);
    }
    
    //**********************************************************************************************
    // PROCESS
    //**********************************************************************************************
    
    /**
     * {@inheritDoc}
     */
    @Override
    public long getLineCount() throws IOException {
        // zip stream must be finished before keeping a handle on the zip file
        if (isFinished() && isReadable() && lineCount == -1) {
            // Computed once from the entries and cached; while writing or when unreadable, the
            // method returns -1.
            lineCount = getLineCount(STANDARD_OUTPUT_DIRECTORY + "/log_entry");
        }
        
        return lineCount;
    }
    

    /**
     * {@inheritDoc} 
     */
    @Override
    public boolean isEmpty() throws IOException {
        String prefix = STANDARD_OUTPUT_DIRECTORY + "/log_entry";
        // Returns false rather than true while unfinished or unreadable, since the archive is not
        // opened in those states.
        if (!isFinished() || !isReadable()) {
            // reading is not allowed during writing or unavailable
            return false;
        } 
        
        // check first internal entry
        ZipEntry entry = getZipLogFile().getEntry(prefix + "." + Integer.toString(0));
        // Only the first entry is checked: an archive without stdout/log_entry.0, or with that
        // entry recorded as zero bytes, counts as empty.
        if (entry == null || entry.getSize() == 0) {
            return true;
        }
        
        return false;
    }
    
    /**
     * {@inheritDoc} 
     */
    public String getLines(long min, long max) throws IOException {
        // In this chain only equal bounds return the empty string; after a swap the range is at
        // least one line wide.
        if (!isFinished() || !isReadable()) {
            return null;
        } else if (min < 0) {
            throw new IllegalArgumentException("The parameter min must be >= 0.");
        } else if (max < 0) {
            throw new IllegalArgumentException("The parameter max must be >= 0.");
        } else if (min > max) {
            long temp = min;
            min = max;
            max = temp;
        } else if ((max - min) <= 0) {
            return "";
        }
        
        // the strategy is to locate the correct chunk and start reading
        long startChunk = min / LINES_PER_CHUNK;
        // With min 150 and max 230, reading starts in entry 1 at offset 50 and ends in entry 2
        // with 30 lines wanted. So 50 lines come from entry 1 and 30 from entry 2, 80 in all.
        long startOffset = min % LINES_PER_CHUNK;
        
        long endChunk = max / LINES_PER_CHUNK;
        long endLength = max % LINES_PER_CHUNK;
        
        long currentChunk = startChunk;
        long currentLine = 0;
        
        StringBuilder s = new StringBuilder("");
        ZipEntry entry = getZipLogFile().getEntry(STANDARD_OUTPUT_DIRECTORY + "/log_entry."
                + Long.toString(startChunk));
        
        // A start beyond the last entry yields the empty string rather than null.
        if (entry == null) {
            // could not find entry so return an empty string
            return "";
        }
        
        BufferedReader ins = new BufferedReader(new InputStreamReader(
                getZipLogFile().getInputStream(entry), "UTF-8"));
        try {
            // fast forward to start position
            while (currentLine < startOffset) {
                // Skips the lines before min within the first entry; their text is discarded.
                readLine(ins);
                currentLine++;
            }
            
            // The loop continues while entries before the end entry remain, or in the end entry
            // until endLength lines are read. When max falls on a boundary such as 200, endLength
            // is 0 and the end entry contributes nothing.
            while ((currentChunk < endChunk) 
                    || (currentLine <= endLength)) {
                
                // ins is null after a whole entry has been read, so the next numbered entry is
                // opened. A missing entry means the log ended before max, and the text gathered so
                // far is returned.
                if (ins == null) {
                    entry = getZipLogFile().getEntry(STANDARD_OUTPUT_DIRECTORY + "/log_entry."
                            + Long.toString(currentChunk));
                    if (entry == null) {
                        // could not find entry so return what has been read
                        return s.toString();
                    }
                    ins = new BufferedReader(new InputStreamReader(
                            getZipLogFile().getInputStream(entry), "UTF-8"));
                }
                
                // In the end entry, only lines before endLength are taken, then the loop ends.
                if (currentChunk == endChunk) {
                    // process lines for end chunk
                    while (currentLine < endLength) {
                        String line = readLine(ins);
                        if (line == null) {
                            // at the end of the file
                            return s.toString();
                        }
                        s.append(line);
                        currentLine++;
                    }
                    
                    // reset
                    ins.close();
                    ins = null;
                    
                    break;
                } else {
                    // process data for beginning chunk and middle chunk(s)
                    while (currentLine < LINES_PER_CHUNK) {
                        // Start and middle entries are read to their last line, then currentLine
                        // resets to 0 for the next entry.
                        String line = readLine(ins);
                        if (line == null) {
                            // at the end of the file
                            return s.toString();
                        }
                        s.append(line);
                        currentLine++;
                    }
                    
                    // reset
                    currentChunk++;
                    currentLine = 0L;
                    
                    ins.close();
                    ins = null;
                }
            }
        } finally {
            // Closes a reader left open by an early return or an exception.
            if (ins != null) {
                ins.close();
                ins = null;
            }
        }
        
        return s.toString();
    }
    
    /**
	 * {@inheritDoc}
	 */
	public OutputStream getOutputStream() throws IOException {
	    // Writeable comes from setFile and is true only when the archive did not exist at
	    // construction.
	    if (isWriteable()) {
		    if (stdOutputStream == null) {
		    	
		        if (zipOutputStream == null) {
		            // The archive stream is created once, and the stdout/ directory entry is
		            // written first so the chunk entries sit under it.
		            zipOutputStream = new ZipOutputStream(new FileOutputStream(getFile()));
		
                    zipOutputStream.putNextEntry(new ZipEntry(STANDARD_OUTPUT_DIRECTORY + "/"));
                    zipOutputStream.closeEntry();
		        }
		        
		        // These wrappers write the chunk entries named from the prefix into the archive.
		        // stdOutputStream is what callers write to, and it is the first layer close shuts.
		        stdOutputStream = new LineBufferedOutputStream(new ZipLogBufferedOutputStream(
		                zipOutputStream, STANDARD_OUTPUT_DIRECTORY + "/log_entry"));
		        
		        // A failure to create the flag is tolerated and logged at debug level.
		        if (!getRunningFlag().createNewFile()) {
		            if (log.isDebugEnabled()) {
		                log.debug("The running flag '" + getRunningFlag().getAbsolutePath() + 
		                         "' was already present.");
		            }
		        }
		    }
	        return stdOutputStream;
	    } 
	    
        return null;
	}

	/**
	 * {@inheritDoc} 
	 */
    public InputStream getInputStream() throws IOException {
        // Each call opens its own ZipFile, separate from the cached zipLogFile, and passes it to
        // ZipLogInputStream with the entry prefix. Nothing is returned while writing or when
        // unreadable.
        if (isReadable() && isFinished()) {
            ZipFile zip = null;
            if (isFinished() && isReadable()) {
                zip = new ZipFile(getFile());
            }
            if (zip != null) {
                return new ZipLogInputStream(zip, STANDARD_OUTPUT_DIRECTORY + "/log_entry", true);
            }
        }
        return null;
    }

    /**
     * {@inheritDoc} 
     */
    public void close() throws ZipException, IOException {
    	// Nested finally blocks make each layer close even if the one before throws: the caller's
    	// stream first so buffered lines reach the archive, then the archive stream, then the read
    	// handle. Each field is nulled before closing, so a second close does nothing to them.
    	try {
    		try {
	    		try {
		        	OutputStream os = stdOutputStream;
		        	stdOutputStream = null;
		        	
		        	if (os != null) {
		        		os.close();
		        	}
		    	}
		    	finally {
		    		ZipOutputStream zos = zipOutputStream;
		    		zipOutputStream = null;
		    		if (zos != null) {
		    			zos.close();
		    		}
		    	}
	    	}
	    	finally {
	    		ZipFile zf = zipLogFile;
	    		zipLogFile = null;
	    		if (zf != null) {
	    			zf.close();
	    		}
	    	}
    	}
    	catch (IOException e) {
        	// ZipException is an IOException, so any close failure is logged and rethrown, and
        	// the archive is not marked finished or readable.
        	log.error("Error closing stream: " + e.getMessage(), e);
        	setWriteable(false);
        	throw e;
    	}
    	{
	        // Reached only when every close succeeded; here the flag is deleted whether or not
	        // this object wrote.
	        if (!getRunningFlag().delete()) {
	            if (log.isDebugEnabled()) {
	                log.debug("Unable to delete runningFlag '" + 
	                        getRunningFlag().getAbsolutePath() + "'.");
	            }
	        }
	        
	        // set state
	        setWriteable(false);
	        
	        // Marking the object finished and readable lets the read methods open the archive from
	        // now on.
	        setFinished(true);
	        setReadable(true);
    	}
    }
    
    //**********************************************************************************************
    // FILE PROCESSING
    //**********************************************************************************************
    
    /**
     * {@inheritDoc} 
     */
    public List<Integer> getPostProcessingLinesOfInterest() throws IOException {
        List<Integer> result = new ArrayList<Integer>();
        
        // The .lines path is the archive path with '.zip' replaced by '.lines' and
        // 'application$zip' by 'application$octet-stream', both through StringUtil.replace.
        String linesFilename = getFile().getPath();
        linesFilename = StringUtil.replace(linesFilename, ".zip", ".lines");
        linesFilename = StringUtil.replace(linesFilename, "application$zip", 
                "application$octet-stream");
        File linesFile = new File(linesFilename);
        
        boolean isFile = linesFile.isFile();
        if (isFile) {
            long length = linesFile.length();
            
            if (length > 0) {
                int i = 0;
                int size = 0;
                DataInputStream ins = new DataInputStream(new FileInputStream(linesFile)); 
                try {
                    // The format is a big-endian int count followed by that many ints. A short
                    // file keeps the ints read so far and logs a warning.
                    size = ins.readInt();
                    
                    for(; i < size; i++) {
                        result.add(ins.readInt());
                    }
                } catch (EOFException e) {
                    if (log.isEnabledFor(Level.WARN)) {
                        log.warn("Corrupt .lines file '" + linesFile.getPath() + "', expecting to " + 
                                "read '" + size + "', integers only found '" + i + "' in file.");
                    }
                } finally {
                    ins.close();
                }
            }
        }
        return result;
    }
    
    //**********************************************************************************************
    // UTILITY
    //**********************************************************************************************

    protected ZipFile getZipLogFile() throws IOException {
        // if the zip is not finished the stream may still be open
        if (zipLogFile == null 
                && isFinished() && isReadable()) {
            // Opened lazily and kept until close. While writing or when unreadable nothing is
            // opened and null is returned, so callers check isFinished and isReadable before using
            // it.
            zipLogFile = new ZipFile(getFile());
        }
        return zipLogFile;
    }
    
    private long getLineCount(String prefix) throws IOException {
        long lines = -1;
        if (isFinished() && isReadable()) {
            ZipEntry entry = null;
            ZipEntry lastEntry = null;
            lines = 0;
            
            int i = 0;
            // Iterate over entries
            do {
                // Probes log_entry.0, .1 and so on until a name is missing, adding LINES_PER_CHUNK
                // for each entry found.
                entry = getZipLogFile().getEntry(prefix + "." + Integer.toString(i));
                
                if (entry != null) {
                    lastEntry = entry;
                    lines += LINES_PER_CHUNK;
                    i++;
                } else {
                    // count lines in last entry
                    if (lastEntry != null) {
                        // The last entry's provisional 100 is replaced by its count of '\n' bytes,
                        // so three entries whose last holds 37 newlines give 300 - 100 + 37 = 237.
                        // With no entries the result is 0, and a final line without '\n' adds
                        // nothing.
                        lines -= LINES_PER_CHUNK;
                        
                        InputStream ins = getZipLogFile().getInputStream(lastEntry);
                        try {
                            int b = 0;
                            while ((b = ins.read()) != -1) {
                                if (b == '\n') {
                                    lines++;
                                }
                            }
                        } finally {
                            if (ins != null) {
                                ins.close();
                            }
                        }
                    }
                }
            } while (entry != null);
        }
        
        return lines;
    }

}
