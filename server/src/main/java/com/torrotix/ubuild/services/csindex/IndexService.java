package com.torrotix.ubuild.services.csindex;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.LockObtainFailedException;

/**
 * Service for interacting with the search index. Supports adding and removing
 * documents, as well as opening searchers on the index.
 */
class IndexService {

    /**
     * The lucene index directory.
     */
    private final Directory indexDirectory;

    /**
     * Guard for accessing the single instance of the IndexWriter.
     */
    private final IndexWriterGuard guard;

    /**
     * Constructor.
     */
    IndexService(Directory indexDirectory) {
        this.indexDirectory = indexDirectory;
        this.guard = new IndexWriterGuard(indexDirectory);
    }

    /**
     * @return a new IndexSearcher. It is up to the caller to call
     *         {@link IndexSearcher#close()} to avoid resource leaks.
     */
    IndexSearcher getIndexSearcher() throws CorruptIndexException, IOException, InterruptedException {
        // Each call opens a separate searcher. It sees the index as it was when opened, so later
        // adds or deletes need a new searcher.
        return new IndexSearcher(this.indexDirectory);
    }

    IndexWriterGuard getIndexWriterGuard() {
        return this.guard;
    }

    void add(Document doc) throws IOException, CorruptIndexException, InterruptedException {
        // The writer is obtained before the try block. If obtaining it fails, nothing is released,
        // which keeps get and release calls paired.
        IndexWriter indexWriter = this.guard.getIndexWriter();
        try {
            indexWriter.addDocument(doc);
        }
        finally {
            // The last release closes the writer, which commits this change to the index.
            this.guard.releaseWriter();
        }
    }

    void remove(Term[] terms) throws CorruptIndexException, LockObtainFailedException, IOException, InterruptedException {
        IndexWriter indexWriter = this.guard.getIndexWriter();
        try {
            // Deletes every document that matches any of the terms. An empty array deletes
            // nothing.
            indexWriter.deleteDocuments(terms);
        }
        finally {
            this.guard.releaseWriter();
        }
    }

    void remove(Query query) throws CorruptIndexException, LockObtainFailedException, IOException, InterruptedException {
        IndexWriter indexWriter = this.guard.getIndexWriter();
        try {
            // Deletes every document that matches the query.
            indexWriter.deleteDocuments(query);
        }
        finally {
            this.guard.releaseWriter();
        }
    }
}
