/*
 * Builds the server's storage, indexing and search services once, when the servlet container
 * initializes this servlet, and publishes them as ServletContext attributes for the REST
 * resources. The Lucene index lives in a .index folder inside the file store directory. The order
 * of construction matters: the file store, index service and hash reference tracker must exist
 * before RepositoryFactory is created from them, and the search service needs both the factory and
 * the index service.
 */
package com.torrotix.vfs.server;

import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.search.IndexService;
import com.torrotix.vfs.search.SearchService;
import com.torrotix.vfs.server.rest.StagingResource;
import com.torrotix.vfs.store.CopyingStagingDirectoryFactory;
import com.torrotix.vfs.store.DirectoryBasedFileStorageAlgorithm;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.HashReferenceTracker;

import java.io.File;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class InitServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(InitServlet.class);
    
    public void init(ServletConfig config) throws ServletException {
        log.info("Initializing Torrotix VFS server...");
        try {
            // These are relative paths, so where the stores land depends on the working directory
            // of the container process.
            File repoDir = new File("repostore");
            File fileStoreDir = new File("filestore");
            File indexDirFile = new File(fileStoreDir, ".index");
            File refCountDir = new File("refstore");
            
            CopyingStagingDirectoryFactory stagingDirectoryFactory = new CopyingStagingDirectoryFactory();
                    
            // Set up file store and index service
            FileStore fileStore = new FileStore(
                    new DirectoryBasedFileStorageAlgorithm(), fileStoreDir, stagingDirectoryFactory);
            Directory indexDir = FSDirectory.open(indexDirFile);
            IndexService indexService = new IndexService(indexDir);
            HashReferenceTracker hashRefTracker = new HashReferenceTracker(refCountDir);
            
            // Set up repository services
            RepositoryFactory repositoryFactory = RepositoryFactory.createRepositoryFactory(
                    repoDir, fileStore, indexService, hashRefTracker);
            
            // Set up query service
            SearchService searchService = new SearchService(repositoryFactory, indexService);
            
            ServletContext context = config.getServletContext();
            // Attribute keys are the class names; FilesResource looks up the FileStore by exactly
            // this key.
            context.setAttribute(FileStore.class.getName(), fileStore);
            context.setAttribute(SearchService.class.getName(), searchService);
            context.setAttribute(RepositoryFactory.class.getName(), repositoryFactory);
            
            StagingResource.startReaper();
            
            log.info("Initialization complete.");
        }
        catch (Exception e) {
            // Any failure, checked or unchecked, is wrapped in ServletException so the container
            // sees initialization fail; attributes already set before the failure stay on the
            // context.
            throw new ServletException("Error during VFS initialization: " + e.getMessage(), e);
        }
    }
}
