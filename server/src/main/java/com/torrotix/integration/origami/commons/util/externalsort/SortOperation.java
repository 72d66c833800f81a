package com.torrotix.integration.origami.commons.util.externalsort;

import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;

/**
 * Sorts data from a source file and writes it to a destination file.
 *
 * This class uses temporary files to do the sorting.  It's possible to
 * control the location where these files are written.
 * @param <T> The record type.
 */
final class SortOperation<T> {
    private static final Logger log = Logger.getLogger(
            SortOperation.class);

    // Configuration fields
    private final RecordIOFactory<T> factory;
    private final int maxRecordsInMemory;
    private final int maxOpenFiles;
    private final Comparator<? super T> comparator;

    private final File source;
    private final File destination;
    private final TempFileFactory tempFileFactory;

    /**
     * Files not yet owned by a partition. doSort()'s finally deletes whatever is left in here.
     */
    private ArrayList<File> sectionFiles = new ArrayList<File>();
    private ArrayList<Partition<T>> partitions = new ArrayList<Partition<T>>();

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
    SortOperation(RecordIOFactory<T> factory,
                  int maxRecordsInMemory,
                  int maxOpenFiles,
                  File tempDirectory,
                  Comparator<? super T> comparator,
                  File source,
                  File destination) {
        if (maxRecordsInMemory < 2) {
            throw new IllegalArgumentException();
        }
        if (maxOpenFiles < 2) {
            throw new IllegalArgumentException();
        }

        this.factory = Check.nonNull(factory, "factory");
        this.maxRecordsInMemory = maxRecordsInMemory;
        this.maxOpenFiles = maxOpenFiles;
        this.comparator = Check.nonNull(comparator, "comparator");
        this.source = Check.nonNull(source, "source");
        this.destination = Check.nonNull(destination, "destination");
        // Unlike DefaultExternalSort, this requires a directory. A null one is resolved before
        // this point.
        Check.nonNull(tempDirectory, "tempDirectory");
        this.tempFileFactory = new TempFileFactory(tempDirectory);
    }

    void doSort() throws IOException {
        try {
            split();

            File mergeResult;
            // An empty source produces no section files. The source file itself is then moved to
            // the destination.
            if (sectionFiles.isEmpty()) {
                // Special case if split produced no sections.  This means
                // the source is empty and we can avoid a merge.
                mergeResult = source;
            }
            else {
                mergeResult = merge();
            }

            if (log.isDebugEnabled()) {
                log.debug("Moving merge result "
                        + mergeResult
                        + " to destination "
                        + destination);
            }

            // The destination is replaced only after the complete sorted result exists in a
            // temporary file.
            IO.move(mergeResult, destination);
        }
        finally {
            // A temp file means that this is not the final file and needs to
            // be deleted.
            for (File f : sectionFiles) {
                f.delete();
            }

            // Clean up intermediate partitions or final ones if something fails.
            for (Partition<T> p : partitions) {
                p.deleteFiles();
            }
        }
    }

