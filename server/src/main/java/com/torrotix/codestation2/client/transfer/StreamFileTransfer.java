/*
 * Unpacks a stream of length-prefixed file records into one or more target directories. For a
 * single target it creates each file and copies its bytes in, checking that every path stays under
 * the target. It can also apply directory timestamps from a special record and then expand
 * permission, owner and symlink metadata. For several targets it unpacks once into a random
 * temporary directory, copies that into each target and deletes the temporary copy. Each instance
 * reads its stream once: close() marks it completed, and any later transfer call throws
 * IllegalStateException.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.client.util.WrappingLogger;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;
import com.torrotix.integration.origami.commons.fileutils.FileUtils;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

/**
 * Java stream deserializer.
 */
public class StreamFileTransfer 
    implements FileTransfer {    
    /**
     * Source of the serialized records; it is closed when a transfer ends or is aborted.
     */
    private final InputStream in;

    /**
     * Passed on to FileMetaDataHandler when metadata is expanded.
     */
    private final ArtifactFilterSpecifier filter;

    /**
     * Set by close(); assertNotCompleted uses it to reject a second transfer on the same instance.
     */
    boolean completed;

    public StreamFileTransfer(InputStream in, ArtifactFilterSpecifier filter) {
        this.in = in;
        this.filter = filter;
    }

    public FileTransferResult transferTo(List<File> targets, Logger logger,
                                         boolean verbose, boolean preserveTimeStamps,
                                         boolean includeDirsAndSymlinks, boolean includePermissions,
                                         boolean includeOwner, boolean includeGroup)
    throws IOException {
        logger = new WrappingLogger(logger);

        // A single target needs no temporary copy, so it is unpacked directly.
        if (targets.size() == 1) {
            File target = targets.get(0);
            
            return transferTo(target, logger, verbose, preserveTimeStamps, includeDirsAndSymlinks, includePermissions, includeOwner, includeGroup);
        }

        // Checked before the temporary directory is made, so a reused instance fails before
        // touching the disk.
        assertNotCompleted();

        List<File> newFiles = new ArrayList<File>();

        Map<File, List<File>> target2files = new HashMap<File, List<File>>();

        long start = System.currentTimeMillis();

        boolean successful = false;
        try {
            try {
                // Transfer to a temporary directory.
                File transferTempDir = getTempDirectory();
                // The metadata flags are passed as false so the special-file info stays unexpanded
                // in the temp copy. It is expanded later against each real target.
                try {
                    // Transfer into the temporary directory.
                    logger.debug("Beginning transfer to temp directory " + transferTempDir);
                    // File metadata is not expanded in the temp directory; it is expanded per target.
                    transferTo(transferTempDir, logger, verbose, preserveTimeStamps, false, false, false, false);
                    logger.debug("Transfer to temp directory complete");

                    // Copy into targets.
                    for (File target : targets) {
                        // Canonicalizing here gives each target a stable key in target2files.
                        target = target.getCanonicalFile();

                        List<File> transferredFiles = new ArrayList<File>();
                        // Every copier shares newFiles so a failure in any target can undo all
                        // files created so far, while transferredFiles is per target.
                        FileCopier fileCopier = new JavaFileCopier(newFiles,
                                                                   transferredFiles, 
                                                                   null);
                        
                        logger.debug("Beginning copy to target " + target);
                        fileCopier.copy(transferTempDir, target, logger, verbose, preserveTimeStamps);
                        expandMetadata(target, transferredFiles, filter, logger, includeDirsAndSymlinks, includePermissions, includeOwner, includeGroup);
                        logger.debug("Copy complete");

                        target2files.put(target, transferredFiles);
                    }
                }
                finally {
                    try {
                        // The temporary copy is always removed, and a failure to delete it does
                        // not hide the transfer's own outcome.
                        IO.delete(transferTempDir);
                    }
                    catch (Exception ignored) {
                    }
                }
            }
            finally {
                // Closing in an inner finally means the input is closed and the instance marked
                // completed even when the copy fails.
                close();
            }
            successful = true;
        }
        finally {
            if (!successful) {
                // On any exception, files created in every target so far are removed.
                IO.cleanup(newFiles);
            }
        }
        
        long duration = System.currentTimeMillis() - start;

        return new FileTransferResult(target2files, duration, logger);
    }

    public FileTransferResult transferTo(File target, Logger logger, boolean verbose,
                                         boolean preserveTimeStamps, boolean includeDirsAndSymlinks, 
                                         boolean includePermissions, boolean includeOwner, boolean includeGroup) 
    throws IOException {
        assertNotCompleted();

        logger = new WrappingLogger(logger);
        
        if (!preserveTimeStamps) {
            logger.debug("Timestamp preservation disabled");
        }
        
        List<File> newFiles = new ArrayList<File>();

        List<File> transferredFiles = new ArrayList<File>();

        long start = System.currentTimeMillis();

        long fileTime = 0;
        
        boolean successful = false;
        logger.debug("Transfering to " + target);
        try {
            try {
                // Record layout read below: a long record count, then per record a UTF name, a
                // long size, a long timestamp and exactly size bytes of content.
                DataInputStream din = IO.data(in);

                target = target.getCanonicalFile();
                
                // Make sure the target exists.
                IO.mkdirs(target, newFiles);

                // The count includes the timestamp-info record when one is sent.
                long numFiles = din.readLong();

                ByteArrayOutputStream dirTimestampInfoStream = new ByteArrayOutputStream();

                // When timestamps are preserved, the logged count subtracts one, treating one
                // record as the timestamp-info record.
                logger.debug((numFiles - (preserveTimeStamps ? 1 : 0)) + " files to transfer");

                for (long i = 0; i < numFiles; i++) {
                    // Separators in the name are adapted to the local platform before the name is
                    // resolved under the target.
                    String filename = FileUtils.fixFileSeparator(din.readUTF());

                    long fileSize = din.readLong();
                    long timeStamp = din.readLong();

                    // This reserved record name carries directory timestamps as text; it is
                    // buffered in memory rather than written to disk.
                    if (filename.equals("..file-timestamp-info..")) {
                        // A non-zero return means the stream ended before the declared size, so
                        // the transfer fails.
                        long missingBytes = IO.copy(din, dirTimestampInfoStream, fileSize);
                        if (missingBytes != 0L) {
                            throw new IOException("File truncated (missing " + missingBytes + 
                                                  " bytes)");
                        }
                        continue;
                    }
                    
                    File file = new File(target, filename);
                    // Rejects names such as "../x" that resolve outside the target after
                    // canonicalization; nothing is written for that record.
                    if (!isWithin(target, file)) {
                        throw new IOException("File " + filename + " is outside of target directory " + target);
                    }

                    // Create directory.
                    IO.mkdirs(file.getParentFile().getCanonicalFile(), newFiles);
                    
                    // Create file.
                    if (file.createNewFile()) {
                        // Adds the new file to the list that we will delete if there is failure before a successful transfer
                        newFiles.add(file);
                    }

                    logger.debug("Copying file from anthill to " + file + " (" + 
                                 fileSize + " bytes)");
                    long fStart = System.currentTimeMillis();

                    // Copy stream contents.
                    long missingBytes = IO.copy(din, file, fileSize);
                    // Stops the whole transfer if the stream ends before fileSize bytes; cleanup
                    // then removes files this call created.
                    if (missingBytes != 0L) {
                        throw new IOException("File truncated (missing " + missingBytes +
                                              " bytes)");
                    }
                    
                    // Make sure the file has the proper time stamp info.
                    long fTime = System.currentTimeMillis() - fStart;
                    // Only the per-file copy times are summed here, so fileTime can be smaller
                    // than the total duration.
                    fileTime += fTime;
                    if (verbose) {
                        logger.info("Copied file to " + file + " (" + file.length() + 
                                     " bytes) " + "in " + fTime + " ms.");
                    }

                    // The timestamp is applied after the content is written, because writing
                    // updates the modification time.
                    if (preserveTimeStamps) {
                        file.setLastModified(timeStamp);
                    }
                    
                    transferredFiles.add(file);
                }
                
                // Assign directories their proper timestamp.
                if (dirTimestampInfoStream.size() == 0) {
                    logger.debug("No directory timestamp info transferred");
                }

                if (dirTimestampInfoStream.size() > 0 && preserveTimeStamps) {
                    // Each line is "dirName millis". Splitting at the last space keeps names that
                    // contain spaces, e.g. "my dir 12345" gives "my dir" and 12345.
                    String[] lineArray = dirTimestampInfoStream.toString().split("\n");
                    
                    for(String line : lineArray) {
                        String dirName = line.substring(0, line.lastIndexOf(' '));
                        String timeStampString = line.substring(line.lastIndexOf(' ') + 1);
                        File dir = new File(target, dirName);
                        // Directories outside the target or not present are skipped silently.
                        if (isWithin(target, dir) && dir.exists()) {
                            try {
                                dir.setLastModified(Long.parseLong(timeStampString));
                                logger.debug("Updated directory " + dir.getAbsolutePath() 
                                        + " timestamp to " + new Date(dir.lastModified()));
                            }
                            catch (NumberFormatException nfe) {
                                // A bad timestamp is only logged, so one malformed line does not
                                // fail the transfer.
                                logger.error("Invalid timestamp info (" + timeStampString
                                        + ") for directory " + dirName);
                            }
                        }
                    }
                }              
                
                // Metadata is expanded against newFiles, the directories and files this call
                // created.
                expandMetadata(target, newFiles, filter, logger, includeDirsAndSymlinks, includePermissions, includeOwner, includeGroup);
            }
            finally {
                close();
            }
            // Reached only when no exception escaped the reads, copies and metadata step.
            successful = true;
        }
        finally {
            // newFiles holds only what this call created (directories made and files for which
            // createNewFile returned true), so files that already existed are left in place.
            if (!successful) {
                // If unsuccessful, clean up new files.
                IO.cleanup(newFiles);
            }
        }

        long duration = System.currentTimeMillis() - start;

        logger.debug("Total files: " + transferredFiles.size()
                + ", time: " + fileTime + " ms.");
        
        // Reports the canonical target mapped to every file written, including pre-existing ones
        // that were overwritten.
        return new FileTransferResult(Collections.singletonMap(target, transferredFiles), duration, logger);
    }

    /**
     * Closing the input also marks the instance completed, so no transfer can start afterwards.
     */
    public void abort() {
        close();
    }

    protected void close() {
        completed = true;
        IO.close(in);
    }
    
    private void assertNotCompleted() {
        if (completed) {
            throw new IllegalStateException("transfer already completed");
        }
    }

    private String toHex(byte[] data) {
        return new String(Hex.encodeHex(data));
    }

    /**
     * Compares canonical paths, so symlinks and ".." are resolved first.
     */
    private static boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        // Adding the separator stops a sibling with the same prefix matching, e.g. base /data/out
        // does not contain /data/outside/f.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }
    
    /**
     * The name is 16 random bytes as 32 uppercase hex characters under java.io.tmpdir.
     */
    private File getTempDirectory() throws IOException {
        String tempDirPath = System.getProperty("java.io.tmpdir");
        File tempDir = new File(tempDirPath);
        IO.mkdirs(tempDir);

        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[16];
        File transferTempDir;
        int tries = 0;
        do {
            random.nextBytes(bytes);
            String name = toHex(bytes).toUpperCase();
            transferTempDir = new File(tempDir, name);
            tries++;
        } while (!transferTempDir.mkdir() && tries < 10);

        // If no attempt worked, the transfer fails before any data is read.
        if (!transferTempDir.isDirectory()) {
            throw new IOException("Unable to create temporary directory");
        }

        return transferTempDir;
    }

    private void expandMetadata(File target, List<File> createdFiles, ArtifactFilterSpecifier filter, 
                                Logger logger, boolean includeDirsAndSymlinks, boolean includePermissions, 
                                boolean includeOwner, boolean includeGroup)
    throws IOException {
        // Metadata comes from this reserved file inside the target, written there by the transfer
        // itself.
        File metadataFile = new File(target, "...torrotix-special-file-info");

        if (metadataFile.isFile()) {
            // Metadata is handled only when the file exists and at least one include flag is set;
            // otherwise it is left as an ordinary file.
            if (includeDirsAndSymlinks || includePermissions || includeOwner || includeGroup) {
                FileMetaDataHandler metadataHandler =
                    new FileMetaDataHandler(metadataFile, target, createdFiles, filter, logger,
                                            includeDirsAndSymlinks, includePermissions, includeOwner, includeGroup);
                metadataHandler.handleMetaData();
            }
        }
    }
}
