/*
 * A non-composite lock request for exactly two resources: one agent resource and one work-dir
 * resource. The constructor checks both resources and stores them in a fixed order that the
 * getters rely on.
 */
package com.torrotix.ubuild.services.jobs;

import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceRequest;
import com.torrotix.ubuild.domain.lock.ResourceTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AgentAndWorkDirRequest
    implements ResourceRequest
{
    /*
     * serialVersionUID
     */
    private static final long serialVersionUID = -3729016425393537108L;

    /**
     * resource list
     */
    private final List<Resource> resourceList = new ArrayList<Resource>();

    /**
     * ordering time
     */
    private final long orderingTime;

    /**
     * Constructor
     */
    public AgentAndWorkDirRequest(Resource agentRes, Resource wdRes) {
        // Uses the current time as the ordering time.
        this(System.currentTimeMillis(), agentRes, wdRes);
    }

    /**
     * Constructor
     */
    public AgentAndWorkDirRequest(long orderingTime, Resource agentRes,
            Resource wdRes) {
        // Each resource must be non-null and of the matching ResourceTypes value. Otherwise
        // IllegalArgumentException is thrown before any state is set.
        if (agentRes == null) {
            throw new IllegalArgumentException("No agent resource given for lock request");
        }
        if (!ResourceTypes.AGENT.equals(agentRes.getType())) {
            throw new IllegalArgumentException("Agent resource given is not a agent resource type: "
                    + agentRes.getType().getName());
        }
        if (wdRes == null) {
            throw new IllegalArgumentException("No working directory resource given for lock request");
        }
        if (!ResourceTypes.WORK_DIR.equals(wdRes.getType())) {
            throw new IllegalArgumentException("Working directory resource given is not the correct type: "
                    + wdRes.getType().getName());
        }
        this.orderingTime = orderingTime;
        // Index 0 is always the agent resource and index 1 is always the work-dir resource;
        // getAgentResource and getWorkDirResource read them by these positions.
        resourceList.add(agentRes);
        resourceList.add(wdRes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getOrderingTime() {
        return orderingTime;
    }

    public Resource getAgentResource() {
        return resourceList.get(0);
    }

    public Resource getWorkDirResource() {
        return resourceList.get(1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Resource> getResources() {
        return Collections.unmodifiableList(resourceList);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ResourceRequest> getRequests() {
        // Being non-composite, this request has no sub-requests.
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isComposite() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumberToLock() {
        // Fixed at 2, matching the two resources stored by the constructor.
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExclusive() {
        return false;
    }
}
