package com.torrotix.integration.origami.commons.util.iterator.files;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.commons.util.IO;
import com.torrotix.integration.origami.commons.util.iterator.AbstractSentinelIterator;

import java.io.File;
import java.util.Iterator;

/**
 * A private iterator implementation for enumerating files in a directory.
 */
@BridgeMethodsAdded
final class EachFileIterator
    extends AbstractSentinelIterator< File > {

    /**
     * The items the iterator is traversing.
     */
    private final Iterator< File > iterator;

    /**
     * Create the iterator.
     * 
     * @param directory
     *            the directory containing files to enumerate.
     */
    EachFileIterator(File directory) {
        this.iterator = IO.listFiles(directory).iterator();
    }

    /**
     * @see java.util.Iterator#next()
     */
    @Override
    protected File nextItem() {
        // Returns the next regular file, or null once the listing is exhausted.
        File result = null;
        while (this.iterator.hasNext()) {
            File file = this.iterator.next();
            // isFile() is false for directories and for entries that no longer exist, so both are
            // skipped.
            if (file.isFile()) {
                result = file;
                break;
            }
        }
        return result;
    }

}
