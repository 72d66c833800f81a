/*
 * Hands out Repository objects for subdirectories named by UUID, and holds the collaborators they
 * share: the file store, the optional index, the reference tracker and the listeners. The lock map
 * gives each repository id a single monitor, which Repository methods and deleteRepository
 * synchronize on, so that many cheap Repository objects can exist for one id. Released content
 * references are counted down here, and listeners are told when a count reaches zero.
 */
package com.torrotix.vfs;

import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.search.IndexService;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.HashReferenceListener;
import com.torrotix.vfs.store.HashReferenceTracker;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;

/**
 * Creates, opens and deletes the repositories kept in one directory, one subdirectory each named
 * by the repository id. Their content lives in the file store.
 */
public class RepositoryFactory {

    /**
     * @param indexService the search index kept up to date on each commit, or null for none
     */
    public static RepositoryFactory createRepositoryFactory(File directory, FileStore fileStore,
            IndexService indexService, HashReferenceTracker hashReferenceTracker) {
        // Nothing is checked; indexService may be null and the other arguments are used as given.
        return new RepositoryFactory(directory, fileStore, indexService, hashReferenceTracker);
    }

    private final File directory;
    private final FileStore fileStore;
    private final IndexService indexService;
    private final HashReferenceTracker hashReferenceTracker;
    /**
     * Copy-on-write, so listeners can be added while releaseReference is iterating over them.
     */
    private final List<HashReferenceListener> referenceListeners = new CopyOnWriteArrayList<HashReferenceListener>();
    /**
     * One monitor per repository id, created on first use and dropped when the repository is
     * deleted.
     */
    private final ConcurrentMap<UUID, Object> locks = new ConcurrentHashMap<UUID, Object>();

    private RepositoryFactory(File directory, FileStore fileStore, IndexService indexService,
            HashReferenceTracker hashReferenceTracker) {
        this.directory = directory;
        this.fileStore = fileStore;
        this.indexService = indexService;
        this.hashReferenceTracker = hashReferenceTracker;
    }

    /**
     * Listeners are told of each content no change set refers to any more.
     */
    public void addReferenceListener(HashReferenceListener listener) {
        referenceListeners.add(listener);
    }

    public Repository createRepository() throws IOException {
        UUID id = UUID.randomUUID();
        File repositoryDir = new File(directory, id.toString());
        // mkdirs also returns false when the directory already exists, so a repeated UUID ends in
        // an IOException rather than reuse.
        if (!repositoryDir.mkdirs()) {
            throw new IOException("Unable to create repository directory " + repositoryDir);
        }
        return new Repository(this, id, repositoryDir);
    }

    public Repository getRepository(UUID id) throws IOException {
        File repositoryDir = new File(directory, id.toString());
        // Only the directory's existence is checked; each call builds a new object, and closing
        // one does not affect the others.
        if (!repositoryDir.isDirectory()) {
            throw new IOException("No repository " + id);
        }
        return new Repository(this, id, repositoryDir);
    }

    /**
     * Deletes the repository with all its change sets.
     */
    public void deleteRepository(UUID id) throws IOException {
        // An unknown id throws here, before any lock is created for it.
        Repository repository = getRepository(id);
        synchronized (getLock(id)) {
            // deleteAllChangeSets synchronizes on this same monitor again, which is allowed
            // because the current thread already holds it.
            repository.deleteAllChangeSets();
            repository.close();
            FileUtils.deleteDirectory(new File(directory, id.toString()));
            // Drops the id's entry so the map does not keep deleted repositories; a later getLock
            // for this id makes a fresh monitor.
            locks.remove(id);
        }
    }

    /**
     * When two threads miss at once, both create objects, but putIfAbsent returns the winner's
     * object to the loser, so both synchronize on one monitor.
     */
    Object getLock(UUID id) {
        Object lock = locks.get(id);
        if (lock == null) {
            Object newLock = new Object();
            lock = locks.putIfAbsent(id, newLock);
            if (lock == null) {
                lock = newLock;
            }
        }
        return lock;
    }

    FileStore getFileStore() {
        return fileStore;
    }

    IndexService getIndexService() {
        return indexService;
    }

    HashReferenceTracker getHashReferenceTracker() {
        return hashReferenceTracker;
    }

    void releaseReference(Hash hash) throws IOException {
        // Listeners are called only when removeReference returns 0; for content in two entries,
        // the first release leaves 1 and the second reaches 0 and notifies.
        if (hashReferenceTracker.removeReference(hash) == 0) {
            for (HashReferenceListener listener : referenceListeners) {
                listener.hashUnreferenced(hash);
            }
        }
    }
}
