package com.torrotix.codestation2.client.cache;

import com.torrotix.codestation2.client.transfer.DirectoryFileTransfer;
import com.torrotix.codestation2.client.transfer.FileTransfer;
import com.torrotix.codestation2.client.transfer.FileTransferResult;
import com.torrotix.codestation2.client.transfer.NativeFileTransfer;
import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;
import com.torrotix.codestation2.common.ArtifactSetDescriptor;
import com.torrotix.integration.origami.commons.fileutils.FileUtils;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * One artifact set of a project build life in the local cache. The expected order is construct,
 * then openForRead or openForWrite, then operate, then close. Every operation after close throws
 * IllegalStateException.
 */
public class CachedArtifactSet {
    /*
     * Properties
     */
    
    private CodestationCache cache;
    private ArtifactSetDescriptor descriptor;
    private File lockDirectory;
    private File artifactSetDirectory;
    private boolean writeable;
    private boolean closed;

    /*
     * Lifecycle
     */
    
    /**
     * Create an instance for the given descriptor.
     * 
     * @param aCache
     * @param aDescriptor
     * @throws InterruptedException
     * @throws IOException
     */
    protected CachedArtifactSet(CodestationCache aCache, ArtifactSetDescriptor aDescriptor) 
    throws InterruptedException, 
    IOException {
        setCache(aCache);
        setDescriptor(aDescriptor);
    }

    /**
     * Resolve the lock and artifact set directories and create the lock directory.
     */
    protected void init() {
        // The descriptor must be set before init; its project, build life id and specifier name
        // pick both directories.
        String projectName = getDescriptor().getProject();
        Long buildLifeId = getDescriptor().getBuildLifeId();
        String setName = getDescriptor().getSpecifier().getName();

        // The lock directory belongs to the build life, so all sets of one build life share one
        // lock.
        setLockDirectory(getCache().newBuildLifeDir(projectName, buildLifeId));
        setArtifactSetDirectory(getCache().newArtifactSetDir(projectName, buildLifeId, setName));

        // Only the lock directory is created here; the artifact set directory is created by a
        // transfer in update.
        createDirectory(getLockDirectory());
    }

    /**
     * Always call this method at the start of a session.
     * 
     * @throws InterruptedException
     * @throws IOException
     */
    public void openForWrite()
    throws InterruptedException, 
    IOException {
        init();
        
        setWriteable(true);
        // The write lock is held from here until close.
        CodestationCache.sync.beginWriteAction(getLockDirectory());
    }

    /**
     * Always call this method at the start of a session.
     * 
     * @throws InterruptedException
     * @throws IOException
     */
    public void openForRead()
    throws InterruptedException, 
    IOException {
        init();
        
        setWriteable(false);
        CodestationCache.sync.beginReadAction(getLockDirectory());
    }

    /**
     * Create a directory.
     * @param directory
     */
    protected void createDirectory(File directory) {
        FileUtils.assertDirectory(directory);
    }

    /**
     * Close any session that may be open for this buildlife.
     */
    public synchronized void close() {
        // Safe to call more than once. closed is set in finally, so a failing end action still
        // marks the instance closed and the lock is never released twice.
        if (!isClosed()) {
            try {
                if (isWriteable()) {
                    CodestationCache.sync.endWriteAction(getLockDirectory());
                }
                else {
                    CodestationCache.sync.endReadAction(getLockDirectory());
                }
            }
            finally {
                setClosed(true);
            }
        }
    }

    /**
     * Exchange a read lock for a write lock.
     * 
     * @throws InterruptedException
     * @throws IOException
     */
    public synchronized void reopenForWrite()
    throws InterruptedException, 
    IOException {
        assertNotClosed();
        
        // Nothing happens if a write lock is already held.
        if (!isWriteable()) {
            // The read lock is released before the write lock is taken, so another writer can act
            // in between. Cache state seen under the read lock may be stale afterwards.
            CodestationCache.sync.endReadAction(getLockDirectory());
            // No lock is held until the write lock is taken; a failure leaves the instance closed.
            setClosed(true);
            CodestationCache.sync.beginWriteAction(getLockDirectory());
            setWriteable(true);
            setClosed(false);
        }
    }

