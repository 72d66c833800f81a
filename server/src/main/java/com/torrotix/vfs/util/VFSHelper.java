/*
 * Keeps one process-wide registry of file stores and repository factories, both keyed by name.
 * registerVFSRepository fills the registry and the two getters read it. Registration builds the
 * file store first because the repository factory is created with it, along with the optional
 * index service and the reference tracker, so both maps hold the same store for one name. All
 * three methods synchronize on the single instance, so a lookup never runs in the middle of a
 * registration.
 */
package com.torrotix.vfs.util;

import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.search.IndexService;
import com.torrotix.vfs.store.DirectoryBasedFileStorageAlgorithm;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.HashReferenceTracker;
import com.torrotix.vfs.store.StagingDirectoryFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.store.FSDirectory;

/**
 * Sets up named artifact stores, each in its own root directory: content in {@code filestore},
 * repositories in {@code repostore}, reference counts in {@code refstore} and, when indexed, a
 * search index in {@code index}.
 */
public class VFSHelper {

    /**
     * Created eagerly when the class loads, and the private constructor leaves getInstance as the
     * only way to reach it.
     */
    private static final VFSHelper instance = new VFSHelper();

    public static VFSHelper getInstance() {
        return instance;
    }

    private final Map<String, FileStore> fileStores = new HashMap<String, FileStore>();
    private final Map<String, RepositoryFactory> repositoryFactories = new HashMap<String, RepositoryFactory>();

    private VFSHelper() {
    }

    public synchronized void registerVFSRepository(File root, String name,
            StagingDirectoryFactory stagingDirectoryFactory, boolean indexed)
    throws IOException {
        FileStore fileStore = new FileStore(new DirectoryBasedFileStorageAlgorithm(), new File(root, "filestore"),
                stagingDirectoryFactory);
        // With indexed false, no index directory is opened and the repository factory receives
        // null for the index service.
        IndexService indexService = indexed ? new IndexService(FSDirectory.open(new File(root, "index"))) : null;
        HashReferenceTracker tracker = new HashReferenceTracker(new File(root, "refstore"));
        // Registering a name that is already present replaces its earlier entries, because
        // HashMap.put overwrites.
        fileStores.put(name, fileStore);
        repositoryFactories.put(name, RepositoryFactory.createRepositoryFactory(new File(root, "repostore"),
                fileStore, indexService, tracker));
    }

    /**
     * Returns null for a name that was never registered.
     */
    public synchronized FileStore getFileStore(String name) {
        return fileStores.get(name);
    }

    public synchronized RepositoryFactory getRepositoryFactory(String name) {
        return repositoryFactories.get(name);
    }
}
