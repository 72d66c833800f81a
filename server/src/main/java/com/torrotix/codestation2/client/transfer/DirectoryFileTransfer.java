/*
 * Copies a directory's filtered files into each target in turn, then, when the source holds a
 * metadata file and any restore option is set, copies that file into the target and has
 * FileMetaDataHandler apply and delete it. Files created across all targets gather in one list,
 * which is handed to IO.cleanup if any step throws. On success the per-target lists of transferred
 * files and the elapsed milliseconds go into a FileTransferResult.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.client.util.WrappingLogger;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies the files of a local directory, such as a cached artifact set, that pass a filter. The
 * file metadata kept with the files is restored at each target as asked.
 */
public class DirectoryFileTransfer implements FileTransfer {

    /**
     * Name of the metadata file at the top of the source directory; it is not reported among a
     * target's transferred files.
     */
    private static final String METADATA_FILE = "...torrotix-special-file-info";

    private final File directory;
    private final ArtifactFilterSpecifier filter;

    public DirectoryFileTransfer(File directory, ArtifactFilterSpecifier filter) {
        this.directory = directory;
        this.filter = filter;
    }

    public FileTransferResult transferTo(File target, Logger logger, boolean verbose, boolean preserveTimeStamps,
            boolean includeDirsAndSymlinks, boolean includePermissions, boolean includeOwner, boolean includeGroup)
    throws IOException {
        List<File> targets = new ArrayList<File>();
        targets.add(target);
        // A single target is handled as a list of one.
        return transferTo(targets, logger, verbose, preserveTimeStamps, includeDirsAndSymlinks, includePermissions,
                includeOwner, includeGroup);
    }

    public FileTransferResult transferTo(List<File> targets, Logger logger, boolean verbose,
            boolean preserveTimeStamps, boolean includeDirsAndSymlinks, boolean includePermissions,
            boolean includeOwner, boolean includeGroup)
    throws IOException {
        logger = new WrappingLogger(logger);
        long start = System.currentTimeMillis();
        List<File> newFiles = new ArrayList<File>();
        Map<File, List<File>> target2files = new LinkedHashMap<File, List<File>>();
        boolean successful = false;
        try {
            for (File target : targets) {
                // Canonical form gives the map key one spelling of the path; two targets resolving
                // to the same path share one map entry, the later overwriting the earlier.
                target = target.getCanonicalFile();
                List<File> transferredFiles = new ArrayList<File>();
                new JavaFileCopier(newFiles, transferredFiles, filter).copy(directory, target, logger, verbose,
                        preserveTimeStamps);
                File metadataFile = new File(target, METADATA_FILE);
                // Drops the metadata file from this target's list in case the copier copied it
                // along with the rest.
                transferredFiles.remove(metadataFile);
                File sourceMetadataFile = new File(directory, METADATA_FILE);
                // Without any restore option the metadata file is not copied, and no metadata is
                // applied.
                if (sourceMetadataFile.isFile()
                        && (includeDirsAndSymlinks || includePermissions || includeOwner || includeGroup)) {
                    Files.copy(sourceMetadataFile.toPath(), metadataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    new FileMetaDataHandler(metadataFile, target, newFiles, filter, logger, includeDirsAndSymlinks,
                            includePermissions, includeOwner, includeGroup).handleMetaData();
                }
                target2files.put(target, transferredFiles);
            }
            successful = true;
        }
        finally {
            // Only a failing run removes what it created; a successful run keeps everything.
            if (!successful) {
                IO.cleanup(newFiles);
            }
        }
        return new FileTransferResult(target2files, System.currentTimeMillis() - start, logger);
    }

    /**
     * Nothing is held open, so there is nothing to give up.
     */
    public void abort() {
    }
}
