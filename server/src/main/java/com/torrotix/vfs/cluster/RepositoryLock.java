package com.torrotix.vfs.cluster;

import java.util.UUID;

/**
 * A lock held on a repository by a named acquirer.
 */
public interface RepositoryLock {
    
    /**
     * Identifies the repository this lock was acquired on.
     */
    public UUID getRepositoryId();
    
    /**
     * The name given as acquirerName when the lock was acquired.
     */
    public String getAcquirer();
    
    /**
     * Releases this lock.
     */
    public void release();
}
