/*
 * Uploads files under a base directory into a repository through the Client as one new change set,
 * retrying on transient network errors. Each attempt builds path entries from the include and
 * exclude patterns, copies every regular file into a fresh staging directory, and then commits
 * that directory. The commit uses either a brand-new change set or one layered on the repository's
 * latest change set. A failure inside staging deletes the staging directory and rethrows. The
 * outer handler retries errors whose message chain names a known network problem and wraps every
 * other error in ArtifactUploadException.
 */
package com.torrotix.ubuild.codestation.client;

import com.torrotix.integration.origami.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.integration.origami.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.vfs.client.Client;
import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.ClientRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NoHttpResponseException;
import org.apache.log4j.Logger;

class ArtifactUploader {
    /*-----------------------------------------------------------------------------------*
     * CONSTANTS
     *-----------------------------------------------------------------------------------*/
    private static final Logger log = Logger.getLogger(ArtifactUploader.class);
    /**
     * Counts attempts, not retries: with 5, a transient failure can be followed by at most 4 more
     * attempts.
     */
    private static final int RETRY_COUNT = 5;


    /*-----------------------------------------------------------------------------------*
     * INSTANCE VARIABLES
     *-----------------------------------------------------------------------------------*/

    private final Client client;
    /**
     * When false, the existence and emptiness checks are skipped, so the upload goes ahead with
     * whatever entries were found, even none.
     */
    private boolean failIfNotFound = false;

    /*-----------------------------------------------------------------------------------*
     * GETTERS AND SETTERS
     *-----------------------------------------------------------------------------------*/
    /**
     * If true, the upload throws an exception when the artifacts to be
     * uploaded do not exist.
     *
     * @param failIfNotFound true to fail when there are no artifacts to upload
     */

    public void setFailIfNotFound(boolean failIfNotFound) {
        this.failIfNotFound = failIfNotFound;
    }

    /*-----------------------------------------------------------------------------------*
     * CONSTRUCTORS
     *-----------------------------------------------------------------------------------*/
    ArtifactUploader(Client client) {
        this.client = client;
    }

