/*
 * Wraps member requests and a count. The resources live in the members, so getResources is empty
 * and a manager has to go through getRequests.
 */
package com.torrotix.commons.locking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A request satisfied when a given number of its member requests are.
 */
public class CompositeResourceRequest implements ResourceRequest {

    private static final long serialVersionUID = 1L;

    private final long orderingTime;
    private final List<ResourceRequest> requests;
    private final int numberToLock;

    public CompositeResourceRequest(long orderingTime, List<? extends ResourceRequest> requests, int numberToLock) {
        this.orderingTime = orderingTime;
        // Copied so later changes to the caller's list do not change the request; getRequests
        // hands out a read-only view.
        this.requests = new ArrayList<ResourceRequest>(requests);
        this.numberToLock = numberToLock;
    }

    @Override
    public long getOrderingTime() {
        return orderingTime;
    }

    @Override
    public List<Resource> getResources() {
        return Collections.emptyList();
    }

    @Override
    public List<ResourceRequest> getRequests() {
        return Collections.unmodifiableList(requests);
    }

    @Override
    public boolean isComposite() {
        return true;
    }

    @Override
    public int getNumberToLock() {
        return numberToLock;
    }

    @Override
    public boolean isExclusive() {
        return false;
    }

    @Override
    public String toString() {
        // E.g. a count of 2 over three members prints as CompositeResourceRequest[2 of [a, b, c]].
        return "CompositeResourceRequest[" + numberToLock + " of " + requests + "]";
    }
}
