package com.torrotix.integration.origami.commons.util.iterator.files;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.commons.util.IO;
import com.torrotix.integration.origami.commons.util.iterator.AbstractSentinelIterator;

import java.io.File;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Iterates through the directories contained within a directory that match
 *  a pattern.
 *
 *
 */
@BridgeMethodsAdded
final class EachDirectoryPIterator extends AbstractSentinelIterator<File>
{
    /**
     * Constructor.
     *
     * @param directory the directory to iterate.
     * @param filePattern directories are returned only if their name matches.
     */
    EachDirectoryPIterator(File directory, Pattern filePattern)
    {
        // The directory is listed once, when the iterator is constructed.
        this.iterator = IO.listFiles(directory).iterator();
        this.directoryPattern = filePattern;
    }

    /*
     * @see com.torrotix.integration.origami.commons.util.iterator.AbstractSentinelIterator#nextItem()
     */
    @Override
    protected File nextItem()
    {
        File result = null;
        while (iterator.hasNext())
        {
            File file = iterator.next();
            String name = file.getName();
            // The pattern must match the whole name, so "src" accepts only a directory named
            // exactly src. Files are never returned, whatever their name.
            if (file.isDirectory() && directoryPattern.matcher(name).matches())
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
    private final Pattern directoryPattern;
}