    void uploadArtifacts(String repoId, String artifactSet, File baseDirectory,
            String[] includes, String[] excludes,
            FileListerBuilder.Directories directories, FileListerBuilder.Permissions permissions,
            FileListerBuilder.Symlinks symlinks,
            String hashAlgorithm, List<String> additionalDigestAlgorithms)
            throws ArtifactUploadException {
        // Delegates with a request timeout of -1, which is passed unchanged to the staging, commit
        // and delete calls.
        uploadArtifacts(repoId, artifactSet, baseDirectory, includes, excludes, directories, permissions, symlinks,
                hashAlgorithm, additionalDigestAlgorithms, -1);
    }
    /**
     * Called to upload the artifacts to codestation
     */
    void uploadArtifacts(String repoId, String artifactSet, File baseDirectory,
                         String[] includes, String[] excludes,
                         FileListerBuilder.Directories directories, FileListerBuilder.Permissions permissions,
                         FileListerBuilder.Symlinks symlinks,
                         String hashAlgorithm, List<String> additionalDigestAlgorithms,
                         int requestTimeout)
    throws ArtifactUploadException {

        // numberOfTries counts attempts already started. retriesLeft is worked out again on each
        // attempt and is used only in warning messages. successful ends the loop after a commit.
        int numberOfTries = 0;
        int retriesLeft = 0;
        boolean successful = false;
        
        // Attempt to upload until successful or RETRY_COUNT (so retry RETRY_COUNT-1 times)
        // is exceeded
        while (numberOfTries < RETRY_COUNT && !successful) {
            // An empty includes array logs a message and leaves the loop without contacting the
            // client.
            if (includes.length > 0) {
                try {
                    ++numberOfTries;
                    retriesLeft = RETRY_COUNT - numberOfTries;
                    
                    // Normalising on every attempt does no harm, since an already formatted prefix
                    // ends in a slash and comes back unchanged.
                    if (isUploadToSpecificPath(artifactSet)) {
                        artifactSet = formatArtifactPath(artifactSet);
                    }
                    
                    // The primary algorithm comes first, followed by any additional ones, and all
                    // of them go into building the entries.
                    List<String> hashAlgorithms = new ArrayList<String>();
                    hashAlgorithms.add(hashAlgorithm);
                    if (additionalDigestAlgorithms != null) {
                        hashAlgorithms.addAll(additionalDigestAlgorithms);
                    }

                    ClientRepository repo = this.client.getRepository(repoId);
                    // A null id means the repository has no change sets yet, so latestChangeSet
                    // stays null and a first change set is built later.
                    String latestChangeSetId = repo.getLatestChangeSet();
                    ClientChangeSet latestChangeSet = null;
                    if (latestChangeSetId != null) {
                        latestChangeSet = this.client.getLatestChangeSet(repoId);
                    }

                    log.info("Uploading artifacts from " + baseDirectory.getAbsolutePath());
                    if (includes != null) {
                        log.info("Including [" + StringUtil.join(includes, ", ") + "]");
                    }
                    if (excludes != null) {
                        log.info("Excluding [" + StringUtil.join(excludes, ", ") + "]");
                    }

                    // The repository paths of these entries carry the artifactSet prefix, which
                    // the staging loop below has to remove again.
                    ClientPathEntry[] entries =
                        ClientPathEntry.createPathEntriesFromFileSystemWithPrefix(baseDirectory, includes, excludes, artifactSet, directories, permissions, symlinks, hashAlgorithms.toArray(new String[0]));

                    if (this.failIfNotFound) {
                        if (!baseDirectory.exists() || !baseDirectory.isDirectory()) {
                            throw new Exception("The directory containing the artifacts does not exist.");
                        }
                        if (entries.length == 0) {
                            throw new Exception("There were no artifacts to upload.");
                        }
                        // A single entry whose name plus a slash equals the prefix is only the
                        // prefix directory itself, so no files matched; for example, prefix "lib/"
                        // and one entry named "lib".
                        if (entries.length == 1) {
                            String entry = entries[0].getName() + "/";
                            if (entry.equals(artifactSet)) {
                                throw new Exception("There were no artifacts to upload.");
                            }
                        }
                        
                    }
    
                    
                    // Create the staging directory for the ChangeSet
                    String stageId = this.client.createStagingDirectory();
            
                    // Add all the entries to the staging directory
                    try {
                        // Only regular files have content to stage. Every entry, including
                        // directories, still goes into the change set below.
                        for (ClientPathEntry entry : entries) {
                            if (FileType.REGULAR.equals(entry.getType())) {
                                String filePath = entry.getPath();
                                if (isUploadToSpecificPath(artifactSet)) {
                                    // Strips the prefix to find the file on disk, while
                                    // entry.getPath() keeps the prefixed repository path; with
                                    // prefix "lib/", the path "lib/a.jar" reads
                                    // baseDirectory/a.jar.
                                    filePath = filePath.substring(artifactSet.length());
                                }
                                File entryFile = new File(baseDirectory, filePath);
                                log.info("Adding " + filePath + " for upload...");
                                this.client.addFileToStagingDirectory(stageId, entry.getPath(), entryFile, requestTimeout);
                            }
                        }
                    
                        // Create the change set
                        ClientChangeSet changeSet;
                        // A repository with no history gets a new change set. Otherwise the
                        // entries are added on top of the latest one, so later uploads build on
                        // earlier ones.
                        if (latestChangeSet == null) {
                            changeSet = ClientChangeSet.newChangeSet(repoId, "codestation", "", entries);
                            log.debug("Creating first change set for repository...");
                        }
                        else {
                            changeSet = latestChangeSet.addEntries("codestation", "", false, entries);
                            log.debug("Adding a new change set for repository...");
                        }
                    
                        // Commit version
                        log.debug("Committing change set...");
                        // successful is set only after the commit returns, so any exception before
                        // this point leaves the loop running for another attempt.
                        String changeSetId = this.client.commitStagingDirectory(stageId, changeSet, requestTimeout);
                        log.debug("Created change set: "+changeSetId);
                        successful = true;
                    }
                    catch (Exception e) {
                        // Removes this attempt's staging directory before the error moves on; the
                        // next attempt creates its own.
                        try {
                            this.client.deleteStagingDirectory(stageId, requestTimeout);
                        }
                        catch (Exception deleteException) {
                            // The transaction has been committed. There is nothing
                            // else we need to do.
                            if (StringUtils.contains(deleteException.getMessage(), "Transaction has been committed")) {
                                // A delete that reports an already committed transaction means the
                                // upload took effect. The method then returns without rethrowing
                                // the original error.
                                return;
                            }
                            else {
                                log.warn("Error deleting staging directory " + stageId + ": " + deleteException.toString());
                            }
                        }
                        // Rethrown so that the outer handler decides whether to retry.
                        throw e;
                    }
                }
                catch (Exception e) {
                    String detailedInformation =
                        "repoId='" + repoId + "', " +
                        "baseDir='" + baseDirectory.getAbsolutePath() + "', " +
                        "artifactSet='" + artifactSet + "'";
                
                    // Checked first, so the last attempt always ends in ArtifactUploadException,
                    // whatever kind of error caused it.
                    if (numberOfTries >= RETRY_COUNT) {
                        throw new ArtifactUploadException("Giving up artifact sets upload after "+RETRY_COUNT+" attempts: "+detailedInformation, e);
                    }
                    else if (e instanceof NoHttpResponseException) {
                        String message = "No http response to upload request: " + detailedInformation
                                + ", retrying up to " + retriesLeft + " more times";
                        log.warn(message, e);
                    }
                    else if (exceptionContainsString(e, "Connection Reset")) {
                        String message = "Connection Reset during upload: " + detailedInformation
                                + ", retrying up to " + retriesLeft + " more times";
                        log.warn(message, e);
                    }
                    else if (exceptionContainsString(e, "Broken Pipe")) {
                        String message = "Broken pipe during upload: " + detailedInformation
                                + ", retrying up to " + retriesLeft + " more times";
                        log.warn(message, e);
                    }
                    else if (exceptionContainsString(e, "write error")) {
                        String message = "Write error during upload: " + detailedInformation
                                + ", retrying up to " + retriesLeft + " more times";
                        log.warn(message, e);
                    }
                    else if (exceptionContainsString(e, "read timed out")) {
                        String message = "Read timed out during upload: " + detailedInformation
                                + ", retrying up to " + retriesLeft + " more times";
                        log.warn(message, e);
                    }
                    else {
                        // Any unrecognised error stops the upload at once, even on the first
                        // attempt.
                        throw new ArtifactUploadException("Unable to upload artifacts: "+detailedInformation+": "+e.getMessage(), e);
                    }
                }
            }
            else {
                log.info("Includes list is empty. Nothing to upload.");
                break;
            }
        }
    }
    
    
    private boolean isUploadToSpecificPath(String artifactSet) {
        // An empty value or "." means no prefix: the prefix is neither formatted nor stripped from
        // file paths.
        return !StringUtil.isEmpty(artifactSet) && !".".equals(artifactSet);
    }
    
    
    private String formatArtifactPath(String artifactSet) {
        // Example: "out\\libs" becomes "out/libs/", so the prefix always ends in exactly one
        // trailing slash that can be stripped by length.
        artifactSet = artifactSet.replace('\\', '/');
        if (!artifactSet.endsWith("/")) {
            artifactSet += "/";
        }
        return artifactSet;
    }
    
    
    private boolean exceptionContainsString(Throwable t, String searchStr) {
        // Walks from the exception through each cause until the chain ends.
        while (t != null) {
            String message = t.getMessage();
            // containsIgnoreCase returns false for a null message, so exceptions without a message
            // are passed over and the search moves on to their cause.
            if (StringUtils.containsIgnoreCase(message, searchStr)) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }
}
