/*
 * Wraps one uncompressed file that is written once and then read many times. The constructor's
 * setFile call decides the mode: a missing file starts writeable, and an existing one starts
 * readable. getOutputStream opens the single shared write stream and creates the sibling .running
 * flag file. close releases that stream, deletes the flag and switches the object to readable and
 * finished. Reading methods open a fresh UTF-8 stream per call and scan from the first line, and
 * the line count is cached after the first full scan.
 */
package com.torrotix.commons.logfile;

import java.io.BufferedInputStream;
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

import org.apache.log4j.Logger;

/**
* PlainLogFile wraps a single file to provide access for read and write operations. 
*/
public class PlainLogFile extends AbstractLogFile {
   
   //**********************************************************************************************
   // CLASS
   //**********************************************************************************************
   private static final Logger log = Logger.getLogger(PlainLogFile.class);
   
   //**********************************************************************************************
   // INSTANCE
   //**********************************************************************************************

   private long lineCount = -1L;
   /**
    * Only write stream for this object; it is null until getOutputStream first succeeds and null
    * again after close.
    */
   private OutputStream outputStream;
   
   //**********************************************************************************************
   // CONSTRUCTORS
   //**********************************************************************************************
   
   /**
    * Create a plain log file.
    * @param file
    * @throws IOException
    */
   protected PlainLogFile(File file) throws IOException {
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
   public void close() throws IOException {
       // Captured before the stream is cleared, so the running flag is only removed when this
       // object actually had the file open for writing.
       boolean wasWriting = outputStream != null;
       try {
           if (outputStream != null) {
               outputStream.close();
           }
       } catch (IOException e) {
           log.error("Unable to close output stream: " + e.getMessage(), e);
       } finally {
           // Runs even when closing failed, so after close the object always ends readable,
           // finished and no longer writeable; a close error is logged, not thrown.
           outputStream = null;

           // set state
           setFinished(true);
           setReadable(true);
           setWriteable(false);
           
           if (wasWriting && !getRunningFlag().delete()) {
               if (log.isDebugEnabled()) { 
                   log.debug("Unable to remove running flag '" + getRunningFlag().getAbsolutePath() + 
                           "'.");
               }
           }
       }
   }

   /**
    * {@inheritDoc} 
    */
   @Override
   public long getLineCount() throws IOException {
       // Counts once and caches the result; the count stays -1 while the file is not readable.
       // readLine returns a final line even without a trailing newline, so content 'a\nb' counts
       // as 2 lines.
       if (isReadable() && lineCount == -1) {
           // read the number of lines by counting newlines
           BufferedReader ins = new BufferedReader(new InputStreamReader(
                   getInputStream(), "UTF-8"));
           try {
               lineCount = 0L;
               while (readLine(ins) != null) {
                   lineCount++;
               }
           } finally {
               ins.close();
           }
       }
       return lineCount;
   }

   /**
    * {@inheritDoc} 
    */
   @Override
   public boolean isEmpty() throws IOException {
       // A cached count of zero answers without I/O. Otherwise the parent reads the first two
       // lines, so a file holding just '\n' is empty but one holding '\n\n' is not.
       if (lineCount == 0L) {
           return true;
       } 
       
       // not known to be empty, check super.
       return super.isEmpty();
   }
   
   /**
    * {@inheritDoc} 
    */
   @Override
   public List<Integer> getPostProcessingLinesOfInterest() throws IOException {
       List<Integer> result = new ArrayList<Integer>();
       
       // Interesting lines are stored beside the log as <path>.lines: a big-endian int count
       // followed by that many ints, as read by DataInputStream.
       File linesFile = new File(getFile().getPath() + ".lines");
       
       boolean isFile = linesFile.isFile();
       if (isFile) {
           long length = linesFile.length();
           
           if (length > 0) {
               int i = 0;
               int size = 0;
               DataInputStream ins = new DataInputStream(new FileInputStream(linesFile)); 
               try {
                   size = ins.readInt();
                   
                   for(; i < size; i++) {
                       result.add(ins.readInt());
                   }
               } catch (EOFException e) {
                   // A file shorter than its count promises keeps the ints read so far; with a
                   // count of 3 and only two ints present, the list holds those two and the
                   // warning reports 3 and 2.
                   log.warn("Corrupt .lines file '" + linesFile.getPath() + "', expecting to read " +
                            "'" + size + "', integers " +
                                    "only found '" + i + "' in file.");
               } finally {
                   ins.close();
               }
           }
       }
       
       return result;
   }

   /**
    * {@inheritDoc} 
    */
   public String getLines(long min, long max) throws IOException {
       if (!isReadable()) {
           return null;
       }
       
       // Readability is checked before the bounds, so an unreadable file returns null even for
       // negative arguments.
       if (min < 0) {
           throw new IllegalArgumentException("The parameter min must be >= 0.");
       }
       
       if (max < 0) {
           throw new IllegalArgumentException("The parameter max must be >= 0.");
       }
       
       // Reversed bounds are swapped, so getLines(4, 2) reads the same lines as getLines(2, 4);
       // equal bounds give the empty string.
       if (min > max) {
           long temp = min;
           min = max;
           max = temp;
       }
       
       if ((max - min) <= 0) {
           return ""; // empty string, the read size is empty
       }
       
       StringBuilder s = new StringBuilder();
       
       BufferedReader ins = new BufferedReader(new InputStreamReader(
               getInputStream(), "UTF-8"));
       try {
           String line;
           for (long i = 0; i < max; i++) {
               line = readLine(ins);
               if (line == null) {
                   break;
               }
               
               // get a line if the index is after the minimum
               if (i >= min) {
                   s.append(line);
               }
           }
       } finally {
           ins.close();
       }
       
       return s.toString();
   }

   /**
    * {@inheritDoc} 
    */
   public OutputStream getOutputStream() throws IOException {
       if (isWriteable()) {
           if (outputStream == null) {
               // FileOutputStream replaces any content at the path. In this code writeable is only
               // true when the file was absent at construction, and close turns it off.
               outputStream = new FileOutputStream(getFile());
               setFinished(false);
               
               // A flag that is already present is tolerated and only logged at debug level.
               if (!getRunningFlag().createNewFile()) {
                   if (log.isDebugEnabled()) {
                       log.debug("The running flag '" + getRunningFlag().getAbsolutePath() + 
                               "' was already present.");
                   }
               }
           }
           // Later calls return this same stream until close.
           return outputStream;
       } else {
           return null;
       }
   }

   /**
    * {@inheritDoc} 
    */
   public InputStream getInputStream() throws IOException {
       if (isReadable()) {
           // A new stream is opened on each call; the caller owns it and must close it.
           return new BufferedInputStream(new FileInputStream(getFile()));
       } else {
           return null;
       }
   }
   
}
