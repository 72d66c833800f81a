/*
 * Abstract access to file contents and log-line queries for FileInfo snapshots, behind one shared
 * instance. The instance is either set by static injection or, failing that, looked up from the
 * Spring bean "file-info-service" on first use.
 */
package com.torrotix.ubuild.services.file;

import com.google.inject.Inject;
import com.torrotix.ubuild.spring.SpringSupport;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class FileInfoService {
    @Inject
    private static FileInfoService instance;
    
    public static FileInfoService getInstance() {
        // The unlocked check skips locking once the instance is set; createInstance checks again
        // under the class lock, so only one lookup assigns it.
        if (instance == null) { 
            createInstance();
        }
        return instance;
    }
    
    private synchronized static void createInstance() {
        if (instance == null) {
            instance = (FileInfoService) SpringSupport.getInstance().getBean("file-info-service");
        }
    }

    abstract public InputStream getFileInfoAsStream(FileInfo fileInfo) throws FileNotFoundException, IOException;
    
    abstract public boolean isFileInfoLocallyAccessible(FileInfo fileInfo);
    
    abstract public Long getFileInfoLineCount(FileInfo fileInfo) throws FileNotFoundException, IOException;
    
    abstract public String getFileInfoLines(FileInfo fileInfo, Long startLine, Long endLine) throws FileNotFoundException, IOException;
    
    abstract public List<Integer> getFileInfoPostProcessingLinesOfInterest(FileInfo fileInfo) throws FileNotFoundException, IOException;
}
