/*
 * Walks a source tree recursively and copies each file that the include and exclude patterns
 * accept to the same relative place under the target. Each pattern is turned into a regex and
 * matched against the whole slash-joined path relative to the source root. The recursion builds
 * that path by passing a growing prefix down. The two lists from the caller are shared and
 * appended to as directories and files appear.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Copies the files of a tree that pass a filter, in Java. Files and directories it creates are
 * added to newFiles, copied files to transferredFiles.
 */
class JavaFileCopier extends FileCopier {

    /**
     * Whether an Ant-style filter (** for any directories, * and ? within a name) accepts the
     * relative path; a null filter or null includes accept everything.
     */
    static boolean accepts(ArtifactFilterSpecifier filter, String path) {
        if (filter == null) {
            return true;
        }
        // A path must match some include pattern, when includes are given, and must match no
        // exclude pattern. An empty includes array, unlike null, makes matchesAny return false, so
        // no path is accepted.
        return (filter.getIncludes() == null || matchesAny(filter.getIncludes(), path))
                && (filter.getExcludes() == null || !matchesAny(filter.getExcludes(), path));
    }

    private static boolean matchesAny(String[] patterns, String path) {
        for (String pattern : patterns) {
            // Patterns are trimmed and backslashes become slashes before conversion. matches()
            // must cover the whole path, so "*.jar" accepts "a.jar" but not "lib/a.jar".
            if (toRegex(pattern.trim().replace('\\', '/')).matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    private static Pattern toRegex(String pattern) {
        if (pattern.endsWith("/")) {
            pattern += "**";
        }
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (pattern.startsWith("**/", i)) {
                regex.append("(.*/)?");
                i += 2;
            }
            else if (pattern.startsWith("**", i)) {
                // A "**" not followed by a slash matches anything, slashes included.
                regex.append(".*");
                i++;
            }
            else if (c == '*') {
                regex.append("[^/]*");
            }
            else if (c == '?') {
                regex.append("[^/]");
            }
            else {
                // Every other character is quoted, so regex metacharacters such as '.' match only
                // themselves.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString());
    }

    private final List<File> newFiles;
    private final List<File> transferredFiles;
    private final ArtifactFilterSpecifier filter;

    JavaFileCopier(List<File> newFiles, List<File> transferredFiles, ArtifactFilterSpecifier filter) {
        this.newFiles = newFiles;
        this.transferredFiles = transferredFiles;
        this.filter = filter;
    }

    @Override
    void copy(File source, File target, Logger logger, boolean verbose, boolean preserveTimeStamps)
    throws IOException {
        // The walk starts with an empty prefix, so the paths it tests are relative to the source
        // root.
        IO.mkdirs(target, newFiles);
        copy(source, target, "", logger, verbose, preserveTimeStamps);
    }

    private void copy(File sourceDir, File targetDir, String prefix, Logger logger, boolean verbose,
            boolean preserveTimeStamps)
    throws IOException {
        for (File source : IO.listFiles(sourceDir)) {
            String path = prefix + source.getName();
            File target = new File(targetDir, source.getName());
            if (source.isDirectory()) {
                // Directories are always descended into and are never tested themselves. Only file
                // paths meet the filter, so an exclude of "tmp/" still walks tmp but rejects every
                // file under it.
                copy(source, target, path + "/", logger, verbose, preserveTimeStamps);
            }
            else if (accepts(filter, path)) {
                // The parent directory is made only once a file is accepted, so directories
                // without any accepted file are not created in the target.
                IO.mkdirs(targetDir, newFiles);
                // createNewFile returns true only when the file did not exist yet, so only new
                // files go to newFiles. Files that already exist are then overwritten through
                // REPLACE_EXISTING.
                if (target.createNewFile()) {
                    newFiles.add(target);
                }
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (preserveTimeStamps) {
                    // The time is set after the copy, because writing the file gives it the
                    // current time.
                    target.setLastModified(source.lastModified());
                }
                transferredFiles.add(target);
                if (verbose) {
                    logger.info("Copied file to " + target + " (" + target.length() + " bytes)");
                }
            }
        }
    }
}
