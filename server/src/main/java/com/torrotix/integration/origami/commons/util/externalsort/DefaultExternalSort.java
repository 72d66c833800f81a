package com.torrotix.integration.origami.commons.util.externalsort;

import com.torrotix.integration.origami.commons.util.Check;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;

import org.apache.log4j.Logger;

/**
 * Sorts data from a source file and writes it to a destination file.
 *
 * This class uses the SortOperation class which generates and uses temporary
 * files.  It's possible to control the location where these files are written.
 * These class is threasafe/reentrant.
 * @param <T> The record type.
 */
final class DefaultExternalSort<T> implements ExternalSort<T> {
    private static final Logger log = 
            Logger.getLogger(DefaultExternalSort.class);

    /**
     * All fields are final and every call builds its own SortOperation, so one instance can serve
     * several sorts at once without sharing per-sort state.
     */
    private final RecordIOFactory<T> factory;
    private final int maxRecordsInMemory;
    private final int maxOpenFiles;
    private final File tempDirectory;
    private final Comparator<? super T> comparator;

    /**
     * Constructs the sorter.
     *
     * @param factory The object that reads and writes records.
     * @param maxRecordsInMemory The number of records a sort operation should
     * be allowed to hold in memory while sorting non temporary files.
     * @param maxOpenFiles The number of open files, the sort operation should
     * be allowed at any one time.  The more open file the less times a record
     * needs to be scanned but it does require more open files, and more memory.
     * @param tempDirectory The directory where temporary files should be
     * written while sorting. 
     * @param comparator The comparator to use when sorting records.
     */
    DefaultExternalSort(RecordIOFactory<T> factory,
                        int maxRecordsInMemory,
                        int maxOpenFiles,
                        File tempDirectory,
                        Comparator<? super T> comparator) {
        // This accepts a maxOpenFiles of 2, but the builder requires at least 3. Merge partitions
        // hold maxOpenFiles - 1 files but at least 2, so every merge pass reduces the file count.
        if (maxRecordsInMemory < 2) {
            throw new IllegalArgumentException();
        }
        if (maxOpenFiles < 2) {
            throw new IllegalArgumentException();
        }

        this.factory = Check.nonNull(factory, "factory");
        this.maxRecordsInMemory = maxRecordsInMemory;
        this.maxOpenFiles = maxOpenFiles;
        // May be null. Each sort then places its temporary files next to its own destination.
        this.tempDirectory = tempDirectory;
        this.comparator = Check.nonNull(comparator, "comparator");
    }

    /**
     * Sorts the source file, replacing it with a sorted version.
     *
     * @param source The data to sort, this will be deleted and replaced
     * with the sorted version of itself.
     * @throws IOException
     */
    public void sort(File source) throws IOException {
        sort(source, source);
    }

    /**
     * Sorts the source file and writes the sorted result to the destination.
     * This method may use the TEMP directory to write intermediate files as it
     * sorts.
     *
     * @param source The source data to sort.  This is not modified.
     * @param destination The destination for the sorted data.
     * @throws IOException
     */
    public void sort(File source, File destination) throws IOException {
        /*
         * Defaults to the parent directory where the destination is to be
         * written.  This may not be possible (because the dir is not writable)
         * but if it is not then we must fail later.
         */
        File tempDirectory = this.tempDirectory;
        // getAbsoluteFile() gives a bare relative name such as "out.dat" a parent directory, which
        // getParentFile() alone would return as null.
        if (tempDirectory == null) {
            tempDirectory = destination.getAbsoluteFile().getParentFile();
        }

        // A fresh operation per call keeps section files, partitions and temp names separate
        // between concurrent sorts.
        SortOperation<T> operation = new SortOperation<T>(
                factory,
                maxRecordsInMemory,
                maxOpenFiles,
                tempDirectory,
                comparator,
                source,
                destination);

        if (log.isDebugEnabled()) {
            log.debug("Starting sort");
        }

        long start = System.currentTimeMillis();
        // The sort always writes to a temporary file first and then moves it onto the destination,
        // so sorting a file in place works.
        try {
            operation.doSort();
        }
        finally {
            // Measured in finally so a failed sort is also timed in the debug log.
            long duration = System.currentTimeMillis() - start;
            if (log.isDebugEnabled()) {
                log.debug("Sort completed in " + duration + "ms");
            }
        }
    }
}
