package com.torrotix.ubuild.workflow;

import com.google.inject.Inject;
import com.torrotix.commons.locking.ComparingResourceRequest;
import com.torrotix.commons.locking.LeastUsedResourceComparator;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.ResourceRequest;
import com.torrotix.commons.locking.SimpleResourceRequest;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.lock.LockableResourceFactory;
import com.torrotix.ubuild.domain.lock.TemporaryResource;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.services.agent.RequiredAgentOfflineException;
import com.torrotix.ubuild.services.jobs.AgentAndWorkDirCompositeRequest;
import com.torrotix.ubuild.services.jobs.AgentAndWorkDirRequest;
import com.torrotix.ubuild.services.jobs.AgentSelector;
import com.torrotix.ubuild.services.jobs.FixedAgentSelector;
import com.torrotix.ubuild.services.lock.LockManagerService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This is a factory for creating ResourceRequests for agents.
 *
 * This is needed because we need to distinguish between uses for agents on agent pools
 * and fixed agents.
 */
public class AgentResourceRequestFactory implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(AgentResourceRequestFactory.class);

    private final LockableResourceFactory lockableResourceFactory;

    public AgentResourceRequestFactory() throws PersistenceException {
        this(LockableResourceFactory.getInstance());
    }

    /**
     * Constructor
     * @param lockableResourceFactory The factory for locking resources.
     */
    @Inject
    AgentResourceRequestFactory(LockableResourceFactory lockableResourceFactory) {
        this.lockableResourceFactory = lockableResourceFactory;
    }

    /**
     * Creates the resource request for a job/iteration.
     *
     * @return a request if this should get one,
     *         or {@code null} if we already have the lock(s).
     */
    ResourceRequest createResourceRequest(UBuildWorkflowExecutionContext workflowContext,
                                          AgentSelector agentSelector,
                                          String workDir)
    throws RequiredAgentOfflineException, PersistenceException {
        ResourceRequest request = null;

        // Will throw RequiredAgentOfflineException if there
        // are no available agents.
        agentSelector.getSelectedAgents();
    
        // A null workDir locks the agent alone. A non-null workDir locks the agent and its work
        // directory together.
        if (workDir != null) {
            request = getAgentAndWorkDirRequest(workflowContext, agentSelector, workDir);
        }
        else { // Agent only
            request = getAgentOnlyRequest(workflowContext, agentSelector);
        }

        return request;
    }

    /**
     * Retrieve an agent-only resource request.
     * @param workflowContext the context of the workflow
     * @param agentSelector The agent selector
     * @return a resouce request, or null if we already own the requisite resources.
     */
    protected ResourceRequest getAgentOnlyRequest(UBuildWorkflowExecutionContext workflowContext,
                                                  AgentSelector agentSelector)
    throws RequiredAgentOfflineException, PersistenceException {
        ResourceRequest request = null;

        // No work Dir on the job
        WorkflowCase workflowCase = workflowContext.getWorkflowCase();
        // The case start date is used, so every job of one workflow shares a time and earlier
        // workflows are served first.
        long orderingTime = getOrderingTime(workflowCase);

        LockManager lockManager = LockManagerService.getLockManager();

        // A dedicated agent stays locked for the whole tenancy. A later job of the same case on
        // that agent therefore gets null instead of a second request.
        if (isDedicatedAgentBased(agentSelector)) {
            // This job must be run on a particular agent.
            // It won't be part of an agent pool.
            // So we need to lock the agent for its entire tenancy.
            // We won't release the agent lock until the job is complete.
            Agent agent = agentSelector.getSelectedAgents()[0];
            TemporaryResource agentRes = lockableResourceFactory
                                              .createTemporaryResourceForAgent(agent);

            // Without a workflow case nothing counts as already held, so a new request is always
            // made.
            if (workflowCase != null && lockManager.isResourceAcquired(workflowCase, agentRes)) {
                request = null;
            }
            else {
                request = new SimpleResourceRequest(orderingTime, agentRes);
            }
        }
        else {
            // This is a pool based agent.
            // We will find an available agent, run the job on it, and release it.
            // We only need to lock one of the agents while we are finding the
            // agent and actually running the job on it.

            List<TemporaryResource> agentResList = new ArrayList<>();
            // There is one temporary resource per candidate agent. They are compared with
            // LeastUsedResourceComparator against the lock manager, and only one of them needs to
            // be locked.
            for (Agent agent : agentSelector.getSelectedAgents()) {
                TemporaryResource agentRes = lockableResourceFactory
                                                  .createTemporaryResourceForAgent(agent);
                agentResList.add(agentRes);
            }

            request = new ComparingResourceRequest(orderingTime,
                                                   new LeastUsedResourceComparator(lockManager),
                                                   agentResList);
        }

        return request;
    }

    /**
     * Retrieve an agent/work-dir resource request.
     * @param workflowContext the context of the workflow
     * @param agentSelector The agent selector
     * @return a resouce request, or null if we already own the requisite resources.
     */
    protected ResourceRequest getAgentAndWorkDirRequest(UBuildWorkflowExecutionContext workflowContext,
                                                        AgentSelector agentSelector,
                                                        String workDir)
    throws RequiredAgentOfflineException, PersistenceException {
        ResourceRequest request = null;

        // On the pool path the workDir is passed on unresolved. Only the dedicated path resolves
        // it, because only there is the agent known.
        if (isDedicatedAgentBased(agentSelector)) {
            request = getDedicatedAgentAndWorkDirRequest(workflowContext, agentSelector, workDir);
        }
        else {
            // This job might run on any agent with work dirs configured
            // in the agent pool or filter.
            // We will find an available agent/workDir combo,
            // run the job on it, and release the combo.
            // We only need to lock one of the agent/workDirs while
            // we are finding the agent/workDir and actually running
            // the job on it.
            AgentAndWorkDirCompositeRequest compositeRequest =
                    new AgentAndWorkDirCompositeRequest(agentSelector, workDir);

            // The composite request gets the lock manager and the resource factory here, after
            // construction and before it is returned.
            compositeRequest.setLockManager(LockManagerService.getLockManager());
            compositeRequest.setResourceFactory(lockableResourceFactory);

            request = compositeRequest;
        }

        return request;
    }

    /**
     * Retrieve an agent/work-dir resource request which MUST run on a particular agent.
     * @param workflowContext the context of the workflow
     * @param agentSelector The agent selector
     * @return a resouce request, or null if we already own the requisite resources.
     */
    protected ResourceRequest getDedicatedAgentAndWorkDirRequest(UBuildWorkflowExecutionContext workflowContext,
                                                                 AgentSelector agentSelector,
                                                                 String workDir)
    throws RequiredAgentOfflineException, PersistenceException {

        ResourceRequest request = null;
        WorkflowCase workflowCase = workflowContext.getWorkflowCase();
        long orderingTime = getOrderingTime(workflowCase);

        LockManager lockManager = LockManagerService.getLockManager();

        // Index 0 exists because this method is reached only when isDedicatedAgentBased saw
        // exactly one selected agent.
        Agent agent = agentSelector.getSelectedAgents()[0];

        // Resolve the work dir
        LookupContext.getCurrent().setAgent(agent);
        // The agent sits in the lookup context only for this resolve, so agent-scoped values in
        // workDir resolve against it. The finally clears it even when resolve throws, so later
        // lookups through the current context do not see it.
        try {
            workDir = ParameterResolver.resolve(workDir);
        }
        finally {
            LookupContext.getCurrent().setAgent(null);
        }

        // This job must be run in a particular work dir
        // on a particular agent.
        // It won't be part of an agent pool.
        // So we need to lock the agent/workDir combo for its entire tenancy.
        // We won't release the lock on the combo until the job is complete.
        TemporaryResource agentRes = lockableResourceFactory.createTemporaryResourceForAgent(agent);
        TemporaryResource workDirRes = lockableResourceFactory
                                            .createTemporaryResourceForAgentWorkDir(agent, workDir);
        // Four cases by which lock the case already holds: both give null; only the work dir asks
        // for the agent; only the agent asks for the work dir; neither asks for both. Only the
        // agent-held case writes the agent id into the context, where
        // AgentFilterFactory.getFixedAgentFilterFromContext picks it up.
        boolean agentWorkflowAcquired = lockManager.isResourceAcquired(workflowCase, agentRes);
        boolean workDirWorkflowAcquired = lockManager.isResourceAcquired(workflowCase, workDirRes);
        if (agentWorkflowAcquired && workDirWorkflowAcquired) {
            // We have locked it all.
            request = null;
        }
        else if (workDirWorkflowAcquired && !agentWorkflowAcquired) {
            // The agent/work-dir combo is locked, but the agent is not.
            log.debug("Workflow has acquired the working directory but not the "
                + "agent it exists on.");
            request = new SimpleResourceRequest(orderingTime, agentRes);
        }
        else if (agentWorkflowAcquired && !workDirWorkflowAcquired) {
            // The agent is locked, but the agent/work-dir combo is not,
            // so we go after acquiring the working directory.
            request = new SimpleResourceRequest(orderingTime, workDirRes);

            // Remember agent selection from this point forward
            workflowContext.setAgentId(agent.getId());
        }
        else {
            // Neither lock is held yet, so the agent and the work dir are requested together.
            request = new AgentAndWorkDirRequest(orderingTime, agentRes, workDirRes);
        }

        return request;
    }

    /**
     * Returns (as a rough approximation) when the workflow was ordered, taken from the
     * start date of the workflow case. We will use this for FIFO ordering of job requests.
     *
     * @param wc
     *            this is the workflow case
     * @return this is the time
     */
    protected long getOrderingTime(WorkflowCase wc) {
        long orderingTime;
        // A missing case or start date falls back to now. For example, a start date of 1000 ms
        // orders ahead of a request made later with the current time.
        if (wc != null && wc.getStartDate() != null) {
            orderingTime = wc.getStartDate().getTime();
        }
        else {
            orderingTime = System.currentTimeMillis();
        }
        return orderingTime;
    }

    /**
     * See if the given agent selector is for a fixed agent.
     * We can tell this by a check for just one agent surfacing
     * in the agent selector's list of selected agents.
     *
     * @param agentSelector The agent selector for the job/iteration.
     * @return true if the given agent selector is restricted to being
     *       used for a dedicated agent.
     */
    protected boolean isDedicatedAgentBased(AgentSelector agentSelector)
    throws RequiredAgentOfflineException {
        // Both the FixedAgentSelector type and exactly one agent are required. A fixed selector
        // holding two agents takes the pool path. Calling getSelectedAgents may throw
        // RequiredAgentOfflineException.
        return (agentSelector != null)
            && (agentSelector instanceof FixedAgentSelector)
            && (agentSelector.getSelectedAgents().length == 1);
    }
}
