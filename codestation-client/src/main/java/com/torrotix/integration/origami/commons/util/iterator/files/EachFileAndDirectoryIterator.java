/*
 * Yields every entry of one directory's listing, whether file, directory or anything else, without
 * descending. The listing is fetched once at construction, and each nextItem call hands back the
 * next entry, or null once the listing is used up, which the sentinel base class treats as the
 * end.
 */
package com.torrotix.integration.origami.commons.util.iterator.files;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.commons.util.IO;
import com.torrotix.integration.origami.commons.util.iterator.AbstractSentinelIterator;

import java.io.File;
import java.util.Iterator;

/**
 * Iterates through all files and directories contained within a directory.
 *
 *
 */
@BridgeMethodsAdded
final class EachFileAndDirectoryIterator extends AbstractSentinelIterator<File>
{
    /**
     * Constructor.
     *
     * @param directory the directory to iterate.
     */
    EachFileAndDirectoryIterator(File directory)
    {
        iterator = IO.listFiles(directory).iterator();
    }

    /*
     * @see com.torrotix.integration.origami.commons.util.iterator.AbstractSentinelIterator#nextItem()
     */
    @Override
    protected File nextItem()
    {
        File result = null;
        // No entry is filtered out, so a single check per call is enough.
        if (iterator.hasNext())
        {
            result = iterator.next();
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // State

    private final Iterator<File> iterator;
}
