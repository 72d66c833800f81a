package com.torrotix.integration.origami.commons.util.iterator.files;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.commons.util.IO;
import com.torrotix.integration.origami.commons.util.iterator.AbstractSentinelIterator;

import java.io.File;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * A private iterator implementation for enumerating files in a directory.
 */
@BridgeMethodsAdded
final class EachFilePIterator
    extends AbstractSentinelIterator< File > {

    /**
     * The items the iterator is traversing.
     */
    private final Iterator< File > iterator;

    /**
     * The pattern for filter file names.
     */
    private final Pattern filePattern;

    /**
     * Create the iterator.
     * 
     * @param directory
     *            the directory containing files to enumerate.
     * @param filePattern
     *            the pattern to filter file names.
     */
    EachFilePIterator(File directory, Pattern filePattern) {
        this.iterator = IO.listFiles(directory).iterator();
        this.filePattern = filePattern;
    }

    /**
     * @see java.util.Iterator#next()
     */
    @Override
    protected File nextItem() {
        // Returns the next regular file whose whole name matches, or null once the listing is
        // exhausted.
        File result = null;
        while (this.iterator.hasNext()) {
            File file = this.iterator.next();
            final String name = file.getName();
            // matches() needs the entire name to match: "txt" rejects "a.txt" while ".*\\.txt"
            // accepts it. Directories are skipped even when their names match.
            if (file.isFile() && this.filePattern.matcher(name).matches()) {
                result = file;
                break;
            }
        }
        return result;
    }

}
