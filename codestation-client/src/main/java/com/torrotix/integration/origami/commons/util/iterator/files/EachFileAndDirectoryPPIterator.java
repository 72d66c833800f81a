package com.torrotix.integration.origami.commons.util.iterator.files;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.commons.util.IO;
import com.torrotix.integration.origami.commons.util.iterator.AbstractSentinelIterator;

import java.io.File;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Iterates through files and directories matching patterns contained within a 
 *  directory. Directories match directoryPattern and files match filePattern 
 *  and are returned.
 *
 *
 */
@BridgeMethodsAdded
final class EachFileAndDirectoryPPIterator extends
    AbstractSentinelIterator<File>
{
    /**
     * Constructor.
     *
     * @param directory the directory to iterate.
     * @param filePattern files are returned only if their name matches.
     * @param directoryPattern directories are returned only if their name
     *  matches.
     */
    EachFileAndDirectoryPPIterator(
            File directory, Pattern filePattern, Pattern directoryPattern)
    {
        // The directory is listed once, when the iterator is constructed.
        this.iterator = IO.listFiles(directory).iterator();
        this.filePattern = filePattern;
        this.directoryPattern = directoryPattern;
    }

    /*
     * @see com.torrotix.integration.origami.commons.util.iterator.AbstractSentinelIterator#nextItem()
     */
    @Override
    protected File nextItem()
    {
        File result = null;
        // This is not recursive and returns null once the listing is used up.
        while (iterator.hasNext())
        {
            File file = iterator.next();
            String name = file.getName();
            // Each kind uses its own pattern against the whole name. With file pattern .*\.txt and
            // directory pattern lib, a.txt and lib are returned, but a.log and src are not.
            // Entries that are neither file nor directory are skipped.
            if (file.isFile() && filePattern.matcher(name).matches())
            {
                result = file;
                break;
            }
            else if (file.isDirectory() && 
                     directoryPattern.matcher(name).matches())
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
    private final Pattern filePattern;
    private final Pattern directoryPattern;
}
