package com.torrotix.integration.origami.commons.util.externalsort;

import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * A single partition of sorted files that is to be merged.
 *
 * At most <code>maxRecordsInMemory</code> records are buffered at a time,
 * shared among the files. All the files are opened at the same time.
 *
 */
class Partition<T> {
    /**
     * Owns its file list: a merge consumes the files, and deleteFiles() removes them and empties
     * the list.
     */
    private static final Logger log = Logger.getLogger(Partition.class);

    private final int maxRecordsInMemory;
    private final RecordIOFactory<T> factory;
    private final Comparator<? super T> comparator;
    private final ArrayList<File> files;

    Partition(int maxRecordsInMemory,
              RecordIOFactory<T> factory,
              Comparator<? super T> comparator,
              ArrayList<File> files) {
        Check.nonNull(files, "files");

        if (files.size() == 0) {
            throw new IllegalArgumentException();
        }

        // Every file must be able to buffer at least one record within the shared memory limit.
        if (maxRecordsInMemory < files.size()) {
            throw new IllegalArgumentException();
        }

        this.maxRecordsInMemory = maxRecordsInMemory;
        this.factory = Check.nonNull(factory, "factory");
        this.comparator = Check.nonNull(comparator, "comparator");
        this.files = files;
    }

    /**
     * Deletes all the files referenced by this partition.
     */
    public void deleteFiles() {
        if (log.isDebugEnabled()) {
            log.debug("Removing intermediate files");
        }

        // Removing each entry from the list means a later cleanup call does not touch these files
        // again.
        for (Iterator<File> i = files.iterator(); i.hasNext();) {
            File file = i.next();
            file.delete();
            i.remove();
        }
    }

    /**
     * Merges all the files that belong to this partition and writes them
     * to the destination file, syncing the output file afterwards.
     *
     * @param outputFile The destination.
     * @throws IOException
     */
    public void mergeToAndSync(File outputFile) throws IOException {
        if (files.size() == 1) {
            // Special case merging 1 file means a move/rename operation.
            if (log.isDebugEnabled()) {
                log.debug("Moving one file to " + outputFile);
            }
            // With one input there is nothing to merge, so the file is moved as is. A move does
            // not go through the sync used for merged output.
            IO.move(files.get(0), outputFile);
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("Merging (and syncing) "
                    + files.size()
                    + " files to "
                    + outputFile);
            }
            // The final output is synced so the sorted data is on disk before it is moved to the
            // destination.
            mergeTo(IO.openOutputSync(outputFile));
        }
    }

    /**
     * Merges all the files that belong to this partition and writes them
     * to the destination file.
     *
     * @param outputFile The destination.
     * @throws IOException
     */
    public void mergeTo(File outputFile) throws IOException {
        if (files.size() == 1) {
            // Special case merging 1 file means a move/rename operation.
            if (log.isDebugEnabled()) {
                log.debug("Moving one file to " + outputFile);
            }
            IO.move(files.get(0), outputFile);
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("Merging " + files.size() + " files to " + outputFile);
            }
            mergeTo(IO.openOutput(outputFile));
        }
    }

    /**
     * Merges all the files into the provided stream.
     *
     * @param output The destination for the data.
     * @throws IOException
     */
    private void mergeTo(OutputStream output) throws IOException {
        RecordWriter<T> writer = factory.newWriter(output);
        try {
            ArrayList<RecordBuffer<T>> buffers = new ArrayList<RecordBuffer<T>>();
            // Buffers start at one record each until those that hold data are known. After that,
            // the memory quota is shared out among them.
            try {
                // Opens all the files.
                for (File file : files) {
                    RecordReader<T> reader = factory.newReader(
                            IO.openInput(file));
                    RecordBuffer<T> buffer =
                            new RecordBuffer<T>(1, reader);
                    buffers.add(buffer);
                }

                // Makes sure all the buffer have valid data and removes any
                // buffers/files that don't.
                for (int i = 0; i < buffers.size(); i++) {
                    RecordBuffer<T> buffer = buffers.get(i);
                    if (!buffer.moveNext()) {
                        buffers.remove(i);
                        i--;
                        buffer.close();
                    }
                }

                // Example: 65536 records across 4 buffers gives 16384 each. When one buffer is
                // exhausted, the remaining 3 get 21845 each.
                redistributeBufferSpace(buffers);

                // The main loop, finds the "smallest" value and writes it out
                // to the stream.  When a buffer is exhausted, it is removed
                // and closed, the loop continues until there are no files left.
                while (!buffers.isEmpty()) {
                    int min = min(buffers);
                    RecordBuffer<T> minBuffer = buffers.get(min);
                    // Each input file is sorted, so the smallest current record over all buffers
                    // is the next record in the merged output.
                    writer.write(minBuffer.current());

                    if (!minBuffer.moveNext()) {
                        buffers.remove(min);
                        minBuffer.close();
                        // Exhausted buffers are closed as they are removed, so the finally block
                        // only closes those still open.
                        redistributeBufferSpace(buffers);
                    }
                }
            }
            finally {
                // Close all the remaining buffers.
                for (RecordBuffer<T> buffer : buffers) {
                    if (buffer != null) {
                        IO.close(buffer);
                    }
                }
            }
        }
        finally {
            // Closed in an outer finally so the writer is released even if opening or reading an
            // input fails.
            writer.close();
        }
    }

    /**
     * Redistributes number of records than can be read up to from each file
     * among the remaining buffers.
     *
     * @param buffers The buffers to redistribute the record quota to.
     */
    private void redistributeBufferSpace(ArrayList<RecordBuffer<T>> buffers) {
        // Math.max keeps each share at 1 or more, which setMaxRecords requires. An empty list
        // skips the loop, so there is never a division by zero.
        for (RecordBuffer<T> buffer : buffers) {
            buffer.setMaxRecords(
                    Math.max(1, maxRecordsInMemory / buffers.size()));
        }
    }

    /**
     * Finds the buffer with the lowest value and returns its index.
     *
     * @param buffers The list of buffers to find the min value from.
     * @return The position of the buffer with the smallest value.
     */
    private int min(ArrayList<RecordBuffer<T>> buffers) {
        // Precondition: the list is non-empty and every buffer has a current record.
        int min = 0;
        T minItem = buffers.get(0).current();

        for (int i = 1; i < buffers.size(); i++) {
            T item = buffers.get(i).current();
            // Strict comparison keeps ties on the earliest buffer, so equal records come out in
            // partition file order.
            if (comparator.compare(item, minItem) < 0) {
                min = i;
                minItem = item;
            }
        }

        return min;
    }
}
