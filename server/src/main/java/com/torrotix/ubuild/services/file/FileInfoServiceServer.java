/*
 * Serves FileInfo contents straight from the local disk. The stream method checks the snapshot's
 * flags and opens the canonical path. The line-count, line-range and lines-of-interest methods
 * first require the canonical path to lie under the log directory, then delegate to the ILogFile
 * built by LogFileFactory.
 */
package com.torrotix.ubuild.services.file;

import com.torrotix.commons.logfile.ILogFile;
import com.torrotix.commons.logfile.LogFileFactory;
import com.torrotix.ubuild.services.logging.LogNamingHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FileInfoServiceServer extends FileInfoService {

    @Override
    public InputStream getFileInfoAsStream(FileInfo fileInfo) throws FileNotFoundException, IOException {

        if (fileInfo == null) {
            throw new FileNotFoundException("file can not be null");
        }
        
        // These checks read the snapshot's flags, not the current disk state; FileInputStream
        // still throws FileNotFoundException if the file has since vanished.
        if (fileInfo.isDirectory()) {
            throw new FileNotFoundException(fileInfo.getPath() + " is a directory");
        }
        if (!fileInfo.exists()) {
            throw new FileNotFoundException(fileInfo.getPath() + " does not exist");
        }
        
        // getCanonicalPath rethrows any IOException stored when the snapshot was taken.
        return new FileInputStream(new File(fileInfo.getCanonicalPath()));
    }

    @Override
    public boolean isFileInfoLocallyAccessible(FileInfo fileInfo) {
        // Unconditional, since this implementation reads every file from its own disk.
        return true;
    }

    @Override
    public Long getFileInfoLineCount(FileInfo fileInfo) throws FileNotFoundException, IOException {

        // Files outside the log directory are reported as not found rather than refused, and the
        // same check guards the two methods below.
        if (!isLogFile(fileInfo)) {
            throw new FileNotFoundException(fileInfo.getPath() + " not a log file");
        }

        ILogFile logFile = getLogFile(fileInfo);
        // A null from the factory is also reported as not found.
        if (logFile == null) {
            throw new FileNotFoundException(fileInfo.getPath() + " not found");
        }
          
        return logFile.getLineCount();
    }

    @Override
    public String getFileInfoLines(FileInfo fileInfo, Long startLine, Long endLine) throws FileNotFoundException, IOException {

        if (!isLogFile(fileInfo)) {
            throw new FileNotFoundException(fileInfo.getPath() + " not a log file");
        }

        ILogFile logFile = getLogFile(fileInfo);
        if (logFile == null) {
            throw new FileNotFoundException(fileInfo.getPath() + " not found");
        }
          
        // The range is passed through unchanged; whether it is inclusive and where it starts are
        // rules of ILogFile.
        return logFile.getLines(startLine, endLine);
    }

    
    @Override
    public List<Integer> getFileInfoPostProcessingLinesOfInterest(FileInfo fileInfo) throws FileNotFoundException, IOException {
        
        if (!isLogFile(fileInfo)) {
            throw new FileNotFoundException(fileInfo.getPath() + " not a log file");
        }

        ILogFile logFile = getLogFile(fileInfo);
        if (logFile == null) {
            throw new FileNotFoundException(fileInfo.getPath() + " not found");
        }
          
        return logFile.getPostProcessingLinesOfInterest();
    }

    /**
     * This is a string prefix test of the canonical path against the log directory path ending in a
     * separator. For example, "/srv/logs/job1.log" passes when the log directory path is "/srv/logs".
     */
    private boolean isLogFile(FileInfo fileInfo) throws IOException {
        
        String rootLogDir = LogNamingHelper.getInstance().getLogDirPath();
        String filePath = fileInfo.getCanonicalPath();
        
        // Appending the separator keeps a sibling such as "/srv/logs2/x.log" from matching
        // "/srv/logs".
        String rootLogPrefix = rootLogDir.endsWith(File.separator) ? rootLogDir : rootLogDir + File.separator;
        return filePath.startsWith(rootLogPrefix);
    }
    
    private ILogFile getLogFile(FileInfo fileInfo) throws IOException {
        return LogFileFactory.getInstance(new File(fileInfo.getCanonicalPath()));
    }
}
