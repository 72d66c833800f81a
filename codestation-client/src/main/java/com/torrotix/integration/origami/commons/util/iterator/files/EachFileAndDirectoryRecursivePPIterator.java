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
 * enumerating both files that match a file pattern and directories that match a
 * directory pattern and those directories' descendants.
 */
@BridgeMethodsAdded
final class EachFileAndDirectoryRecursivePPIterator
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
     * @param fileNamePattern
     *            the pattern to filter file names.
     * @param directoryNamePattern
     *            the pattern to filter directory names.
     */
    EachFileAndDirectoryRecursivePPIterator(File directory,
            final Pattern fileNamePattern, final Pattern directoryNamePattern) {
        // The root's entries are listed here, so the root itself is never returned and never
        // tested against the directory pattern.
        currentDirectory = IO.listFiles(directory).iterator();
        this.filePattern = fileNamePattern;
        this.directoryPattern = directoryNamePattern;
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
        // Returns the next matching file or directory. Returns null once the current listing and
        // the stack are both exhausted.
        File result = null;
        boolean done = false;
        while (!done) {
            if (!currentDirectory.hasNext()) {
                if (directoryStack.isEmpty()) {
                    currentDirectory = Collections.< File > emptyList().iterator();
                    break;
                }
                // The most recently pushed directory is listed next. For example, if the root
                // lists a/ and b.txt and a/ matches, then a is returned first, then b.txt, then
                // the entries of a.
                File directory = directoryStack.remove(directoryStack.size() - 1);
                currentDirectory = IO.listFiles(directory).iterator();
            }

            // An empty listing skips this loop at once, and the outer loop pops the next
            // directory.
            while (!done && currentDirectory.hasNext()) {
                File file = currentDirectory.next();
                final String name = file.getName();
                if (file.isFile() && this.filePattern.matcher(name).matches()) {
                    result = file;
                    done = true;
                    break;
                }
                else if (file.isDirectory() && this.directoryPattern.matcher(name).matches()) {
                    // A matching directory is pushed as well as returned, so it is also traversed.
                    // A directory whose name does not match is neither returned nor entered.
                    directoryStack.add(file);
                    result = file;
                    done = true;
                    break;
                }
            }
        }
        return result;
    }

}
