/*
 * Yields, one at a time, the entries of a single directory's listing that are directories,
 * skipping everything else and never descending into them. The listing is fetched once at
 * construction, and the sentinel base class pulls from nextItem lazily, treating the null it
 * returns as the end.
 */
package com.torrotix.integration.origami.commons.util.iterator.files;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.commons.util.IO;
import com.torrotix.integration.origami.commons.util.iterator.AbstractSentinelIterator;

import java.io.File;
import java.util.Iterator;

/**
 * Iterates through the directories contained within a directory.
 *
 *
 */
@BridgeMethodsAdded
final class EachDirectoryIterator extends AbstractSentinelIterator<File>
{
    /**
     * Constructor.
     *
     * @param directory the directory to iterate.
     */
    EachDirectoryIterator(File directory)
    {
        iterator = IO.listFiles(directory).iterator();
    }

    /*
     * @see com.torrotix.integration.origami.commons.util.iterator.AbstractSentinelIterator#nextItem()
     */
    @Override
    protected File nextItem()
    {
        // Null is the base class's sentinel, so leaving it unchanged once the listing runs out
        // ends the iteration.
        File result = null;
        while (iterator.hasNext())
        {
            File file = iterator.next();
            if (file.isDirectory())
            {
                result = file;
                break;
            }
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // State

    private final Iterator<File> iterator;
}
