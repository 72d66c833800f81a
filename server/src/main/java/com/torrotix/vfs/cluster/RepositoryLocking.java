package com.torrotix.vfs.cluster;

import java.util.UUID;

/**
 * A mechanism for providing locking on repositories that are in use within a cluster.
 */
public interface RepositoryLocking {
    
    /**
     * Acquires a lock on a repository.
     * @param repositoryId identifies the repository to be locked.
     * @param acquirerName identifies the process to hold the lock.
     * @return a new RepositoryLock
     */
    public RepositoryLock acquireLock(UUID repositoryId, String acquirerName);
}
