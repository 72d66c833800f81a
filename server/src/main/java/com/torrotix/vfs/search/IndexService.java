/*
 * Keeps a Lucene index of every entry of each committed change set, one document per entry, with
 * each value stored and indexed whole so that searches match exact ids, paths and hashes. A single
 * IndexWriter stays open for the service's lifetime, and each change is committed at once so that
 * searchers opened afterwards see it. Writes are synchronized so each change set's documents are
 * committed together.
 */
package com.torrotix.vfs.search;

import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.PathEntry;

import java.io.IOException;
import java.util.UUID;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;

/**
 * A Lucene index of the entries of committed change sets: one document per entry with the
 * untokenized fields repoId, changeSet (hash value), path, name, type and hash (content hash
 * value).
 */
public class IndexService {

    private final Directory directory;
    private final IndexWriter writer;

    public IndexService(Directory directory) throws IOException {
        this.directory = directory;
        // The commit right after opening writes an index even into an empty directory, so
        // getIndexSearcher can open one before the first change set.
        this.writer = new IndexWriter(directory, new IndexWriterConfig(Version.LUCENE_36, new KeywordAnalyzer()));
        writer.commit();
    }

    /**
     * @return a searcher over the committed index; the caller closes it.
     */
    @SuppressWarnings("deprecation")
    public IndexSearcher getIndexSearcher() throws IOException {
        // Opens on the directory, so it sees only what has been committed, not pending writer
        // changes.
        return new IndexSearcher(directory);
    }

    /**
     * Synchronized so that another call's commit cannot publish only part of this change set's
     * documents.
     */
    public synchronized void indexChangeSet(UUID repositoryId, ChangeSet changeSet) throws IOException {
        for (PathEntry entry : changeSet.getEntries()) {
            Document document = new Document();
            add(document, "repoId", repositoryId.toString());
            add(document, "changeSet", changeSet.getHash().getValue());
            add(document, "path", entry.getPath());
            add(document, "name", entry.getName());
            add(document, "type", entry.getType().name());
            if (entry.getContentHash() != null) {
                // Entries without content get no hash field, so a search by hash never finds them.
                add(document, "hash", entry.getContentHash().getValue());
            }
            writer.addDocument(document);
        }
        // One commit per change set makes all its entries visible to new searchers at once.
        writer.commit();
    }

    public synchronized void deleteRepository(UUID repositoryId) throws IOException {
        // Matches by exact repoId term, which works because the field is indexed untokenized.
        writer.deleteDocuments(new Term("repoId", repositoryId.toString()));
        writer.commit();
    }

    private static void add(Document document, String name, String value) {
        // Stored so searchers can read values back, and not analyzed so each value is a single
        // term.
        document.add(new Field(name, value, Field.Store.YES, Field.Index.NOT_ANALYZED));
    }
}
