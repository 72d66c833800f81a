/*
 * Reads and writes the files stored for a build life in its versioned repository. Each file sits
 * under an artifact-set folder prefix within the latest change set. Read methods open the
 * repository from the build life, inspect the latest change set, and close the repository in a
 * finally block. Write methods first take an exclusive lock on the build life through the shared
 * lock manager and stage content in a file-store transaction. They then rebuild the full entry
 * list from the latest change set with their change applied, commit it as a new change set, close
 * the repository and release the lock. getPathPrefixForArtifactSet normalises set names so that
 * reads and writes build the same paths.
 */
package com.torrotix.ubuild.codestation;

import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.server.locking.CodestationBuildLifeResource;
import com.torrotix.codestation2.server.locking.CodestationClientAcquirer;
import com.torrotix.codestation2.server.locking.CodestationRepositoryLockManagerFactory;
import com.torrotix.integration.origami.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceRequest;
import com.torrotix.commons.locking.SimpleResourceRequest;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.Repository;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.FileStoreTransaction;
import com.torrotix.vfs.store.StagingDirectory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class CodestationFileAccess {
    private static final Logger log = Logger.getLogger(CodestationFileAccess.class);

    
    /**
     * Artifact sets are the first path segment of each entry in the latest change set; a HashSet
     * removes duplicates and the result is sorted. Example: paths lib/a.jar, lib/b.jar and
     * docs/x.txt give [docs, lib]. Entries with no slash, or with a slash at index 0, are not
     * counted. A missing repository or change set gives an empty list.
     */
    public List<String> getPublishedArtifactSets(CodestationCompatibleBuildLife buildLife) {
        List<String> setList = new ArrayList<String>();
        
        Repository repository = buildLife.getCodestationRepository();
        if (repository != null) {
            try {
                Set<String> artifactSetSet = new HashSet<String>();
                
                ChangeSet changeSet = repository.getLatestChangeSet();
                if (changeSet != null) {
                    for (PathEntry entry : changeSet.getEntries()) {
                        int sepIndex = entry.getPath().indexOf("/");
                        if (sepIndex > 0) {
                            String artifactSet = entry.getPath().substring(0, sepIndex);
                            artifactSetSet.add(artifactSet);
                        }
                    }
                }
                
                setList.addAll(artifactSetSet);
                Collections.sort(setList);
            }
            finally {
                // The repository handle is closed on every way out of the try, including
                // exceptions.
                repository.close();
            }
        }
        
        return setList;
    }
    
    /**
     * Returns every entry in the latest change set whose path starts with the normalised prefix,
     * in change-set order. Because the prefix ends in a slash, the set lib does not match
     * library/x.
     */
    public List<PathEntry> getArtifactSetPathEntries(CodestationCompatibleBuildLife buildLife, String artifactSet) {
        List<PathEntry> pathEntryList = new ArrayList<PathEntry>();
        String pathPrefix = getPathPrefixForArtifactSet(artifactSet);
        
        Repository repository = buildLife.getCodestationRepository();
        if (repository == null) {
            return pathEntryList;
        }
        try {
            ChangeSet changeSet = repository.getLatestChangeSet();

            if (changeSet != null) {
                for (PathEntry entry : changeSet.getEntries()) {
                    String path = entry.getPath();
                    
                    if (path.startsWith(pathPrefix)) {
                        pathEntryList.add(entry);
                    }
                }
            }
        }
        finally {
            repository.close();
        }
        
        return pathEntryList;
    }
    
    /**
     * Turns backslashes into slashes, ensures a trailing slash and strips all leading slashes.
     * Example: \lib\ext becomes /lib/ext/ and then lib/ext/. A null name throws
     * NullPointerException at the replace call.
     */
    public String getPathPrefixForArtifactSet(String artifactSet) {
        String pathPrefix = artifactSet;
        pathPrefix = pathPrefix.replace('\\', '/');
        if (!pathPrefix.endsWith("/")) {
            pathPrefix = pathPrefix + "/";
        }
        while (pathPrefix.startsWith("/")) {
            pathPrefix = pathPrefix.substring(1);
        }
        return pathPrefix;
    }
    
    /**
     * Returns the latest change set of the build life's repository, or null when there is no
     * repository or nothing has been committed.
     */
    public ChangeSet getChangeSet(CodestationCompatibleBuildLife buildLife, String artifactSet) {
        ChangeSet changeSet = null;
        
        Repository repository = buildLife.getCodestationRepository();
        if (repository == null) {
            return null;
        }
        
        try {
            changeSet = repository.getLatestChangeSet();
        }
        finally {
            repository.close();
        }
        
        return changeSet;
    }
    
    /**
     * Get a single PathEntry for a file within an Artifact Set.
     * @param buildLife
     * @param artifactSet
     * @param filePath Path of the file, relative to the set.
     * @return PathEntry for the file or null, if not found.
     */
    public PathEntry getPathEntry(CodestationCompatibleBuildLife buildLife, String artifactSet, String filePath) {
        PathEntry entry = null;
        String pathPrefix = getPathPrefixForArtifactSet(artifactSet);
        // filePath is appended unchanged; unlike in addFile, leading slashes and backslashes are
        // not normalised here.
        String entryPath = pathPrefix + filePath;
        final Repository repository = buildLife.getCodestationRepository();
        if (repository == null) {
            return null;
        }

        try {
            final ChangeSet changeSet = repository.getLatestChangeSet();
            if (changeSet != null) {
                entry = changeSet.getEntry(entryPath);
            }
        }
        finally {
            repository.close();
        }
        
        return entry;
    }
    
    /**
     * Resolves the entry's content hash to a file held by the FileStore service from the
     * ServiceRegistry; the repository is not opened.
     */
    public File getFile(PathEntry entry) {
        entry.getContentHash();
        FileStore fileStore = ServiceRegistry.getInstance().getInstance(FileStore.class);
        return fileStore.getFile(entry.getContentHash());
    }
    
    /**
     * Opens the file and delegates to the stream overload, closing the stream in finally whether
     * or not the add succeeds.
     */
    public void addFile(final CodestationClientAcquirer acquirer, final CodestationCompatibleBuildLife buildLife, final String artifactSet,
            final String filePath, final File file) throws Exception {
        FileInputStream input = new FileInputStream(file);
        try {
            addFile(acquirer, buildLife, artifactSet, filePath, input);
        }
        finally {
            input.close();
        }
    }
    
    /**
     * Adds or replaces one file. It takes the exclusive lock, normalises the path, stages the
     * bytes and computes extra digests. It then commits a new change set holding all prior
     * entries, with this path replaced. Throws if the lock is not obtained within the configured
     * wait.
     */
    public void addFile(final CodestationClientAcquirer acquirer, final CodestationCompatibleBuildLife buildLife, final String artifactSet,
            final String filePath, final InputStream input) throws Exception {
        if (!tryAcquireLock(acquirer, buildLife, true)) {
            throw new Exception("Could not acquire a lock on the build life");
        }
        try {
            // Backslashes become slashes and leading and trailing slashes are stripped, so
            // \bin\tool.sh/ in set lib becomes lib/bin/tool.sh.
            String fixedFilePath = filePath;
            fixedFilePath = fixedFilePath.replace("\\", "/");
            while (fixedFilePath.startsWith("/")) {
                fixedFilePath = fixedFilePath.substring(1);
            }
            while (fixedFilePath.endsWith("/")) {
                fixedFilePath = fixedFilePath.substring(0, fixedFilePath.length() - 1);
            }
            
            String pathPrefix = getPathPrefixForArtifactSet(artifactSet);
            String entryPath = pathPrefix + fixedFilePath;
            
            Repository repository = buildLife.getCodestationRepository();
            
            try {
                // The committer is the user of the current unit of work, so this must run inside
                // one.
                String committer = UnitOfWork.getCurrent().getUser().getName();
                String comment = "Adding " + entryPath;
                
                ChangeSet changeSet;
                PathEntry entry = null;
                FileStoreTransaction transaction;
                StagingDirectory stagingDir;
                Hash hash;
                File stagedFile;
                List<PathEntry> entries;
                FileStore fileStore;
                List<Hash> additionalHashes;
                
                changeSet = repository.getLatestChangeSet();
                
                fileStore = ServiceRegistry.getInstance().getInstance(FileStore.class);
                transaction = fileStore.beginTransaction();
                stagingDir = transaction.getStagingDirectory();
                
                // The stream is consumed here, and the returned hash becomes the entry's content
                // hash; this method does not close the stream.
                hash = stagingDir.stageFileContent(entryPath, input);
                
                stagedFile = stagingDir.getStagedFile(entryPath);
                
                // Adds only the digest configured in server settings, if any; the primary hash
                // comes from staging.
                String[] additionalHashAlgorithms = getAdditionalHashAlgorithms();
                
                additionalHashes = Hash.hashesForFile(stagedFile, additionalHashAlgorithms);

                entries = new ArrayList<PathEntry>();
                // With no prior change set, the new change set holds only this file.
                if (changeSet != null) {
                    Collections.addAll(entries, changeSet.getEntries());
                    entry = changeSet.getEntry(entryPath);
                }
                
                // Any existing entry at the same path is removed first, so the commit never lists
                // the path twice.
                if (entry != null) {
                    entries.remove(entry);
                }
                
                // Size and modification time are taken from the staged copy rather than from the
                // source stream.
                entry = PathEntry.createFile(entryPath, hash, stagedFile.length(), stagedFile.lastModified(),
                        null, additionalHashes);
                entries.add(entry);
                // The commit carries the full entry list; deleteFile uses the same full-list form
                // and commits the list without the removed entry.
                repository.commitChangeSet(committer, comment, entries.toArray(new PathEntry[0]), transaction);
            }
            finally {
                repository.close();
            }
        }
        finally {
            // Release runs even when staging or the commit throws, so the lock does not stay held
            // until its auto-release time.
            releaseLock(acquirer, buildLife);
        }
    }
    
    /**
     * Returns true at once if this acquirer already holds the build-life resource; in that case no
     * new lock is requested and nothing is registered with the auto-release pool. Otherwise it
     * waits up to tryLockTimeoutSeconds (system property, default 15) for a shared or exclusive
     * lock and returns false if none is granted. A granted lock is registered for automatic
     * release after tryLockAutoReleaseMinutes (default 5). A non-numeric property value makes
     * parseInt throw NumberFormatException.
     */
    public boolean tryAcquireLock(CodestationClientAcquirer acquirer, CodestationCompatibleBuildLife buildLife, boolean obtainWriteLock) throws InterruptedException {
        final Resource resource = new CodestationBuildLifeResource(buildLife);
        // The request is stamped with the current time and is marked exclusive when
        // obtainWriteLock is true.
        final SimpleResourceRequest request = new SimpleResourceRequest(System.currentTimeMillis(), resource, obtainWriteLock);
        final String mode = obtainWriteLock ? "exclusive" : "shared";
        
        if (log.isDebugEnabled()) {
            log.debug("tryAcquireLock() waiting for " + mode + " lock on "
                    + buildLife.getClass().getSimpleName() + ":" + buildLife.getId() + " by acquirer " + acquirer.getClientId());
        }
        
        final LockManager lockManager = CodestationRepositoryLockManagerFactory.getLockManager();
        if (lockManager.isResourceAcquired(acquirer, resource)) {
            if (log.isDebugEnabled()) {
                log.debug("  renewed " + mode + " lock on "
                        + buildLife.getClass().getSimpleName() + ":" + buildLife.getId() + " by " + acquirer.getClientId());
            }
            return true;
        }
        
        int tryLockAutoReleaseMinutes = Integer.parseInt(
                System.getProperty("CodestationRepositoryFileHelperServer.tryLockAutoReleaseMinutes", "5"));
        int tryLockTimeoutSeconds = Integer.parseInt(
                System.getProperty("CodestationRepositoryFileHelperServer.tryLockTimeoutSeconds", "15"));
        
        final Lock lock = lockManager.tryAcquireLock(acquirer, (ResourceRequest) request, (long) tryLockTimeoutSeconds);
        if (lock != null) {
            if (log.isDebugEnabled()) {
                log.debug("  acquired " + mode + " lock on "
                        + buildLife.getClass().getSimpleName() + ":" + buildLife.getId() + " by " + acquirer.getClientId());
            }
            
            // With the default of 5, the release date is five minutes after the lock was granted.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, tryLockAutoReleaseMinutes);
            Date releaseDate = cal.getTime();
            
            CodestationRepositoryLockManagerFactory.getAutoReleasePool().registerLock(lock, releaseDate);
            
            return true;
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("  failed to acquire " + mode + " lock on "
                        + buildLife.getClass().getSimpleName() + ":" + buildLife.getId() + " by " + acquirer.getClientId());
            }
            
            return false;
        }
    }
    
    /**
     * Releases every lock of this acquirer that covers the build-life resource and removes each
     * one from the auto-release pool. If the acquirer holds none, nothing happens, so a second
     * call does nothing.
     */
    public void releaseLock(CodestationClientAcquirer acquirer, CodestationCompatibleBuildLife buildLife) {
        Resource resource = new CodestationBuildLifeResource(buildLife);
        
        if (log.isDebugEnabled()) {
            log.debug("releaseLock() releasing lock on "
                + buildLife.getClass().getSimpleName() + ":" + buildLife.getId() + " by " + acquirer.getClientId());
        }

        LockManager lockManager = CodestationRepositoryLockManagerFactory.getLockManager();
        
        if (lockManager.isResourceAcquired(acquirer, resource)) {
            List<Lock> locks = lockManager.getAllLocksForLockAcquirer(acquirer);
            for (Lock lock : locks) {
                // A lock spanning several resources is released as a whole once it includes this
                // build life.
                if (lock.getResources().contains(resource)) {
                    if (log.isDebugEnabled()) {
                        String mode = lock.isExclusive(resource) ? "exclusive" : "shared";
                        log.debug("  released " + mode + " lock on "
                            + buildLife.getClass().getSimpleName() + ":" + buildLife.getId() + " by " + acquirer.getClientId());
                    }
   
                    lock.release();
                    CodestationRepositoryLockManagerFactory.getAutoReleasePool().unregisterLock(lock);
                }
            }
        }
    }
    
    
    /**
     * Adds every file under directory into the set in one commit, excluding directories and
     * symlinks. Entries at the same paths are replaced and all others are kept. Files are hashed
     * with SHA-256 plus any configured digest while the directory is listed.
     */
    public void addFilesFromDirectory(CodestationClientAcquirer acquirer, CodestationBuildLife buildLife,
            String artifactSet, File directory) throws Exception {
        if (!tryAcquireLock(acquirer, buildLife, true)) {
            throw new Exception("Could not acquire a lock on the build life");
        }
        try {
            String pathPrefix = getPathPrefixForArtifactSet(artifactSet);
            
            String[] hashAlgorithms = getHashAlgorithms();
            
            Repository repository = buildLife.getCodestationRepository();
            
            try {
                ChangeSet changeSet;
                PathEntry[] entries;
                FileStore fileStore;
                FileStoreTransaction transaction;
                StagingDirectory stagingDir;
                String committer;
                String comment;
                File file;
                List<PathEntry> finalEntries;
                
                committer = UnitOfWork.getCurrent().getUser().getName();
                comment = "Adding multiple artifacts";
    
                changeSet = repository.getLatestChangeSet();
                
                fileStore = ServiceRegistry.getInstance().getInstance(FileStore.class);
                transaction = fileStore.beginTransaction();
                stagingDir = transaction.getStagingDirectory();
                
                finalEntries = new ArrayList<PathEntry>();
                if (changeSet != null) {
                    Collections.addAll(finalEntries, changeSet.getEntries());
                }
                
                // Returned entry paths already carry the set prefix, and their content hashes are
                // computed with the listed algorithms.
                entries = PathEntry.createPathEntriesFromFileSystemWithPrefix(directory, null, null,
                        pathPrefix, FileListerBuilder.Directories.EXCLUDE, FileListerBuilder.Permissions.NONE,
                        FileListerBuilder.Symlinks.EXCLUDE, hashAlgorithms);
         
                for (PathEntry entry : entries) {
                    // Stripping the prefix recovers the path relative to directory, so the file on
                    // disk can be staged under its entry path. Example: prefix lib/ and entry
                    // lib/a/b.jar map to directory/a/b.jar.
                    String directoryPath = entry.getPath().substring(pathPrefix.length());
                    file = new File(directory, directoryPath);
                    stagingDir.stageFile(entry.getPath(), entry.getContentHash(), file);
                    
                    // Replacement is keyed by path in the previous change set, so re-adding a file
                    // overwrites its entry instead of duplicating it.
                    if (changeSet != null) {
                        PathEntry existingEntry = changeSet.getEntry(entry.getPath());
                        if (existingEntry != null) {
                            finalEntries.remove(existingEntry);
                        }
                    }
                    
                    finalEntries.add(entry);
                }
                
                repository.commitChangeSet(committer, comment, finalEntries.toArray(new PathEntry[0]), transaction);
            }
            finally {
                repository.close();
            }
        }
        finally {
            releaseLock(acquirer, buildLife);
        }
    }
    
    
    /**
     * Removes one file by committing the latest entry list without it, with filePath appended to
     * the prefix as given. A missing entry, or no change set at all, throws before any commit, and
     * the lock is still released.
     */
    public void deleteFile(CodestationClientAcquirer acquirer, CodestationCompatibleBuildLife buildLife, String artifactSet,
            String filePath) throws Exception {
        if (!tryAcquireLock(acquirer, buildLife, true)) {
            throw new Exception("Could not acquire a lock on the build life");
        }
        try {
            String pathPrefix = getPathPrefixForArtifactSet(artifactSet);
            String entryPath = pathPrefix + filePath;
            final Repository repository = buildLife.getCodestationRepository();
            
            try {
                final String committer = UnitOfWork.getCurrent().getUser().getName();
                final String comment = "Remove artifact " + filePath;
                
                final ChangeSet changeSet = repository.getLatestChangeSet();
                final PathEntry[] entries = changeSet != null ? changeSet.getEntries() : new PathEntry[0];
                List<PathEntry> finalEntries = new ArrayList<PathEntry>();
                Collections.addAll(finalEntries, entries);
                
                final PathEntry entry = changeSet != null ? changeSet.getEntry(entryPath) : null;
                if (entry == null) {
                    throw new Exception("Entry for " + filePath + " not found to delete in set " + artifactSet);
                }
                finalEntries.remove(entry);
             
                FileStore fileStore = ServiceRegistry.getInstance().getInstance(FileStore.class);
                // A transaction is begun with nothing staged, because the commit only drops an
                // entry.
                FileStoreTransaction transaction = fileStore.beginTransaction();
                
                repository.commitChangeSet(committer, comment, finalEntries.toArray(new PathEntry[0]), transaction);
            }
            finally {
                repository.close();
            }
        }
        finally {
            releaseLock(acquirer, buildLife);
        }
    }
    
    /**
     * SHA-256 always comes first, followed by the configured digest if any; this list drives the
     * hashing when a directory is listed.
     */
    private String[] getHashAlgorithms() throws PersistenceException {
        List<String> hashAlgorithms = new ArrayList<String>();
        
        hashAlgorithms.add("SHA-256");
        
        Collections.addAll(hashAlgorithms, getAdditionalHashAlgorithms());
        
        return hashAlgorithms.toArray(new String[hashAlgorithms.size()]);
    }
    
    /**
     * Restores server settings on each call and returns zero or one algorithm name; a null setting
     * yields an empty array.
     */
    private String[] getAdditionalHashAlgorithms() throws PersistenceException {
        final ServerSettings settings = ServerSettingsFactory.getInstance().restore();
        List<String> hashAlgorithms = new ArrayList<String>();
        
        String codestationHashAlgorithm = settings.getCodestationDigestAlgorithm();
        if (codestationHashAlgorithm != null) {
            hashAlgorithms.add(codestationHashAlgorithm);
        }
        
        return hashAlgorithms.toArray(new String[hashAlgorithms.size()]);
    }
}
