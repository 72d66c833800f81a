package com.torrotix.commons.logfile;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.runtime.paths.LogPathHelper;
import com.torrotix.ubuild.services.file.FileInfo;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Factory for creating instances of ILogFile.
 */
public class RemoteLogFileFactory {
    private static final Logger log = Logger.getLogger(RemoteLogFileFactory.class.getName());

    /**
     * Create a new ILogFile instance based on the given relative File path string.
     * The default File.separator is assumed.
     *
     * @param path the String path of the file starting from the "logs" directory
     *        ie. "jobs/job_1_1/step_1_1/stdOut.txt"
     * @return an instance of ILogFile at the given relative File path
     * @throws IOException 
     */
    public static ILogFile getInstance(String path)
            throws IOException {
        return getInstance(path, File.separator);
    }
    
    /**
     * Create a new ILogFile instance based on the given relative File path string.
     *
     * @param path the String path of the file starting from the "logs" directory
     *        ie. "jobs/job_1_1/step_1_1/stdOut.txt"
     * @param fileSeparator if non-null, the separator is converted to the default File.separator
     * @return an instance of ILogFile at the given relative File path
     * @throws IOException 
     */
    public static ILogFile getInstance(String path, String fileSeparator) 
                throws IOException {
        return getInstance(path, fileSeparator, false);
    }
    
    /**
     * Create a new ILogFile instance based on the given relative File path string.
     * The default File.separator is assumed.
     *
     * @param path the relative file path of the file starting from the "logs" directory
     *        ie. "jobs/job_1_1/step_1_1/stdOut.txt"
     * @param mustExist - if true, will retry other fileNames (*.zip)
     * @return an instance of ILogFile at the given relative File path
     * @throws IOException 
     */
    public static ILogFile getInstance(String path, boolean mustExist)
            throws IOException {
        return getInstance(path, File.separator, mustExist);
    }
    
    /**
     * Create a new ILogFile instance based on the given relative File path string.
     *
     * @param path the relative file path of the file starting from the "logs" directory
     *        ie. "jobs/job_1_1/step_1_1/stdOut.txt"
     * @param fileSeparator if non-null, the separator is converted to the default File.separator
     * @param mustExist - if true, will retry other fileNames (*.zip)
     * @return an instance of ILogFile at the given relative File path
     * @throws IOException 
     */
    public static ILogFile getInstance(String path, String fileSeparator, boolean mustExist) 
                throws IOException {
        // Conversion comes first so that the absolute-path check and the suffix tests below see
        // native separators.
        path = convertPath(path, fileSeparator);
        // Only paths relative to the logs directory are accepted. An absolute path throws
        // IllegalArgumentException instead of returning a file.
        if (new File(path).isAbsolute()) {
            throw new IllegalArgumentException(
            "The parameter relPath must be a relative File instance: " + path);
        }

        RunningOutputFileUploader uploader = new RunningOutputFileUploader();
        // This runs before the FileInfo lookup. Its result only marks the returned log as
        // unfinished, and it is true only when an agent upload was requested.
        final boolean running = uploader.loadRunningLogFromAgentIfNeeded(path);
        
        FileInfo fileInfo = LogPathHelper.getInstance().getLogFileInfo(path);
        // check for *.zip output
        if (!fileInfo.exists()) {
            // Only with mustExist and an "output.log" path is the zip name tried. Every match is
            // replaced, so ".../text$plain/output.log" becomes
            // ".../application$zip/commandOutput.zip". If that is also missing, an unreadable log
            // file is returned rather than an exception.
            if (mustExist && path.endsWith("output.log")) {
                String fixedPath = StringUtil.replace(path, "output.log", "commandOutput.zip");
                fixedPath = StringUtil.replace(fixedPath, "text$plain", "application$zip");
                fileInfo = LogPathHelper.getInstance().getLogFileInfo(fixedPath);
            }
        }
        
        return new FileInfoLogFile(fileInfo, running);
    }

    private static String convertPath(String path, String fileSeparator) {
        // A null path is rejected here, before any lookup or upload request.
        if (path == null) {
            throw new IllegalArgumentException("The parameter relPath must be non-null.");
        }
        
        // check for a different file separator
        fileSeparator = fileSeparator != null ? fileSeparator : File.separator;
        // With fileSeparator "/" on Windows, "jobs/job_1_1/stdOut.txt" becomes
        // "jobs\job_1_1\stdOut.txt". A null or native separator leaves the path unchanged.
        if (!File.separator.equals(fileSeparator)) {
            // we shall use the default for path manipulation
            path = path.replace(fileSeparator, File.separator);
        }
        return path;
    }
    
    private RemoteLogFileFactory() {
        // instantiation prohibited
    }
}
