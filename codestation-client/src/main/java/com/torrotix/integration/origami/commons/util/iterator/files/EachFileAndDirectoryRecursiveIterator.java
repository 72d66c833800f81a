/*
 * Walks a directory tree and yields every entry beneath the starting directory, each file,
 * directory and other entry once. Directories are returned as soon as they are reached and are
 * pushed on a stack. When the current listing runs out, the most recently pushed directory is
 * popped and listed, so listings are fetched lazily and the last directory found is explored
 * first. A null result, the base class's sentinel, ends the walk.
 */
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
 * Iterates through all files and directories recursively contained within a 
 *  directory.
 *
 *
 */
@BridgeMethodsAdded
final class EachFileAndDirectoryRecursiveIterator extends
    AbstractSentinelIterator<File>
{
    /**
     * Constructor.
     *
     * @param directory the directory to iterate.
     */
    EachFileAndDirectoryRecursiveIterator(File directory)
    {
        currentDirectory = IO.listFiles(directory).iterator();
    }

    /*
     * @see com.torrotix.integration.origami.commons.util.iterator.AbstractSentinelIterator#nextItem()
     */
    @Override
    protected File nextItem()
    {
        File result = null;
        boolean done = false;
        while (!done)
        {
            if (!currentDirectory.hasNext())
            {
                if (!directoryStack.isEmpty())
                {
                    // If a popped directory has an empty listing, the inner loop does nothing and
                    // the outer loop pops again, until an entry turns up or the stack is empty.
                    File directory = 
                        directoryStack.remove(directoryStack.size() - 1);
                    currentDirectory = IO.listFiles(directory).iterator();
                }
                else
                {
                    currentDirectory = Collections.<File>emptyList().iterator();
                    done = true;
                }
            }

            while (!done && currentDirectory.hasNext())
            {
                File file = currentDirectory.next();
                // Files and entries that are neither file nor directory are returned as they are;
                // only directories are pushed, so only they are expanded later.
                if (file.isFile())
                {
                    result = file;
                    done = true;
                }
                else if (file.isDirectory())
                {
                    directoryStack.add(file);
                    result = file;
                    done = true;
                }
                else
                {
                    result = file;
                    done = true;
                }
            }
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // State

    private final List<File> directoryStack = new ArrayList<File>();
    private Iterator<File> currentDirectory;
}
