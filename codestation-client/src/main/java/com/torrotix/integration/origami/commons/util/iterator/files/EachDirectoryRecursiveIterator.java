/*
 * Walks a directory tree and yields every directory beneath the starting one, but not the start
 * itself. Each directory found is returned and pushed on a stack. Its own listing is fetched only
 * after the current listing is used up and it is popped, so the last directory found is listed
 * first. For a root holding A and B, where A holds A1 and B holds B1, the order is A, B, B1, A1. A
 * null result, the base class's sentinel, ends iteration.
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
 * Iterates through the directories recursively contained within a directory.
 *
 *
 */
@BridgeMethodsAdded
final class EachDirectoryRecursiveIterator extends
    AbstractSentinelIterator<File>
{
    /**
     * Constructor.
     *
     * @param directory the directory to iterate.
     */
    EachDirectoryRecursiveIterator(File directory)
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
            // When the current listing is used up, the most recently pushed directory is popped
            // and listed; with nothing left to pop, the walk is over and null is returned.
            if (!currentDirectory.hasNext())
            {
                if (!directoryStack.isEmpty())
                {
                    File directory = directoryStack.remove(directoryStack.size() - 1);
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
                if (file.isDirectory())
                {
                    directoryStack.add(file);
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
