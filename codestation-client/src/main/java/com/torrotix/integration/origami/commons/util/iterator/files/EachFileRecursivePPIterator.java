package com.torrotix.integration.origami.commons.util.iterator.files;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.commons.util.IO;
import com.torrotix.integration.origami.commons.util.iterator.AbstractSentinelIterator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A private iterator implementation for traversing a directory recursively,
 * enumerating files that match a file pattern in the directory and in those
 * descendant directories that match a directory pattern.
 */
@BridgeMethodsAdded
final class EachFileRecursivePPIterator
    extends AbstractSentinelIterator< File > {

    /**
     * A list used as a stack of directories that are being traversed.
     */
    private final List< File > directoryStack = new ArrayList< File >();

    /**
     * The pattern for filter file names.
     */
    private final Pattern filePattern;

    /**
     * The pattern for filter directory names.
     */
    private final Pattern directoryPattern;

    /**
     * Create the iterator with a given pattern to filter.
     * 
     * @param directory
     *            the directory containing files to enumerate.
     * @param filePattern
     *            the pattern to filter file names.
     * @param directoryPattern
     *            the pattern to filter directory names.
     */
    EachFileRecursivePPIterator(File directory,
            final Pattern filePattern, final Pattern directoryPattern) {
        // The root's entries are listed here, so the root is never tested against the directory
        // pattern.
        currentDirectory = IO.listFiles(directory).iterator();
        this.filePattern = filePattern;
        this.directoryPattern = directoryPattern;
    }

    /**
     * The directory currently being processed.
     */
    private Iterator< File > currentDirectory;

    /**
     * @see java.util.Iterator#next()
     */
    @Override
    protected File nextItem() {
        // Returns the next matching regular file, or null once the listing and the stack are both
        // exhausted. Directories are never returned.
        File result = null;
        boolean done = false;
        while (!done) {
            if (!currentDirectory.hasNext()) {
                if (directoryStack.isEmpty()) {
                    currentDirectory = Collections.< File > emptyList().iterator();
                    break;
                }
                // The most recently pushed directory is listed next, after the listing it was
                // found in is finished.
                File directory = directoryStack.remove(directoryStack.size() - 1);
                currentDirectory = IO.listFiles(directory).iterator();
            }

            while (!done && currentDirectory.hasNext()) {
                File file = currentDirectory.next();
                final String name = file.getName();
                if (file.isFile() && this.filePattern.matcher(name).matches()) {
                    result = file;
                    done = true;
                    break;
                }
                else if (file.isDirectory() && this.directoryPattern.matcher(name).matches()) {
                    // A directory whose name fails the pattern is never pushed, so its whole
                    // subtree is skipped even if deeper names would match. For example, with
                    // excludeDotFiles() as the directory pattern, nothing under .git is listed.
                    directoryStack.add(file);
                }
            }
        }
        return result;
    }

}
