/*
 * Collects the settings for an external sort and turns them into a DefaultExternalSort. Each
 * setter checks its own argument at once and returns the builder for chaining. build() copies the
 * fields to locals, checks them again along with the rule that ties memory to open files, fills in
 * a default comparator and passes everything to the sorter's constructor. Later setter calls do
 * not change a sorter that was already built.
 */
package com.torrotix.integration.origami.commons.util.externalsort;

import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.integration.origami.commons.util.NaturalComparator;

import java.io.File;
import java.util.Comparator;

public class ExternalSortBuilder<T> {

    private static final int MIN_MAX_RECORDS_IN_MEMORY = 2;
    /**
     * Three open files is the least that lets a merge partition hold two input files plus its
     * output file.
     */
    private static final int MIN_MAX_OPEN_FILES = 3;

    private RecordIOFactory<T> factory;
    /**
     * The defaults pass build(): partitions of 5 - 1 = 4 files need at least 4 records in memory,
     * far below 65536.
     */
    private int maxRecordsInMemory = 65536;
    private int maxOpenFiles = 5;
    private Comparator<? super T> comparator;

    /**
     * Temporary directory for build operations.  If null, the sort implementation
     * will use the parent directory of the destination for intermediate files.
     */
    private File tempDirectory;

    public ExternalSortBuilder(RecordIOFactory<T> factory) {
        this.factory = Check.nonNull(factory, "factory");
    }

    public ExternalSortBuilder<T> factory(RecordIOFactory<T> factory) {
        this.factory = Check.nonNull(factory, "factory");
        return this;
    }

    public RecordIOFactory<T> factory() {
        return this.factory;
    }

    /**
     * Bad values throw immediately and leave the current setting unchanged, so build() sees only
     * values that passed.
     */
    public ExternalSortBuilder<T> maxRecordsInMemory(int maxRecordsInMemory) {
        if (maxRecordsInMemory < 2) {
            throw new IllegalStateException("maxRecordsInMemory < 2");
        }
        this.maxRecordsInMemory = maxRecordsInMemory; 
        return this;
    }

    public int maxRecordsInMemory() {
        return this.maxRecordsInMemory;
    }

    public ExternalSortBuilder<T> maxOpenFiles(int maxOpenFiles) {
        if (maxOpenFiles < MIN_MAX_OPEN_FILES) {
            throw new IllegalStateException("maxOpenFiles < 3");
        }
        this.maxOpenFiles = maxOpenFiles;
        return this;
    }

    public int maxOpenFiles() {
        return this.maxOpenFiles;
    }

    public ExternalSortBuilder<T> tempDirectory(File tempDirectory) {
        this.tempDirectory = tempDirectory;
        return this;
    }

    public File tempDirectory() {
        return this.tempDirectory;
    }

    public ExternalSortBuilder<T> comparator(Comparator<? super T> comparator) {
        this.comparator = comparator;
        return this;
    }

    public Comparator<? super T> comparator() {
        return this.comparator;
    }

    public ExternalSort<T> build() {
        RecordIOFactory<T> factory = this.factory;
        int maxRecordsInMemory = this.maxRecordsInMemory;
        int maxOpenFiles = this.maxOpenFiles;
        File tempDirectory = this.tempDirectory;
        Comparator<? super T> comparator = this.comparator;

        if (factory == null) {
            throw new IllegalStateException("factory is not defined");
        }
        if (maxRecordsInMemory < MIN_MAX_RECORDS_IN_MEMORY) {
            throw new IllegalStateException("maxRecordsInMemory < 2");
        }
        if (maxOpenFiles < MIN_MAX_OPEN_FILES) {
            throw new IllegalStateException("maxOpenFiles < 3");
        }
        // Partitions hold up to maxOpenFiles - 1 files, and Partition rejects more files than
        // maxRecordsInMemory; with maxOpenFiles 5, this needs at least 4 records.
        if (maxRecordsInMemory < maxOpenFiles - 1) {
            throw new IllegalStateException(
                    "maxRecordsInMemory < maxOpenFiles");
        }
        // The default is chosen only here, so comparator() can still return null.
        if (comparator == null) {
            comparator = new NaturalComparator();
        }

        return new DefaultExternalSort<T>(factory,
                                          maxRecordsInMemory,
                                          maxOpenFiles,
                                          tempDirectory,
                                          comparator);
    }
}
