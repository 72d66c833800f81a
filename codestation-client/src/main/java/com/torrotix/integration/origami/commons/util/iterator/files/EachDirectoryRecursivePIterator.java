/*
 * Walks a directory tree and yields the directories whose name fully matches the pattern. It uses
 * a stack of found directories that is popped last-in first-out once the current listing runs out.
 * Only matching directories are pushed, so a directory whose name does not match is neither
 * returned nor descended into. Nothing below such a directory is reached, even if it would match.
 * A null result, the base class's sentinel, ends iteration.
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
import java.util.regex.Pattern;

/**
 * Iterates through the directories recursively contained within a directory.
 *  Only directories whose name matches the directoryPattern are returned.
 *
 *
 */
@BridgeMethodsAdded
final class EachDirectoryRecursivePIterator extends
    AbstractSentinelIterator<File>
{
    /**
     * Constructor.
     *
     * @param directory the directory to iterate.
     * @param directoryPattern directories are returned only if their name matches.
     */
    EachDirectoryRecursivePIterator(File directory, Pattern directoryPattern)
    {
        currentDirectory = IO.listFiles(directory).iterator();
        this.directoryPattern = directoryPattern;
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
                    File directory = directoryStack.remove(directoryStack.size() - 1);
                    currentDirectory = IO.listFiles(directory).iterator();
                }
                else
                {
                    // Swapping in an empty iterator keeps later calls on this branch, so once the
                    // stack is empty each further call returns null again.
                    currentDirectory = Collections.<File>emptyList().iterator();
                    done = true;
                    break;
                }
            }

            while (!done && currentDirectory.hasNext())
            {
                File file = currentDirectory.next();
                String name = file.getName();
                // matches() needs the whole name to match, not just a part; with pattern "src.*",
                // a directory named "mysrc" is skipped along with everything under it.
                if (file.isDirectory() && 
                    directoryPattern.matcher(name).matches())
                {
                    directoryStack.add(file);
                    result = file;
                    done = true;
                    break;
                }
            }
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // State

    private final List<File> directoryStack = new ArrayList<File>();
    private final Pattern directoryPattern;
    private Iterator<File> currentDirectory;
}
