/*
 * Copies the source directory to each target by running an external command built from one of two
 * templates. It then reports which files landed where by listing the source tree and mapping each
 * file's relative path under each target. The command's output, with stderr merged into it, is
 * read to the end before waiting for the process. A nonzero exit or an interrupt becomes an
 * IOException that stops the remaining targets. The result holds the targets in the given order
 * and the time taken for all of them.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.client.util.WrappingLogger;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies a local directory by running an operating system command. A command template is split
 * at spaces and {0} and {1} in its words are replaced by the source and target directories, e.g.
 * {@code cp -R {0}/. {1}}. The second template is used when timestamps are to be kept.
 */
public class NativeFileTransfer implements FileTransfer {

    private final File directory;
    private final String copyCommandTemplate;
    private final String copyPreserveTimestampsCommandTemplate;

    public NativeFileTransfer(File directory, String copyCommandTemplate, String copyPreserveTimestampsCommandTemplate) {
        this.directory = directory;
        this.copyCommandTemplate = copyCommandTemplate;
        this.copyPreserveTimestampsCommandTemplate = copyPreserveTimestampsCommandTemplate;
    }

    public FileTransferResult transferTo(File target, Logger logger, boolean verbose, boolean preserveTimeStamps,
            boolean includeDirsAndSymlinks, boolean includePermissions, boolean includeOwner, boolean includeGroup)
    throws IOException {
        // The single target is wrapped in a list, so both overloads share one path.
        List<File> targets = new ArrayList<File>();
        targets.add(target);
        return transferTo(targets, logger, verbose, preserveTimeStamps, includeDirsAndSymlinks, includePermissions,
                includeOwner, includeGroup);
    }

    public FileTransferResult transferTo(List<File> targets, Logger logger, boolean verbose,
            boolean preserveTimeStamps, boolean includeDirsAndSymlinks, boolean includePermissions,
            boolean includeOwner, boolean includeGroup)
    throws IOException {
        // Wrapping the logger lets callers pass null; messages are then dropped.
        logger = new WrappingLogger(logger);
        long start = System.currentTimeMillis();
        // The LinkedHashMap keeps the result's targets in the order they were given.
        Map<File, List<File>> target2files = new LinkedHashMap<File, List<File>>();
        for (File target : targets) {
            IO.mkdirs(target);
            List<String> command = new ArrayList<String>();
            // The template is split at runs of spaces, and each word is then formatted on its own,
            // so a path containing spaces stays one argument. For example, "cp  -R {0}/. {1}" with
            // /src and /dst gives [cp, -R, /src/., /dst].
            for (String word : (preserveTimeStamps ? copyPreserveTimestampsCommandTemplate : copyCommandTemplate).split(" +")) {
                command.add(MessageFormat.format(word, directory.getAbsolutePath(), target.getAbsolutePath()));
            }
            logger.debug("Running " + command);
            // Merging stderr into stdout lets one read drain both streams, so the process cannot
            // stall on an unread error pipe.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = IO.readText(process.getInputStream());
            try {
                // A nonzero exit code fails the whole transfer, and the collected output goes into
                // the message.
                if (process.waitFor() != 0) {
                    throw new IOException("Copy command " + command + " failed: " + output);
                }
            }
            catch (InterruptedException e) {
                // The interrupt flag is set again before rethrowing, so callers further up can
                // still see it.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while copying", e);
            }
            if (verbose && output.length() > 0) {
                logger.info(output);
            }
            // The file list is taken from the source tree after the copy, not from the target. It
            // therefore names what should have been copied.
            List<File> sourceFiles = new ArrayList<File>();
            listFiles(directory, sourceFiles);
            String sourcePrefix = directory.getAbsolutePath();
            List<File> files = new ArrayList<File>();
            for (File sourceFile : sourceFiles) {
                // The source prefix and its separator are cut off each path. With source /src, the
                // file /src/a/b.txt becomes "a/b.txt" and maps to target/a/b.txt.
                files.add(new File(target, sourceFile.getAbsolutePath().substring(sourcePrefix.length() + 1)));
            }
            target2files.put(target, files);
        }
        return new FileTransferResult(target2files, System.currentTimeMillis() - start, logger);
    }

    /**
     * Depth-first. It collects only the entries that are not directories, so directories never
     * appear in the result lists.
     */
    private static void listFiles(File directory, List<File> files) throws IOException {
        for (File file : IO.listFiles(directory)) {
            if (file.isDirectory()) {
                listFiles(file, files);
            }
            else {
                files.add(file);
            }
        }
    }

    /**
     * Nothing is held open, so there is nothing to give up.
     */
    public void abort() {
    }
}
