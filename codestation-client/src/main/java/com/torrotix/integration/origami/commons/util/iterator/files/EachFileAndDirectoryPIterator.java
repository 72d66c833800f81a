package com.torrotix.integration.origami.commons.util.iterator.files;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.commons.util.IO;
import com.torrotix.integration.origami.commons.util.iterator.AbstractSentinelIterator;

import java.io.File;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Iterates through the directories and the files matching a pattern contained
 *  within a directory. All directories are returned; files are returned only
 *  if they match filePattern.
 *
 *
 */
@BridgeMethodsAdded
final class EachFileAndDirectoryPIterator extends
    AbstractSentinelIterator<File>
{
    /**
     * Constructor.
     *
     * @param directory the directory to iterate.
     * @param filePattern files are returned only if their name matches.
     */
    EachFileAndDirectoryPIterator(File directory, Pattern filePattern)
    {
        // The directory is listed once, when the iterator is constructed.
        this.iterator = IO.listFiles(directory).iterator();
        this.filePattern = filePattern;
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
            // The pattern applies only to files and must match the whole name. Every directory is
            // returned whatever its name, and entries that are neither file nor directory are
            // skipped.
            if (file.isFile() && filePattern.matcher(name).matches())
            {
                result = file;
                break;
            }
            else if (file.isDirectory())
            {
                result = file;
                break;
            }
        }
        // This is not recursive and returns null once the listing is used up.
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // State

    private final Iterator<File> iterator;
    private final Pattern filePattern;
}
