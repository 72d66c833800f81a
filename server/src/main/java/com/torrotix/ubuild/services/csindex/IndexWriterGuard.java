package com.torrotix.ubuild.services.csindex;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.Version;

/**
 * Guard for synchronizing all calls to (un)load an {@link IndexWriter}. This
 * ensures that the {@link IndexWriter} is only open when necessary.
 * 
 * {@link #getIndexWriter()} and {@link #releaseWriter()} must be called in
 * matching pairs. Failure to do so will cause this class to behave
 * incorrectly.
 */
final class IndexWriterGuard {

    /**
     * The lock used to synchronize access to this class.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * The index directory.
     */
    private final Directory indexDirectory;

    /**
     * The number of calls to {@link #getIndexWriter()} not yet released.
     */
    private int useCount;

    /**
     * The index writer.
     */
    private IndexWriter indexWriter;

    /**
     * Constructor.
     */
    IndexWriterGuard(Directory indexDirectory) {
        this.indexDirectory = indexDirectory;
    }

    /**
     * Gets access to the only {@link IndexWriter} for a particular index. If
     * the {@link IndexWriter} is already loaded, will just return it.
     * Otherwise, will load a new instance and then return it.
     * 
     * Call {@link #releaseWriter()} when you are done with the
     * {@link IndexWriter}.
     * 
     * @return the index writer.
     * @throws IOException if there is an I/O error.
     */
    IndexWriter getIndexWriter() throws CorruptIndexException, LockObtainFailedException, IOException, InterruptedException {
        // The wait can be interrupted. If interrupted, no use is counted, so the caller must not
        // release.
        this.lock.lockInterruptibly();
        try {
            // Invariant: a writer exists exactly when useCount > 0.
            assert (this.useCount == 0 && this.indexWriter == null) ||
                    (this.useCount > 0 && this.indexWriter != null);
            if (this.indexWriter == null) {
                // If opening fails, useCount is not raised and the writer stays null.
                this.indexWriter = newIndexWriter();
            }
            this.useCount++;
            return this.indexWriter;
        }
        finally {
            this.lock.unlock();
        }
    }

    /**
     * Releases the index writer, closing it once no caller holds it. Upon
     * calling this, there should have been a matching call to
     * {@link #getIndexWriter()}.
     * 
     * @throws IOException if there is an I/O error.
     */
    void releaseWriter() throws CorruptIndexException, IOException {
        // This lock cannot be interrupted, so a paired release always runs. Otherwise the count
        // would stay raised and the writer would never close.
        this.lock.lock();
        try {
            // An unmatched release fails here instead of driving the count negative.
            if (this.useCount <= 0 || this.indexWriter == null) {
                throw new IllegalStateException();
            }
            this.useCount--;
            if (this.useCount == 0) {
                // Opening and closing happen under the lock, so other callers wait until they
                // finish.
                try {
                    this.indexWriter.close();
                }
                finally {
                    // Cleared even if close fails, so the next get opens a fresh writer.
                    this.indexWriter = null;
                }
            }
        }
        finally {
            this.lock.unlock();
        }
    }

    private IndexWriter newIndexWriter() throws CorruptIndexException, LockObtainFailedException, IOException {
        // Changing the analyzer or its version changes how new documents are tokenized compared
        // with those already indexed.
        Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
        // LIMITED indexes only the first 10,000 terms of each field.
        return new IndexWriter(this.indexDirectory, analyzer, IndexWriter.MaxFieldLength.LIMITED);
    }
}
