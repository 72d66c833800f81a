package com.torrotix.commons.locking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A request for any one of several resources, tried in the order the comparator gives at the time
 * the request is processed.
 */
public class ComparingResourceRequest implements ResourceRequest {

    private static final long serialVersionUID = 1L;

    private final long orderingTime;
    private final Comparator<? super Resource> comparator;
    private final List<Resource> resources;

    public ComparingResourceRequest(long orderingTime, Comparator<? super Resource> comparator,
            List<? extends Resource> resources) {
        this.orderingTime = orderingTime;
        this.comparator = comparator;
        this.resources = new ArrayList<Resource>(resources);
    }

    @Override
    public long getOrderingTime() {
        return orderingTime;
    }

    /**
     * @return the resources, sorted by the comparator
     */
    @Override
    public List<Resource> getResources() {
        List<Resource> sorted = new ArrayList<Resource>(resources);
        Collections.sort(sorted, comparator);
        return sorted;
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
        return false;
    }
}
