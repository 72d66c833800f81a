/*
 * Builds ILogFile wrappers for a path, choosing ZippedLogFile when the file name ends in .zip in
 * any letter case and PlainLogFile otherwise. The directory-plus-relative-path forms resolve the
 * path against the log directory and then hand off to the single-file form, so the suffix choice
 * and the optional existence check sit in one place. With mustExist false a missing file is still
 * wrapped, and the wrapper then reports it as writeable rather than readable.
 */
package com.torrotix.commons.logfile;

import com.torrotix.commons.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * LogFileFactory is the entry point to creating and getting log file objects. 
 */
public class LogFileFactory {
    
    /**
     * Defaults mustExist to false, so a path that does not exist yet yields a wrapper ready for
     * writing.
     */
    public static ILogFile getInstance(File absFile) throws IOException {
        return getInstance(absFile, false);
    }
    
    public static ILogFile getInstance(File file, boolean mustExist) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("A file is required.");
        }
        
        if (mustExist && !file.exists()) {
            throw new FileNotFoundException("The file '" + file.getPath() + "', was not found and " 
                    + "the " + "mustExist flag was set!");
        }
        
        ILogFile logFile = null;
        // Only the name is tested, so 'run.Zip' and 'run.ZIP' both give a ZippedLogFile, while
        // 'run.zip.txt' gives a PlainLogFile.
        if (StringUtil.endsWithIgnoreCase(file.getName(), ".ZIP")) {
            logFile = new ZippedLogFile(file);
        } else {
            logFile = new PlainLogFile(file);
        }
        
        return logFile;
    }

    public static ILogFile getInstance(File logDir, File relFile) throws IOException {
        return getInstance(logDir, relFile, false);
    }
    
    public static ILogFile getInstance(File logDir, File relFile, boolean mustExist) 
    throws IOException {
        if (logDir == null) {
            throw new IllegalArgumentException("The parameter logDir must be non-null.");
        }
        
        if (relFile == null) {
            throw new IllegalArgumentException("The parameter relFile must be non-null.");
        }
        
        // An absolute relFile is refused, so the result always lies under logDir as joined by the
        // File constructor.
        if (relFile.isAbsolute()) {
            throw new IllegalArgumentException("The file '" + relFile.getPath() + "', must be an " 
                    + "relative path.");
        }
        
        File file = new File(logDir, relFile.getPath());
        
        // The existence check is repeated by the delegated call; this one reports the joined path
        // in its message.
        if (mustExist && !file.exists()) {
            throw new FileNotFoundException("The file '" + file.getPath() + "' could not be found " + 
                    "and the mustExist flag was set!");
        }
        
        return getInstance(file, mustExist);
    }
    
}