    /**
     * Determine if the version of the project/workflow for this cache is already in the cache.
     * 
     * @return boolean - True if present; false if not present.
     */
    public synchronized boolean isCached() {
        assertNotClosed();
        
        // A directory that is empty, or holds only the digest file and empty subdirectories,
        // counts as not cached.
        return 
            getArtifactSetDirectory().isDirectory() && containsArtifactFiles(getArtifactSetDirectory());
    }

    /**
     * Determines if the cached artifacts are missing or older than the given date.
     * @param date
     * @return true if not cached, if the date is null or if the cache was last modified before the date
     * @throws IOException
     */
    public synchronized boolean isOutOfDate(Date date)
    throws IOException {
        assertNotClosed();
        
        boolean cached = isCached();
        
        // Defaults to stale, so a missing cache or a null date always means out of date.
        boolean cacheStale = true;
        
        Date cacheLastModified = null;
        
        if (cached) {
            cacheLastModified = getLastModified();
            cacheStale = (date == null) || cacheLastModified.before(date);
        }

        return (!cached || cacheStale);
    }

    /**
     * Get the last modified time of an object in the cache.
     * @return the last modified Date
     * @throws IOException
     */
    public synchronized Date getLastModified()
    throws IOException {
        assertNotClosed();
        
        if (!getArtifactSetDirectory().exists()) {
            throw new IOException("Cached object does not exist: " + getArtifactSetDirectory());
        }

        // The modification time comes from the access time kept for the lock directory, not from
        // the artifact files. A value of 0 is treated as unreadable.
        long lastModified = CodestationCache.sync.getLastAccessTime(getLockDirectory());

        if (lastModified == 0L) {
            throw new IOException("Error reading last-modified time for " + getArtifactSetDirectory());
        }

        return new Date(lastModified);
    }
    
    /**
     * Returns a FileTransfer instance that performs the transfer by calling the given native 
     * copy command templates.
     * @return new FileTransfer instance that can be executed to transfer files from this
     * CachedArtifactSet to a destination.
     */
    public synchronized FileTransfer newNativeTransfer(String nativeCopyCommandTemplate, String nativeCopyCommandPreserveTimestampsTemplate) {
        assertNotClosed();
        
        return new NativeFileTransfer(getArtifactSetDirectory(), nativeCopyCommandTemplate, nativeCopyCommandPreserveTimestampsTemplate);
    }

    /**
     * Returns a FileTransfer instance that performs the actual work.
     */
    public synchronized FileTransfer newTransfer(ArtifactFilterSpecifier filter) {
        assertNotClosed();
        
        return new DirectoryFileTransfer(getArtifactSetDirectory(), filter);
    }
    
    /**
     * Replaces the contents of the CachedArtifactSet. The file transfer is executed 
     * internally.
     * @param transfer configured file transfer to use to obtain new contents
     * @param logger Logger instance
     */
    public synchronized FileTransferResult update(
            FileTransfer transfer,
            Logger logger, 
            boolean verbose,
            boolean preserveTimeStamps) 
    throws IOException {
        assertNotClosed();
        assertWritable();
        
        if (transfer == null) {
            throw new NullPointerException("transfer");
        }

        boolean successful = false;
        
        FileTransferResult result;
        
        try {
            // Delete the old contents
            File artifactSetDir = getArtifactSetDirectory();
            // The old contents are removed first, so the update replaces the set rather than
            // merging into it.
            IO.delete(artifactSetDir);
            
            // transfer from source to cache
            result = transfer.transferTo(                        
                artifactSetDir, 
                logger, 
                verbose, 
                preserveTimeStamps, 
                false, 
                false, 
                false, 
                false);

            successful = true;
        }
        finally {
            // A failed transfer removes partial contents so isCached cannot report a half-filled
            // set. Errors from this cleanup are dropped so the transfer's exception propagates.
            if (!successful) {
                try {
                    FileUtils.deleteFile(getArtifactSetDirectory());
                }
                catch (Throwable suppress) {
                    // filter out secondary exception so the original one propagates
                }
            }
        }
        
        return result;
    }

    /**
     * Delete the cached artifacts.
     * @throws IOException
     */
    public synchronized void delete()
    throws IOException {
        assertNotClosed();
        assertWritable();
        
        // deleteFile reports failure by returning false, which is turned into an IOException.
        if (!FileUtils.deleteFile(getArtifactSetDirectory())) {
            throw new IOException("Could not delete directory " + getArtifactSetDirectory());
        }
    }

