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
 * A private iterator implementation for traversing a directory recursively
 * enumerating files that match a pattern in the directory and in its descendant
 * directories.
 */
@BridgeMethodsAdded
final class EachFileRecursivePIterator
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
     * Create the iterator with a given pattern to filter.
     * 
     * @param directory
     *            the directory containing files to enumerate.
     * @param fileNamePattern
     *            the pattern to filter file names.
     */
    EachFileRecursivePIterator(File directory, final Pattern fileNamePattern) {
        // Only the root's entries are listed here; the root's own name is never tested.
        currentDirectory = IO.listFiles(directory).iterator();
        this.filePattern = fileNamePattern;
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
        // Returns the next regular file whose whole name matches the pattern, or null once the
        // listing and the stack are both exhausted.
        File result = null;
        boolean done = false;
        while (!done) {
            if (!currentDirectory.hasNext()) {
                if (directoryStack.isEmpty()) {
                    currentDirectory = Collections.< File > emptyList().iterator();
                    break;
                }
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
                else if (file.isDirectory()) {
                    // Directories are traversed whatever their names. With "(?!\\.).*" as the file
                    // pattern, dot files are kept out of the results, but the search still
                    // descends into .git and returns the non-dot files inside it.
                    directoryStack.add(file);
                }
            }
        }
        return result;
    }

}
