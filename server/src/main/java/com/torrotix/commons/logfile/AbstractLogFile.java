package com.torrotix.commons.logfile;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

/**
 * AbstractLogFile implements common methods for a log file. 
 */
public abstract class AbstractLogFile implements ILogFile {

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private File logFile;
    private File runningFlag;

    // flags
    private boolean isReadable;
    private boolean isWriteable;
    private boolean isFinished;

    //**********************************************************************************************
    // ACCESSORS
    //**********************************************************************************************

    /**
     * The readable flag must be set by the child class.
     * 
     * @param readable
     */
    protected void setReadable(boolean readable) {
        this.isReadable = readable;
    }
    
    /**
     * If the log file is readable (accessible).
     * 
     * @return true if data in the file can be read.
     */
    public boolean isReadable() {
        return isReadable;
    }

    /**
     * Read a line of data from the Reader into a String.
     * 
     * @param ins
     *            - Reader to read data from.
     * @return Single line of data from the Reader, including the trailing newline,
     *         or null if no more data is available.
     * @throws IOException
     */
    protected String readLine(Reader ins) throws IOException {
        // Returns null only when the reader is already at end of stream. A final line with no
        // newline is still returned, just without one.
        String result = null;
        
        StringBuilder builder = new StringBuilder();
        
        int b;
        // Reads one char per call, so callers wrap the source in a BufferedReader. The '\n' is
        // kept in the result, and so is any '\r' before it, so "a\r\n" comes back unchanged.
        while ((b = ins.read()) != -1) {
            builder.append((char) b);
            if (b == '\n') {
                break;
            }
        }
        
        if (builder.length() > 0) {
            result = builder.toString();
        }
        
        return result;
    }

    /**
     * The writeable flag must be set by the child class.
     * 
     * @param writeable
     */
    protected void setWriteable(boolean writeable) {
        this.isWriteable = writeable;
    }

    /**
     * If the log file is writeable. The default is to assume true unless there
     * is a file present.
     * 
     * @return true if data can be written.
     */
    public boolean isWriteable() {
        return isWriteable;
    }

    /**
     * The finished flag must be set by the child class.
     * 
     * @param finished
     */
    protected void setFinished(boolean finished) {
        this.isFinished = finished;
    }

    /**
     * If log file has valid data. Internal child classes are responsible for
     * setting this flag.
     * 
     * @return true If the write stream has been closed.
     */
    public boolean isFinished() {
        return isFinished;
    }

    //**********************************************************************************************
    // INITIALIZE
    //**********************************************************************************************

    /**
     * Set the log file and process the file to populate the internal state of
     * this log file wrapper object.
     * 
     * @param file
     *            File to wrap.
     * @throws IOException
     */
    protected void setFile(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("The parameter file must be non-null.");
        }
        
        // log file
        logFile = file.getAbsoluteFile();
        // The flag file sits beside the log with ".running" appended, e.g. /logs/build.log gives
        // /logs/build.log.running. Readable must be set before writeable, because writeable is
        // derived from it: an existing file is read-only and a missing one may be written.
        // Finished means no running flag is present, so a missing log with no flag starts out both
        // writeable and finished.
        setRunningFlag(new File(logFile.getAbsolutePath() + ".running"));
        
        // read status
        setReadable(logFile.exists());
        
        // write status
        setWriteable(!isReadable());
        
        // finished status
        setFinished(!getRunningFlag().exists());
    }

    //**********************************************************************************************
    // FILE MANIPULATION
    //**********************************************************************************************
    
    /**
     * Get the file being wrapped by this object. <B>IMPORTANT</B> Do not use the
     * file methods to access the file, use the get?Stream methods. Should only
     * use methods: exists(), getAbsolutePath() and getPath().
     * 
     * @return File being wrapped by this object.
     */
    public File getFile() {
        return logFile;
    }

    /**
     * Get the running flag.
     * 
     * @return File whose presence indicates the log file is being updated.
     */
    public File getRunningFlag() {
        return runningFlag;
    }

    /**
     * Set the flag to indicate a log file is actively being updated.
     * 
     * @param runningFlag
     */
    public void setRunningFlag(File runningFlag) {
        this.runningFlag = runningFlag;
    }

    /**
     * Determines if the log is empty or not.
     * 
     * @return true if the log file contains no data, false otherwise.
     * @throws IOException
     *             If an error occurs accessing the file.
     */
    public boolean isEmpty() throws IOException {
        // An unreadable log is reported as not empty.
        boolean result = false;
        
        if (isReadable()) {
            // Only the first two lines are fetched. The log counts as empty when they are absent
            // or consist of a single line break. Two blank lines ("\n\n") count as data.
            String head = getLines(0, 2);

            if (head == null) {
                result = true;
            } else if ("".equals(head)) {
                result = true;
            } else if ("\n".equals(head)) {
                result = true;
            } else if ("\r\n".equals(head)) {
                result = true;
            }
        }
        
        return result;
    }

}
