/*
 * Walks a directory tree and yields every directory beneath the starting one, plus the files whose
 * name fully matches the pattern. Every directory is returned and pushed whatever its name, so the
 * whole tree is searched; the pattern only screens regular files. Found directories wait on a
 * stack and are listed when popped, last found first, once the current listing runs out. A null
 * result, the base class's sentinel, ends iteration.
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
 * Iterates recursively through the directories and the files matching
 *  filePattern contained within a directory.
 *
 *
 */
@BridgeMethodsAdded
final class EachFileAndDirectoryRecursivePIterator extends
    AbstractSentinelIterator<File>
{
    /**
     * Constructor.
     *
     * @param directory the directory to iterate.
     * @param fileNamePattern files are returned only if their name matches.
     */
    EachFileAndDirectoryRecursivePIterator(File directory, 
                                           Pattern fileNamePattern)
    {
        currentDirectory = IO.listFiles(directory).iterator();
        this.filePattern = fileNamePattern;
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
                    currentDirectory = Collections.<File>emptyList().iterator();
                    done = true;
                }
            }

            while (!done && currentDirectory.hasNext())
            {
                File file = currentDirectory.next();
                String name = file.getName();
                // Entries that are neither a file nor a directory fail both tests and are skipped,
                // unlike in the unfiltered recursive variant. With pattern ".*\.txt", "a.txt" is
                // returned and "a.log" is skipped, while a directory named "logs" is still
                // returned and searched.
                if (file.isFile() && filePattern.matcher(name).matches())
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
            }
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // State
 
    private final List<File> directoryStack = new ArrayList<File>();
    private final Pattern filePattern;
    private Iterator<File> currentDirectory;
}
