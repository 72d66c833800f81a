package com.torrotix.integration.origami.commons.util.iterator.files;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.commons.util.IO;
import com.torrotix.integration.origami.commons.util.iterator.AbstractSentinelIterator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A private iterator implementation for traversing a directory recursively
 * enumerating files in the directory and in its descendant directories.
 */
@BridgeMethodsAdded
final class EachFileRecursiveIterator
    extends AbstractSentinelIterator< File > {

    /**
     * A list used as a stack of directories that have not yet been traversed.
     */
    private final List< File > directoryStack =
        new ArrayList< File >();

    /**
     * Create the iterator.
     * 
     * @param directory
     *            the root directory to traverse for enumeration of files.
     */
    EachFileRecursiveIterator(File directory) {
        // Only the root's entries are listed here; the root itself is never returned.
        currentDirectory = IO.listFiles(directory).iterator();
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
        // Returns the next regular file anywhere below the root, or null when the current listing
        // and the stack are both exhausted. Directories are never returned.
        File result = null;
        boolean done = false;
        while (!done) {
            if (!currentDirectory.hasNext()) {
                if (directoryStack.isEmpty()) {
                    currentDirectory = Collections.< File > emptyList().iterator();
                    break;
                }
                // The most recently pushed directory is listed next, and only after the listing it
                // was found in is finished.
                File directory = directoryStack.remove(directoryStack.size() - 1);
                currentDirectory = IO.listFiles(directory).iterator();
            }

            while (!done && currentDirectory.hasNext()) {
                File file = currentDirectory.next();
                if (file.isFile()) {
                    result = file;
                    done = true;
                    break;
                }
                else if (file.isDirectory()) {
                    // Every directory is pushed, with no name check. Entries that are neither a
                    // file nor a directory are skipped.
                    directoryStack.add(file);
                }
            }
        }
        return result;
    }

}
