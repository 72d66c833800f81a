package com.torrotix.commons.locking;

import java.io.Serializable;
import java.util.List;

/**
 * What a lock is requested on. A simple request is satisfied by locking {@link #getNumberToLock()}
 * of its {@link #getResources()}; a composite one by satisfying that many of its
 * {@link #getRequests()}.
 */
public interface ResourceRequest extends Serializable {

    /**
     * @return the time the request is ordered by among requests of equal priority (earlier first)
     */
    long getOrderingTime();

    List<? extends Resource> getResources();

    List<? extends ResourceRequest> getRequests();

    boolean isComposite();

    int getNumberToLock();

    boolean isExclusive();
}
