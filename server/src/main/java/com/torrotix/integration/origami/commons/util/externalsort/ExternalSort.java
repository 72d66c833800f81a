package com.torrotix.integration.origami.commons.util.externalsort;

import java.io.File;
import java.io.IOException;

/**
 *
 * Instances are created by ExternalSortBuilder.
 */
public interface ExternalSort<T> {

    /**
     * Sorts the source file, replacing it with a sorted version.
     *
     * @param source The data to sort, this will be deleted and replaced
     * with the sorted version of itself.
     * @throws IOException
     */
    public abstract void sort(File source) throws IOException;

    /**
     * Sorts the source file and writes the sorted result to the destination.
     * This method may use the TEMP directory to write intermediate files as it
     * sorts.
     *
     * @param source The source data to sort.  This is not modified.
     * @param destination The destination for the sorted data.
     * @throws IOException
     */
    public abstract void sort(File source, File destination) throws IOException;

}
