/*
 * Keeps a Lucene index on local disk with two kinds of documents: one project document per
 * originating workflow (type "A") or CodestationProject (type "C"), and one artifact document per
 * hashed file in each published artifact set of a build life. Artifact documents share their
 * project's projectId but also carry a buildLifeId, and that field is how queries tell the two
 * kinds apart. All writes and searches go through one IndexService, which hands out a guarded
 * IndexWriter and IndexSearchers. Searches read stored fields back into ProjectResult or
 * BuildLifeResult. A full rebuild runs on a background thread that clears the index and then
 * re-adds projects, CodestationBuildLife artifacts, workflows and BuildLife artifacts, in that
 * order.
 */
package com.torrotix.ubuild.services.csindex;

import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.codestation2.domain.project.CodestationProjectFactory;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.codestation.CodestationFileAccess;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.Repository;
import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Index;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class
LocalCodestationIndexService
extends CodestationIndexService {
    /**
     * Property read from a CodestationProject and added to its keywords; workflows read a property
     * spelled the same way through a literal in indexWorkflow.
     */
    protected static final String PROPERTY_KEYWORDS = "keywords";

    /**
     * Runnable class used to rebuild the index in a separate thread.
     */
    private class
    IndexRebuilder
    implements Runnable {
        /**
         * A system UnitOfWork is created for this thread before any factory call. The finally
         * block closes it and clears the rebuilding flag whether the rebuild succeeds or fails, so
         * rebuildIndex can start again afterwards.
         */
        @Override
        public void
        run() {
            try {
                UnitOfWork.createSystemUnitOfWork();

                
                log.info("Rebuilding Codestation Search Index...");
                long start = System.currentTimeMillis();
                
                // deleteAll removes every document of both kinds. The writer is released before
                // the index passes run because each of them obtains the guard again for its own
                // writes.
                IndexWriterGuard guard = indexService.getIndexWriterGuard();
                IndexWriter writer = guard.getIndexWriter();
                try {
                    writer.deleteAll();
                }
                finally {
                    guard.releaseWriter();
                }
                
                // now index everything
                indexAllCodestationProjects();
                
                // CodestationBuildLife instances get artifact documents for every published set.
                // BuildLife artifacts come last, after the workflow project documents.
                indexAllCodestationBuildLives();
                
                indexAllWorkflows();
                
                indexAllBuildLives();
                
                long end = System.currentTimeMillis();
                log.info("Rebuilt Codestation Search Index in " + (end - start) + " ms.");
            }
            catch (Exception e) {
                // This exception is thrown on the rebuilder thread, so it never reaches the caller
                // of rebuildIndex; it ends the thread once the finally block has reset the state.
                throw new IndexException("Error rebuilding index.", e);
            }
            finally {
                rebuilding.set(false);
                if (UnitOfWork.hasCurrent()) {
                    UnitOfWork.getCurrent().close();
                }
            }
        }
    }

    /**
     * True while a rebuild thread is running. It is set only by the compareAndSet in rebuildIndex
     * and cleared only in IndexRebuilder.run's finally block.
     */
    private final AtomicBoolean rebuilding = new AtomicBoolean();
    /**
     * Owns the Lucene directory; every add, remove and search in this class goes through it.
     */
    private final IndexService indexService;
    
    
    /**
     * Create a new index service, storing its files in the provided directory.
     * @throws IOException 
     */
    public
    LocalCodestationIndexService(File indexDirFile)
    throws IOException {
        // Throws IOException if the folder cannot be opened as a Lucene directory.
        FSDirectory fsDir = FSDirectory.open(indexDirFile);
        indexService = new IndexService(fsDir);
    }

    /**
     * Starts rebuilding the whole index in a background daemon thread.
     */
    public void
    rebuildIndex()
    throws IndexException {
        // The check and the set are one atomic step, so two concurrent callers start at most one
        // thread and the other one gets an IndexException.
        if (rebuilding.compareAndSet(false, true)) {
            Thread rebuilderThread = new Thread(new IndexRebuilder(), "CodestationIndexServiceRebuilder");
            // A daemon thread does not keep the JVM running at shutdown, even if the rebuild is
            // unfinished.
            rebuilderThread.setDaemon(true);
            rebuilderThread.start();
        }
        else {
            throw new IndexException("Rebuilding already in process. Please wait until complete.");
        }
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.ubuild.services.csindex.CodestationIndexService#indexWorkflow(com.torrotix.ubuild.domain.workflow.Workflow)
     */
    @Override
    public void
    indexWorkflow(Workflow workflow)
    throws IndexException {
        // index only the source
        if (workflow.isOriginating()) {
            // A non-originating workflow skips this block, and the method returns without touching
            // the index.
            try {
                // rebuild the index doc for this project
                String id = getProjectIdForWorkflow(workflow);
                // Removing first makes re-indexing a replace, not a duplicate. The artifact
                // documents of this workflow's build lives share the projectId and are kept.
                indexService.remove(projectDocumentQuery(id));
                
                // For a project "Web" with workflow "Main" the name is "Web: Main"; for project id
                // 12 and workflow id 7 the id above is "12/7".
                String name = getProjectNameForWorkflow(workflow);
                // Workflow project documents always get the root folder and an empty stamps value;
                // only CodestationProject documents list real stamps.
                String folder = "/";
                String stamps = "";
                // Only workflow project documents carry a templateId field.
                String templateId = workflow.getProject().getTemplate().getId().toString();
    
                // build the keyword list...start with the workflow name, append keyword value,
                // project description, and workflow description.
                StringBuilder keywords = new StringBuilder();
                // append skips empty values, so a missing keywords property or description adds
                // neither text nor extra spaces.
                append(keywords, name);
                PropertyValue keywordsPropValue = workflow.getPropertyValue("keywords");
                if (keywordsPropValue != null) {
                    append(keywords, keywordsPropValue.getValue());
                }
                append(keywords, workflow.getProject().getDescription());
                append(keywords, workflow.getDescription());
    
                log.debug("Indexing " + name);
                Document doc = new Document();
                // projectName and keywords are ANALYZED so they are tokenized for
                // searchProjectsByKeyword. Ids and type are NOT_ANALYZED so a TermQuery must match
                // the exact stored text.
                doc.add(new Field("type", "A", Store.YES, Index.NOT_ANALYZED));
                doc.add(new Field("projectName", name, Store.YES, Index.ANALYZED));
                doc.add(new Field("projectFolder", folder, Store.YES, Index.NOT_ANALYZED));
                doc.add(new Field("projectId", id, Store.YES, Index.NOT_ANALYZED));
                doc.add(new Field("keywords", keywords.toString(), Store.YES, Index.ANALYZED));
                doc.add(new Field("stamps", stamps, Store.YES, Index.NOT_ANALYZED));
                doc.add(new Field("templateId", templateId, Store.YES, Index.NOT_ANALYZED));
                indexService.add(doc);
                
            }
            catch (Exception e) {
                // Any failure in this block is wrapped in an IndexException with the original
                // cause attached.
                throw new IndexException("Error indexing Anthill project.", e);
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.ubuild.services.csindex.CodestationIndexService#deleteWorkflow(com.torrotix.ubuild.domain.workflow.Workflow)
     */
    @Override
    public void
    deleteWorkflow(Workflow workflow)
    throws IndexException {
        try {
            // remove the index doc for this project
            String id = getProjectIdForWorkflow(workflow);
            // The term matches on projectId alone, so it removes both the project document and
            // every artifact document of this workflow's build lives. Unlike indexWorkflow, this
            // runs for non-originating workflows too.
            Term[] removalTerms = new Term[] { new Term("projectId", id) };
            indexService.remove(removalTerms);
            
        }
        catch (Exception e) {
            throw new IndexException("Error indexing Anthill project.", e);
        }
    }

    /* (non-Javadoc)
     * @see com.torrotix.ubuild.services.csindex.CodestationIndexService#indexBuildLife(com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife, java.lang.String)
     */
    @Override
    public void
    indexBuildLife(CodestationCompatibleBuildLife buildLife, String set)
    throws IndexException {
        try {
            String projectId;
            String projectName;
            String projectFolder;
            String fileType;
            boolean ignore = false;
            // fileType repeats the type of the owning project document, "A" or "C", so artifact
            // hits can be tied back to the right kind of project.
            if (buildLife instanceof BuildLife) {
                BuildLife ahpBuildLife = (BuildLife) buildLife;
                Workflow workflow = ahpBuildLife.getProfile().getWorkflow();
                projectId = getProjectIdForWorkflow(workflow);
                projectName = getProjectNameForWorkflow(workflow);
                projectFolder = "/";
                fileType = "A";
                // Preflight, inactive or archived BuildLife instances get no artifact documents,
                // and any existing documents for them are left as they are; CodestationBuildLife
                // instances are never skipped here.
                ignore = ahpBuildLife.isPreflight() || ahpBuildLife.isInactive() || ahpBuildLife.isArchived();
            }
            else if (buildLife instanceof CodestationBuildLife) {
                CodestationBuildLife csBuildLife = (CodestationBuildLife) buildLife;
                CodestationProject project = csBuildLife.getProject();
                projectId = project.getId().toString();
                projectName = project.getName();
                projectFolder = "/";
                fileType = "C";
            }
            else {
                // Any other implementation is rejected, and the catch below rethrows this as an
                // IndexException.
                throw new Exception("Unrecognized build life type: " + buildLife);
            }
            
            if (!ignore) {
                indexBuildLifeArtifacts(buildLife, set, projectId, projectName, projectFolder, fileType);
            }
            
        }
        catch (Exception e) {
            throw new IndexException("Error indexing published artifacts.", e);
        }
    }

    /* (non-Javadoc)
     * @see com.torrotix.ubuild.services.csindex.CodestationIndexService#deleteBuildLife(com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife)
     */
    @Override
    public void
    deleteBuildLife(CodestationCompatibleBuildLife buildLife)
    throws IndexException {
        try {
            // Only artifact documents have a buildLifeId, so project documents stay in place; the
            // artifacts of every set of this build life go at once.
            Term[] removalTerms = new Term[] { new Term("buildLifeId", buildLife.getId().toString()) };
            indexService.remove(removalTerms);
            
        }
        catch (Exception e) {
            throw new IndexException("Error indexing Anthill published artifacts.", e);
        }
    }

    /* (non-Javadoc)
     * @see com.torrotix.ubuild.services.csindex.CodestationIndexService#indexCodestationProject(com.torrotix.codestation2.domain.project.CodestationProject)
     */
    @Override
    public void
    indexCodestationProject(CodestationProject project)
    throws IndexException {
        try {
            String id = project.getId().toString();
            // Codestation project ids have no "/", so this query cannot match a workflow project's
            // composite id. The artifact documents of its build lives are kept.
            indexService.remove(projectDocumentQuery(id));
            
            String name = project.getName();
            String folder = "/";

            StringBuilder keywords = new StringBuilder();
            append(keywords, name);
            append(keywords, project.getPropertyValue(PROPERTY_KEYWORDS));
            append(keywords, project.getDescription());
            
            // Every build life of the project is loaded so that each stamp becomes a repeated
            // "stamps" field, which toProjectResultList reads back with getValues.
            CodestationBuildLifeFactory bsf = CodestationBuildLifeFactory.getInstance();
            CodestationBuildLife[] buildLives = bsf.restoreAllForProject(project);
            

            log.debug("Indexing " + name);
            Document doc = new Document();
            doc.add(new Field("type", "C", Store.YES, Index.NOT_ANALYZED));
            doc.add(new Field("projectName", name, Store.YES, Index.ANALYZED));
            doc.add(new Field("projectFolder", folder, Store.YES, Index.NOT_ANALYZED));
            doc.add(new Field("projectId", id, Store.YES, Index.NOT_ANALYZED));
            doc.add(new Field("keywords", keywords.toString(), Store.YES, Index.ANALYZED));
            // A project with no build lives gets no stamps field at all.
            for (CodestationBuildLife buildLife : buildLives) {
                doc.add(new Field("stamps", buildLife.getStamp(), Store.YES, Index.NOT_ANALYZED));
            }
            indexService.add(doc);
            
        }
        catch (Exception e) {
            throw new IndexException("Error indexing Codestation project.", e);
        }
    }
    
    /**
     * Joins the non-empty values with single spaces. For example, appending "Web", then null, then
     * "docs" to an empty builder gives "Web docs".
     */
    private void
    append(StringBuilder sb, String value) {
        if (!StringUtil.isEmpty(value)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(value);
            
        }
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.ubuild.services.csindex.CodestationIndexService#deleteCodestationProject(com.torrotix.codestation2.domain.project.CodestationProject)
     */
    @Override
    public void
    deleteCodestationProject(CodestationProject project)
    throws IndexException {
        try {
            // Removes the project document together with every artifact document of the project's
            // build lives, since all of them share this projectId.
            String id = project.getId().toString();
            Term[] removalTerms = new Term[] { new Term("projectId", id) };
            indexService.remove(removalTerms);
            
        }
        catch (Exception e) {
            throw new IndexException("Error indexing Codestation project.", e);
        }
    }

    /* (non-Javadoc)
     * @see com.torrotix.ubuild.services.csindex.CodestationIndexService#searchBuildLivesByHash(java.lang.String)
     */
    @Override
    public List<BuildLifeResult>
    searchBuildLivesByHash(String hash)
    throws Exception {
        // The hash is uppercased because the TermQuery must match the stored NOT_ANALYZED text
        // exactly; for example, "ab12" is looked up as "AB12".
        Term term = new Term("hashcode", hash.toUpperCase());
        Query query = new TermQuery(term);
        
        // Integer.MAX_VALUE asks for every hit, and the list comes back in score order.
        List<Document> docs = executeSearch(query, Integer.MAX_VALUE);
        
        List<BuildLifeResult> results = new ArrayList<BuildLifeResult>(docs.size());
        for (Document doc : docs) {
            // The stamp is null when the build life had no stamp at the time it was indexed.
            BuildLifeResult buildLife = new BuildLifeResult(
                    doc.get("type"),
                    doc.get("projectName"),
                    doc.get("projectFolder"),
                    doc.get("projectId"),
                    doc.get("buildLifeId"),
                    doc.get("set"),
                    doc.get("stamp"),
                    doc.get("path"),
                    doc.get("hashcode"));
            results.add(buildLife);
        }
        return results;
    }    
    
    /* (non-Javadoc)
     * @see com.torrotix.ubuild.services.csindex.CodestationIndexService#searchProjectsById(java.lang.String)
     */
    @Override
    public ProjectResult
    searchProjectsById(String id)
    throws Exception {
        // Stays null when no project document has this id. Both kinds of id use the same query, so
        // "12/7" finds a workflow project and "12" finds a CodestationProject.
        ProjectResult result = null;
        
        Query query = projectDocumentQuery(id);
        // Only the highest-scoring project document with this projectId is read.
        List<Document> docs = executeSearch(query, 1);
        
        List<ProjectResult> results = toProjectResultList(docs);
        if (!results.isEmpty()) {
            result = results.get(0);
        }

        return result;
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.ubuild.services.csindex.CodestationIndexService#searchProjectsByKeyword(java.lang.String)
     */
    @Override
    public List<ProjectResult>
    searchProjectsByKeyword(String keyword)
    throws Exception {
        // The input is parsed as Lucene query syntax against the keywords field, so operators,
        // quotes and wildcards in it take effect. Leading wildcards such as "*foo" are allowed
        // explicitly, and a malformed query throws from parse.
        Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
        QueryParser parser = new QueryParser(Version.LUCENE_30, "keywords", analyzer);
        parser.setAllowLeadingWildcard(true);
        Query query = parser.parse(keyword);
        // Artifact documents also have a keywords field made of the filename and hash, so a hit on
        // a file is turned into a ProjectResult for that file's project.
        List<Document> docs = executeSearch(query, Integer.MAX_VALUE);
        return toProjectResultList(docs);
    }
    
    /**
     * Keeps the first document for each type plus projectId key, for example "A12/7", in the order
     * given, so the highest-scoring hit for each project wins. Stamps come from the "stamps"
     * field, which artifact documents do not have.
     */
    private List<ProjectResult>
    toProjectResultList(List<Document> docs)
    throws PersistenceException {
        // The docs should already be a list of distinct projects, don't allow duplicates
        List<ProjectResult> results = new ArrayList<ProjectResult>(docs.size());
        if (docs.size() > 0) {
            List<String> foundIds = new ArrayList<String>();
            for (Document doc : docs) {
                if (!foundIds.contains(doc.get("type") + doc.get("projectId"))) {
                    ProjectResult project = new ProjectResult(
                            doc.get("type"),
                            doc.get("projectName"),
                            doc.get("projectFolder"),
                            doc.get("projectId"),
                            doc.getValues("stamps"));
                    foundIds.add(doc.get("type") + doc.get("projectId"));
                    results.add(project);
                }
            }

        }
        return results;
    }
   
    /**
     * Runs the query with at most maxResults hits and loads each hit's stored fields while the
     * searcher is still open. The finally block closes the searcher even when search or loading
     * throws.
     */
    private List<Document>
    executeSearch(Query query, int maxResults)
    throws Exception {
        IndexSearcher searcher = indexService.getIndexSearcher();
        try {
            if (log.isDebugEnabled()) {
                log.debug("Executing query \"" + query + "\" for " + maxResults + " results");
            }
            long queryStart = System.currentTimeMillis();
            TopDocs top = searcher.search(query, maxResults);     
            long queryDuration = System.currentTimeMillis() - queryStart;
            if (log.isDebugEnabled()) {
                log.debug("Query completed in " + queryDuration + "ms");
            }
            
            List<Document> result = new ArrayList<Document>();
            for (ScoreDoc doc : top.scoreDocs) {
                Document document = searcher.doc(doc.doc);
                result.add(document);
            }
            return result;
        }
        finally {
            searcher.close();
        }
    }
    
    /**
     * Adds all Codestation projects to the index.
     * @throws PersistenceException
     */
    private void 
    indexAllCodestationProjects() 
    throws PersistenceException {
        // indexCodestationProject removes each project's old document before adding the new one,
        // and any IndexException it throws ends the whole rebuild.
        CodestationProjectFactory csFactory = CodestationProjectFactory.getInstance();
        CodestationProject[] csProjects = csFactory.restoreAllCodestation();
        for (CodestationProject csProject : csProjects) {
            indexCodestationProject(csProject);
        }
    }
    
    /**
     * Adds all Codestation build lives to the index.
     * @throws PersistenceException
     */
    private void 
    indexAllCodestationBuildLives() 
    throws PersistenceException {
        CodestationBuildLifeFactory csBuildLifeFactory = CodestationBuildLifeFactory.getInstance();
        CodestationBuildLife[] csBuildLives = csBuildLifeFactory.restoreAll();
        for (CodestationBuildLife csBuildLife : csBuildLives) {
            // This single-argument overload indexes every published artifact set of the build
            // life.
            indexBuildLife(csBuildLife);
        }
    }
    
    /**
     * Adds all active originating workflows to the index.
     * @throws PersistenceException
     */
    private void 
    indexAllWorkflows() 
    throws PersistenceException {
        WorkflowFactory workflowFactory = WorkflowFactory.getInstance();
        // Only the active workflows are loaded, and of those only originating ones produce project
        // documents.
        Workflow[] workflows = workflowFactory.restoreAllActive();
        for (Workflow workflow : workflows) {
            // index only the source
            if (workflow.isOriginating()) {
                indexWorkflow(workflow);
            }
        }
    }
    
    /**
     * Adds all active build lives to the index.
     * @throws PersistenceException
     */
    private void 
    indexAllBuildLives() 
    throws PersistenceException {
        BuildLifeFactory buildLifeFactory = BuildLifeFactory.getInstance();
        BuildLife[] buildLives = buildLifeFactory.restoreAll();
        for (BuildLife buildLife : buildLives) {
            // Inactive build lives are skipped here. indexBuildLife(buildLife, set) additionally
            // skips preflight and archived ones.
            if (buildLife.isActive()) {
                indexBuildLife(buildLife);
            }
        }
    }
    
    /**
     * Asks CodestationFileAccess for the names of the published artifact sets and indexes each set
     * in turn. A failure in any set stops the loop and is wrapped in an IndexException.
     */
    private void
    indexBuildLife(CodestationCompatibleBuildLife buildLife)
    throws IndexException {
        
        try {
            CodestationFileAccess codestation = new CodestationFileAccess();
            for (String set : codestation.getPublishedArtifactSets(buildLife)) {
                indexBuildLife(buildLife, set);
            }
        }
        catch (Exception e) {
            throw new IndexException("Error indexing build life.", e);
        }
    }

    /**
     * Adds the published artifacts of the given set for the specified build life into the index.
     * 
     * @throws Exception
     */
    private void
    indexBuildLifeArtifacts(CodestationCompatibleBuildLife buildLife, String set, String projectId, 
            String projectName, String projectFolder, String fileType)
    throws Exception {
        // Reads only the latest change set of the build life's repository. A null change set adds
        // no documents, and the repository is closed in the outer finally in every case.
        log.debug("Indexing " + buildLife.getId() + " [" + set + "] of " + projectName);
        
        Repository repository = buildLife.getCodestationRepository();
        try {
            ChangeSet changeSet = repository.getLatestChangeSet();
            if (changeSet != null) {
                // The writer is held for the whole entry loop and released in the finally block,
                // even if addDocument throws partway through.
                IndexWriterGuard guard = indexService.getIndexWriterGuard();
                IndexWriter writer = guard.getIndexWriter();
                try {
                    for (PathEntry entry : changeSet.getEntries()) {
                        Hash hash = entry.getContentHash();
                        // Entries without a content hash, or outside this set's folder, get no
                        // document here.
                        if (hash != null && entry.getPath().startsWith(set + "/")) {
                            String filename = entry.getName();
                            String hashStr = trimHash(hash.toString());
                            // Putting the filename and the trimmed hash into keywords lets keyword
                            // search find a file by either one.
                            String keywords = filename + " " + hashStr;
                
                            Document doc = new Document();
                            doc.add(new Field("type", fileType, Store.YES, Index.NOT_ANALYZED));
                            doc.add(new Field("path", entry.getPath(), Store.YES, Index.NOT_ANALYZED));
                            doc.add(new Field("hashcode", hashStr, Store.YES, Index.NOT_ANALYZED));
                            doc.add(new Field("projectId", projectId, Store.YES, Index.NOT_ANALYZED));
                            // Unlike on project documents, projectName here is NOT_ANALYZED and so
                            // is stored as one exact term.
                            doc.add(new Field("projectName", projectName, Store.YES, Index.NOT_ANALYZED));
                            doc.add(new Field("projectFolder", projectFolder, Store.YES, Index.NOT_ANALYZED));
                            doc.add(new Field("buildLifeId", buildLife.getId().toString(), Store.YES, Index.NOT_ANALYZED));
                            doc.add(new Field("keywords", keywords, Store.YES, Index.ANALYZED));
                            // A null stamp leaves the field out, so doc.get("stamp") returns null
                            // in searchBuildLivesByHash.
                            String stamp = buildLife.getLatestStampValue();
                            if (stamp != null) {
                                doc.add(new Field("stamp", buildLife.getLatestStampValue(), Store.YES, Index.NOT_ANALYZED));
                            }
                            doc.add(new Field("set", set, Store.YES, Index.NOT_ANALYZED));

                            writer.addDocument(doc);
                        }
                    }
                }
                finally {
                    guard.releaseWriter();
                }
            }
        }
        finally {
            repository.close();
        }
    }
    
    /**
     * Matches the project document with this projectId, not the artifact documents sharing it;
     * only those carry a buildLifeId.
     */
    private Query
    projectDocumentQuery(String id) {
        BooleanQuery query = new BooleanQuery();
        query.add(new TermQuery(new Term("projectId", id)), Occur.MUST);
        // The open range with both bounds null matches any document that has a buildLifeId term;
        // MUST_NOT excludes those documents from the projectId match.
        query.add(new TermRangeQuery("buildLifeId", null, null, true, true), Occur.MUST_NOT);
        return query;
    }
    
    private String
    getProjectIdForWorkflow(Workflow workflow) {
        // Composite id "projectId/workflowId"; for example, project 12 with workflow 7 gives
        // "12/7".
        return workflow.getProject().getId() + "/" + workflow.getId();
        
    }
    
    private String
    getProjectNameForWorkflow(Workflow workflow) {
        return workflow.getProject().getName() + ": " + workflow.getName();
        
    }
    
    private String
    trimHash(String hash) {
        // Keeps the text between the first "{" and the last "}", so "X{ABC}" becomes "ABC". A
        // string without "}" makes substring throw, and indexBuildLife wraps that in an
        // IndexException.
        return hash.substring(hash.indexOf("{")+1, hash.lastIndexOf("}"));
    }
}
