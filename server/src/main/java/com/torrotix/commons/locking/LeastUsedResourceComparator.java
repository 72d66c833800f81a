package com.torrotix.commons.locking;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders resources by how many locks the lock manager has on them, fewest first.
 */
public class LeastUsedResourceComparator implements Comparator<Resource>, Serializable {

    private static final long serialVersionUID = 1L;

    private final transient LockManager lockManager;

    public LeastUsedResourceComparator(LockManager lockManager) {
        this.lockManager = lockManager;
    }

    @Override
    public int compare(Resource r1, Resource r2) {
        return Integer.compare(lockManager.getNumberOfLocksOnResource(r1),
                lockManager.getNumberOfLocksOnResource(r2));
    }
}
