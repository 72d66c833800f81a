/*
 * Holds exactly one resource in a one-element list, with a fixed count of one to lock and a flag
 * for exclusive use. The constructor without the flag asks for shared use.
 */
package com.torrotix.commons.locking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A request for one resource, shared or exclusive.
 */
public class SimpleResourceRequest implements ResourceRequest {

    private static final long serialVersionUID = 1L;

    private final long orderingTime;
    private final List<Resource> resources = new ArrayList<Resource>(1);
    private final boolean exclusive;

    public SimpleResourceRequest(long orderingTime, Resource resource) {
        this(orderingTime, resource, false);
    }

    public SimpleResourceRequest(long orderingTime, Resource resource, boolean exclusive) {
        // The null check keeps the list at exactly one non-null element, which toString relies on
        // when it reads index 0.
        if (resource == null) {
            throw new IllegalArgumentException("No resource given for the lock request");
        }
        this.orderingTime = orderingTime;
        this.resources.add(resource);
        this.exclusive = exclusive;
    }

    @Override
    public long getOrderingTime() {
        return orderingTime;
    }

    @Override
    public List<Resource> getResources() {
        // Read-only view, so callers can not add a second resource.
        return Collections.unmodifiableList(resources);
    }

    @Override
    public List<ResourceRequest> getRequests() {
        return Collections.emptyList();
    }

    @Override
    public boolean isComposite() {
        return false;
    }

    @Override
    public int getNumberToLock() {
        return 1;
    }

    @Override
    public boolean isExclusive() {
        return exclusive;
    }

    @Override
    public String toString() {
        // E.g. an exclusive request on a resource named disk prints SimpleResourceRequest[disk,
        // exclusive].
        return "SimpleResourceRequest[" + resources.get(0).getName() + (exclusive ? ", exclusive]" : "]");
    }
}