    /**
     * Verify that a write lock was obtained.
     */
    protected void assertWritable() {
        if (!isWriteable()) {
            throw new IllegalStateException("not a write lock");
        }
    }

    /**
     * Verify that the instance is in the active (not closed) state.
     */
    protected void assertNotClosed() {
        if (isClosed()) {
            throw new IllegalStateException("not locked");
        }
    }

    /**
     * Test whether a directory contains artifact files.
     * 
     * @param directory
     * @return
     */
    protected boolean containsArtifactFiles(File directory) {
        Queue<File> queue = new LinkedList<File>();
        queue.add(directory);
        
        return containsArtifactFiles(queue);
    }

    /**
     * Breadth-first search of the queued directories for an artifact file.
     * 
     * @param queue
     * @return
     */
    protected boolean containsArtifactFiles(Queue<File> queue) {
        boolean found = false;
        
        // Breadth-first; stops at the first artifact file found, so large trees are not fully
        // walked when content exists.
        File directory = queue.poll();
        
        while (!found && directory != null) {
            found |= scanForFilesAndQueueSubDirectories(directory, queue);
            
            directory = queue.poll();
        }
        
        return found;
    }

    /**
     * Look for an artifact file in the directory, queueing its subdirectories for later scanning.
     * 
     * @param directory
     * @return
     */
    protected boolean scanForFilesAndQueueSubDirectories(File directory, Queue<File> queue) {
        boolean found = false;
        
        // Subdirectories listed after the first artifact file are never queued, which is harmless
        // because the search is over.
        for (File f : listFiles(directory)) {
            if (isArtifactFile(f)) {
                found = true;
                break;
            }
            
            if (f.isDirectory()) {
                queue.add(f);
            }
        }

        return found;
    }

    /**
     * A regular file other than the digest file.
     * 
     * @param file
     * @return
     */
    protected boolean isArtifactFile(File file) {
        // The digest file name is compared case-insensitively.
        return file.isFile() && !file.getName().equalsIgnoreCase(".ahs.dig");
    }

    /**
     * List the directory's entries; empty if it cannot be read.
     * 
     * @param directory
     * @return
     */
    protected List<File> listFiles(File directory) {
        // listFiles returns null for a non-directory or on an I/O error; that case is treated as
        // an empty directory.
        final File[] files = directory.listFiles();
        
        List<File> list;
        
        if (files != null) {
            list = Arrays.asList(files);
        }
        else {
            list = Collections.emptyList();
        }
        
        return list;
    }

    /**
     * @param aDirectory the artifactSetDirectory to set
     */
    protected void setArtifactSetDirectory(File aDirectory) {
        artifactSetDirectory = aDirectory;
    }

    /**
     * @param aDirectory the lockDirectory to set
     */
    protected void setLockDirectory(File aDirectory) {
        lockDirectory = aDirectory;
    }

    /**
     * @return the lockDirectory
     */
    protected File getLockDirectory() {
        return lockDirectory;
    }

    /**
     * @param aDescriptor the descriptor to set
     */
    public void setDescriptor(ArtifactSetDescriptor aDescriptor) {
        descriptor = aDescriptor;
    }

    /**
     * @param aCache the cache to set
     */
    protected void setCache(CodestationCache aCache) {
        cache = aCache;
    }

    /**
     * @return the cache
     */
    public CodestationCache getCache() {
        return cache;
    }

    /**
     * @return the writeable
     */
    public synchronized boolean isWriteable() {
        return writeable;
    }

    /**
     * @param aBoolean the writeable to set
     */
    protected synchronized void setWriteable(boolean aBoolean) {
        writeable = aBoolean;
    }

    /**
     * @return the closed
     */
    public synchronized boolean isClosed() {
        return closed;
    }

    /**
     * @param aBoolean the closed to set
     */
    protected synchronized void setClosed(boolean aBoolean) {
        closed = aBoolean;
    }

    /**
     * @return the descriptor
     */
    public ArtifactSetDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * @return the artifactSetDirectory
     */
    public File getArtifactSetDirectory() {
        return artifactSetDirectory;
    }
}
