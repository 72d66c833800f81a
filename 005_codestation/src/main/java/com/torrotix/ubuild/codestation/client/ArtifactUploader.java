/*
 * Uploads the files under a base directory into a repository as one new change set.
 * uploadArtifacts normalizes the target prefix, gathers the digest algorithms and reads the
 * repository's latest change set. It then lists path entries from the file system under that
 * prefix and, if asked, checks that something was found. Each regular file is copied into a
 * staging directory, which is committed with a change set that either starts the repository's
 * history or extends the latest one. If anything fails after staging begins, the stage is deleted,
 * and every failure reaches the caller wrapped in ArtifactUploadException.
 */
package com.torrotix.ubuild.codestation.client;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.vfs.client.Client;
import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.ClientRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

class ArtifactUploader extends VfsClientFactory {
    private static final Logger log = Logger.getLogger(ArtifactUploader.class);

    private final Client client;
    
    /**
     * When true, a missing base directory or a listing with nothing but the prefix folder aborts
     * the upload; when false, the upload goes ahead with whatever was listed, even nothing.
     */
    private boolean failIfNotFound = false;
    
    ArtifactUploader(Client client) {
        this.client = client;
    }
    
    public void setFailIfNotFound(boolean failIfNotFound) {
        this.failIfNotFound = failIfNotFound;
    }
   
    void uploadArtifacts(String repoId, String artifactSet, 
            File baseDirectory, String[] includes, String[] excludes, 
            FileListerBuilder.Directories directories,
            FileListerBuilder.Permissions permissions,
            FileListerBuilder.Symlinks symlinks,
            String hashAlgorithm, List<String> additionalDigestAlgorithms)
        throws ArtifactUploadException {
        
        // An empty includes array only logs and returns, without contacting the repository.
        if (includes.length > 0) {
            try {
                // An empty set name or "." uploads to the repository root, so the prefix is left
                // as is; otherwise it is normalized, e.g. "dist\lib" becomes "dist/lib/".
                if (isUploadToSpecificPath(artifactSet)) {
                    artifactSet = formatArtifactPath(artifactSet);
                }

                // The primary algorithm comes first and any extra algorithms follow in their given
                // order; a null extras list adds nothing.
                List<String> hashAlgorithms = new ArrayList<String>();
                hashAlgorithms.add(hashAlgorithm);
                if (additionalDigestAlgorithms != null) {
                    hashAlgorithms.addAll(additionalDigestAlgorithms);
                }

                ClientRepository repo = client.getRepository(repoId);
                String latestChangeSetId = repo.getLatestChangeSet();
                ClientChangeSet latestChangeSet = null;
                // A repository with no change set yet leaves latestChangeSet null, which later
                // selects newChangeSet instead of addEntries.
                if (latestChangeSetId != null) {
                    latestChangeSet = client.getLatestChangeSet(repoId);
                }
                
                log.info("Uploading artifacts from " + baseDirectory.getAbsolutePath());
                if (includes != null) {
                    log.info("Including [" + StringUtil.join(includes, ", ") + "]"); 
                }
                if (excludes != null) {
                    log.info("Excluding [" + StringUtil.join(excludes, ", ") + "]");
                }
                // Entry paths carry the artifactSet prefix, so the files land under the set's
                // folder in the repository.
                ClientPathEntry[] entries = ClientPathEntry.createPathEntriesFromFileSystemWithPrefix(baseDirectory, 
                        includes, excludes, artifactSet, 
                        directories, permissions, symlinks, hashAlgorithms.toArray(new String[0]));
                

                if (failIfNotFound) {
                    if (!baseDirectory.exists() || !baseDirectory.isDirectory()) {
                        throw new Exception("The directory containing the artifacts does not exist.");
                    }
                    if (entries.length == 0) {
                        throw new Exception("There were no artifacts to upload.");
                    }
                    // A single entry whose name plus "/" equals the prefix is only the prefix
                    // folder itself, e.g. entry "dist" with set "dist/", so no real file was
                    // found.
                    if (entries.length == 1) {
                        String entry = entries[0].getName() + "/";
                        if (entry.equals(artifactSet)) {
                            throw new Exception("There were no artifacts to upload.");
                        }
                    }
                }
                
                // The stage is created only after the checks, so a failed check leaves nothing to
                // clean up.
                String stageId = client.createStagingDirectory();
                try {
                    for (ClientPathEntry entry : entries) {
                        // Only regular files are sent to the stage, but the change set below still
                        // receives every entry, including directories and links.
                        if (FileType.REGULAR.equals(entry.getType())) {
                            String filePath = entry.getPath();
                            // The entry path includes the prefix. Cutting off its length gives the
                            // path relative to baseDirectory, e.g. "dist/a/b.jar" with prefix
                            // "dist/" gives "a/b.jar". The full entry path is still used as the
                            // target in the stage.
                            if (isUploadToSpecificPath(artifactSet)) {
                                filePath = filePath.substring(artifactSet.length());
                            }
                            File entryFile = new File(baseDirectory, filePath);
                            
                            log.info("Adding " + filePath + " for upload...");
                            client.addFileToStagingDirectory(stageId, entry.getPath(), entryFile);
                        }
                    }

                    ClientChangeSet changeSet;
                    if (latestChangeSet == null) {
                        changeSet = ClientChangeSet.newChangeSet(repoId, "codestation", "", entries);
                        log.debug("Creating first change set for repository...");
                    }
                    else {
                        changeSet = latestChangeSet.addEntries("codestation", "", false, entries);
                        log.debug("Adding a new change set for repository...");
                    }
                    
                    log.debug("Committing change set...");
                    String changeSetId = client.commitStagingDirectory(stageId, changeSet);

                    log.debug("Created change set: " + changeSetId);
                }
                catch (Exception e) {
                    client.deleteStagingDirectory(stageId);
                    throw e;
                }
            }
            catch (Exception e) {
                // The message names the repository, the base directory and the cause's message,
                // and the cause is kept for its stack trace.
                throw new ArtifactUploadException("Unable to upload artifacts to " + repoId + " from " + baseDirectory + ": " + e.getMessage(), e);
            }
        }
        else {
            log.info("Includes list is empty. Nothing to upload.");
        }
    }


    /**
     * Returns false for an empty name (as StringUtil judges it) or ".", both of which mean the
     * repository root.
     */
    private boolean isUploadToSpecificPath(String artifactSet) {
        return !StringUtil.isEmpty(artifactSet) && !".".equals(artifactSet);
    }
    
    /**
     * Turns backslashes into slashes and ensures a trailing slash, e.g. "lib\x" gives "lib/x/", so
     * it can be used as a path prefix and stripped by length.
     */
    private String formatArtifactPath(String artifactSet) {
        artifactSet = artifactSet.replace('\\', '/');
        if (!artifactSet.endsWith("/")) {
            artifactSet = artifactSet + "/";
        }
        return artifactSet;
    }
}
