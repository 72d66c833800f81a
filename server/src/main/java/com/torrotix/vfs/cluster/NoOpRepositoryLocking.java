/*
 * Satisfies the repository locking interface without locking anything: every acquisition returns
 * null.
 */
package com.torrotix.vfs.cluster;

import java.util.UUID;

public class NoOpRepositoryLocking implements RepositoryLocking {

    @Override
    public RepositoryLock acquireLock(UUID repositoryId, String acquirerName) {
        return null;
    }
}
