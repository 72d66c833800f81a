package com.torrotix.commons.logfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * <p>
 * ILogFile controls the operations for providing access to the contents of log
 * files. A log file may be a single file or a zipped file (contents located
 * inside a zip file).
 * </p>
 * 
 * <p><B>General Notes</B> 
 * <ul>
 *  <li>If the log file is being written to, the finished flag will not be set.
 *   Once close is called and the writing resources are cleaned up, the finished
 *   flag will be set to true.</li>
 * </ul>
 * </p>  
 */
public interface ILogFile {
    
    /**
     * Close the log file and clean-up any used resources. If there is no
     * stream to close then nothing will be closed.
     * 
     * @throws IOException
     *             If an error occurs accessing the file.
     */
    public void close() throws IOException;

    /**
     * <p>
     * Find the number of lines in the file.
     * </p>
     * 
     * <p>
     * <b>Warning: Counting lines may not be efficient. It is recommended that
     * implementing classes cache the return value.</b>
     * </p>
     * 
     * @return Number of lines in the file. -1 if the file could not be read.
     * @throws IOException
     *             If an error occurs accessing the file.
     */
    public long getLineCount() throws IOException;

    /**
     * Determines if the log is empty or not.
     * 
     * @return true if the log file contains no data, false otherwise.
     * @throws IOException
     *             If an error occurs accessing the file.
     */
    public boolean isEmpty() throws IOException;

    /**
     * Get a list of lines in the file that post-processors, such as parsers,
     * noted as interesting.
     * 
     * @return List of Integers, that are the line numbers of interest. May
     *         be empty, but not null.
     * @throws IOException
     *             If there is an error reading the lines file, or that path
     *             cannot be accessed.
     */
    public List<Integer> getPostProcessingLinesOfInterest() throws IOException;

    /**
     * Return the requested line(s) of text from the file.
     * 
     * @param min
     *            First line to return from the file (inclusive).
     * @param max
     *            Last line to return from the file (exclusive).
     * @return Lines requested of text or null if the file is not readable.
     * @throws IOException
     *             If an error occurs accessing the file.
     */
    public String getLines(long min, long max) throws IOException;
    
    /**
     * Get an output stream. If the log file is already open for writing then
     * return the same output stream. If the log file is not writeable then
     * null will be returned.
     * 
     * @return OutputStream for writing data to the log. Or null if the log has
     *         ended or has existing data.
     * @throws IOException
     *             If an error occurs accessing the file.
     */
    public OutputStream getOutputStream() throws IOException;

    /**
     * Get an input stream. If the log file is not readable then null will be
     * returned.
     * 
     * @return InputStream for reading data from the log. Or null if the log
     *         cannot be read.
     * @throws IOException
     *             If an error occurs accessing the file.
     */
    public InputStream getInputStream() throws IOException;

    /**
     * If the log file is readable.
     * 
     * @return true if data in the file can be read.
     * @throws IOException
     *             If an error occurs accessing the file.
     */
    public boolean isReadable() throws IOException;

    /**
     * If the log file is writeable. The default is to assume true unless there
     * is a file present.
     * 
     * @return true if data can be written.
     * @throws IOException
     *             If an error occurs accessing the file.
     */
    public boolean isWriteable() throws IOException;

    /**
     * If log file has valid data. Internal child classes are responsible for
     * setting this flag.
     * 
     * @return true If the write stream has been closed.
     * @throws IOException
     *             If an error occurs accessing the file.
     */
    public boolean isFinished() throws IOException;

    /**
     * Get the file located at the path used to create this object.
     * @return The file requested or null, if there is no file.
     */
    public File getFile();
}
