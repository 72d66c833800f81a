/*
 * Answers Lucene term queries against the shared index and turns each hit back into a PathEntry.
 * Each public method builds a query on an indexed field (hash, name or type) and hands it to
 * executeSearch. executeSearch takes a searcher from IndexService and runs the query for at most
 * resultCount hits. For each hit it reads the stored repoId, changeSet and path fields, then
 * resolves the repository through RepositoryFactory, the change set by its SHA-256 hash, and the
 * entry by path. The searcher is closed after every search, whether it succeeds or throws.
 */
package com.torrotix.vfs.search;

import com.torrotix.integration.origami.commons.fileutils.filelister.FileType;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.Repository;
import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.StorageConstants;
import com.torrotix.vfs.common.Hash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class SearchService {

    private final static Logger log = Logger.getLogger(SearchService.class);

    private final RepositoryFactory repositoryFactory;
    private final IndexService indexService;
    
    public SearchService(RepositoryFactory repositoryFactory, IndexService indexService) {
        Check.nonNull(repositoryFactory, "repositoryFactory");
        Check.nonNull(indexService, "indexService");
        this.repositoryFactory = repositoryFactory;
        this.indexService = indexService;
    }
    
    /**
     * TermQuery does not analyze its text, so the hash value must match the indexed form exactly.
     */
    public List<PathEntry> searchByHash(Hash hash, int resultCount)
    throws CorruptIndexException, IOException, InterruptedException {
        Term term = new Term("hash", hash.getValue());
        Query query = new TermQuery(term);
        return executeSearch(query, resultCount);
    }
    
    public List<PathEntry> searchByName(String name, int resultCount)
    throws CorruptIndexException, IOException, InterruptedException {
        Term term = new Term("name", name);
        Query query = new TermQuery(term);
        return executeSearch(query, resultCount);
    }
    
    /**
     * Both clauses are MUST, so a hit needs the exact name and a type field equal to the enum
     * constant's name.
     */
    public List<PathEntry> searchByTypeAndName(FileType type, String name, int resultCount)
    throws CorruptIndexException, IOException, InterruptedException {
        Term nameTerm = new Term("name", name);
        Term typeTerm = new Term("type", type.name());
        
        BooleanQuery query = new BooleanQuery();
        query.add(new TermQuery(nameTerm), BooleanClause.Occur.MUST);
        query.add(new TermQuery(typeTerm), BooleanClause.Occur.MUST);
        
        return executeSearch(query, resultCount);
    }

    /**
     * Results keep Lucene's score order because scoreDocs is walked in sequence; fewer than
     * resultCount entries come back when fewer documents match.
     */
    private List<PathEntry> executeSearch(Query query, int resultCount)
    throws CorruptIndexException, IOException, InterruptedException {
        IndexSearcher searcher = indexService.getIndexSearcher();
        try {
            if (log.isDebugEnabled()) {
                log.debug("Executing query \"" + query + "\" for " + resultCount + " results");
            }
            long queryStart = System.currentTimeMillis();
            TopDocs top = searcher.search(query, resultCount);
            long queryDuration = (System.currentTimeMillis() - queryStart);
            if (log.isDebugEnabled()) {
                log.debug("Query completed in " + queryDuration + "ms");
            }
            
            List<PathEntry> result = new ArrayList<PathEntry>();
            for (ScoreDoc doc : top.scoreDocs) {
                Document document = searcher.doc(doc.doc);
                UUID repositoryId = UUID.fromString(document.get("repoId"));
                String csHashValue = document.get("changeSet");
                // The stored changeSet field holds only the hash value text, so the algorithm name
                // and the default encoding are supplied here to rebuild the Hash.
                Hash csHash = new Hash("SHA-256", csHashValue,
                        StorageConstants.DEFAULT_ENCODING);
                // Every hit costs a stored-document load plus a repository lookup and a change set
                // lookup, so large resultCount values multiply this work.
                Repository repository = repositoryFactory.getRepository(repositoryId);
                ChangeSet changeSet = repository.getChangeSetByHash(csHash);
                
                String path = document.get("path");
                PathEntry entry = changeSet.getEntry(path);
                
                result.add(entry);
            }
            return result;
        }
        finally {
            // Closing in finally releases the searcher even when the search or one of the lookups
            // throws.
            searcher.close();
        }
    }
}