    /**
     * Reads the source in blocks of maxRecordsInMemory sorting them and
     * writing them back to temporary files.  This provides the foundation
     * for the merge steps.
     *
     */
    private void split() throws IOException {
        long recordCount = 0;

        if (log.isDebugEnabled()) {
            log.debug("Splitting " + source);
        }

        RecordReader<T> sourceReader = factory.newReader(IO.openInput(source));
        try {
            for (;;) {
                if (log.isDebugEnabled()) {
                    log.debug("Reading up to " + maxRecordsInMemory
                            + " records into memory");
                }

                // A new array for every section. Slots past count stay null, so sorting and
                // writing stop at count.
                @SuppressWarnings("unchecked")
                T[] currentSection = (T[])new Object[maxRecordsInMemory];
                int count;
                T record;

                // Try to fill the buffer.
                for (count = 0; count < currentSection.length
                        && (record = sourceReader.read()) != null; count++) {
                    recordCount++;
                    currentSection[count] = record;
                }

                // Handles a completely empty read as opposed to partial read.
                if (count == 0) {
                    break;
                }

                if (log.isDebugEnabled()) {
                    log.debug("Sorting " + count
                            + " records in memory");
                }

                // Sort the partitions contents.
                Arrays.sort(currentSection, 0, count, comparator);

                // Each section file holds at most maxRecordsInMemory records, already sorted.
                File sectionFile = tempFileFactory.newTemporaryFile();
                sectionFiles.add(sectionFile);

                if (log.isDebugEnabled()) {
                    log.debug("Writing " + count
                            + " record section to " + sectionFile);
                }

                RecordWriter<T> writer =
                        factory.newWriter(IO.openOutput(sectionFile));
                try {
                    for (int i = 0; i < count; i++) {
                        writer.write(currentSection[i]);
                    }
                }
                finally {
                    writer.close();
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("Split complete: "
                    + recordCount + " records into "
                    + sectionFiles.size() + " sections");
            }
        }
        finally {
            sourceReader.close();
        }
    }

    /**
     * Partitions everything into n intermediate files and merges them
     * to a single sorted output.
     */
    private File merge() throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Merging " + sectionFiles.size() + " sections");
        }

        // The section files now belong to the partitions. Clearing the list keeps cleanup from
        // deleting them twice.
        partitions = partition(sectionFiles);
        sectionFiles.clear();

        // While we have multiple partitions, merge them to temporary files
        // and the re-partition these.  Once there is only 1 partition,
        // merge it to the final output.
        while (partitions.size() > 1) {
            if (log.isDebugEnabled()) {
                log.debug("Merging " + partitions.size() + " partitions");
            }
            // Example: with maxOpenFiles 5, 10 sections form partitions of 4, 4 and 2. That pass
            // yields 3 files, which make a single final partition.
            for (Partition<T> partition : partitions) {
                File partitionFile = tempFileFactory.newTemporaryFile();
                partition.mergeTo(partitionFile);
                if (log.isDebugEnabled()) {
                    log.debug("Partition merged");
                }
                sectionFiles.add(partitionFile);
                // Inputs are deleted once merged, so each pass keeps roughly one copy of the data
                // on disk.
                partition.deleteFiles();
            }
            partitions = partition(sectionFiles);
            sectionFiles.clear();
        }

        File finalFile = tempFileFactory.newTemporaryFile();
        Partition<T> finalPartition = partitions.get(0);

        if (log.isDebugEnabled()) {
            log.debug("Merging final partition to " + finalFile);
        }
        // The final partition is synced, unlike the intermediate merges.
        finalPartition.mergeToAndSync(finalFile);
        finalPartition.deleteFiles();
        partitions.clear();

        if (log.isDebugEnabled()) {
            log.debug("Merging complete");
        }

        return finalFile;
    }

    /**
     * Partitions the sections into smaller pieces that will be merged in
     * later passes.
     *
     * @param sections The files to group into partitions.
     * @return The created partitions.
     */
    private ArrayList<Partition<T>> partition(ArrayList<File> sections) {
        ArrayList<Partition<T>> partitions = new ArrayList<Partition<T>>();

        // -1 leaves space for the output file, but at least two files per
        // partition so every pass reduces the number of files.
        int partitionSize = Math.max(2, maxOpenFiles - 1);

        // The last partition takes the remainder and may hold only one file, which is then simply
        // moved.
        for (int start = 0; start < sections.size(); start += partitionSize) {
            int end = Math.min(sections.size(), start + partitionSize);

            // A copy, because subList is a view backed by the caller's list, which is cleared
            // right after partitioning.
            ArrayList<File> partitionFiles =
                    new ArrayList<File>(sections.subList(start, end));

            partitions.add(new Partition<T>(maxRecordsInMemory,
                                            factory,
                                            comparator,
                                            partitionFiles));
        }

        return partitions;
    }
}
