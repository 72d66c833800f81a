/*
 * Builds a composite lock request that expands into one agent-plus-work-directory request for each
 * agent its selector picks. getRequests asks the selector for agents and creates or reuses a
 * temporary agent resource and work-dir resource for each. It then sorts the requests by a weight
 * computed from the lock manager and resource factory, highest first. The lock manager and
 * resource factory must be set through their setters before getRequests is called.
 */
package com.torrotix.ubuild.services.jobs;

import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceRequest;
import com.torrotix.integration.origami.commons.util.weighted.Weighted;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.lock.LockableResourceFactory;
import com.torrotix.ubuild.domain.lock.TemporaryResource;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.services.agent.RequiredAgentOfflineException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AgentAndWorkDirCompositeRequest
    implements ResourceRequest
{
    /**
     * log
     */
    private static final Logger log = Logger.getLogger(AgentAndWorkDirCompositeRequest.class);

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * orderingTime
     */
    private final long orderingTime;

    /**
     * agentSelector
     */
    private final AgentSelector agentSelector;

    /**
     * work dir
     */
    private final String workDir;

    /**
     * number to lock
     */
    private final int numberToLock;

    /**
     * exclusive lock
     */
    private final boolean exclusive;

    /**
     * weighted
     */
    private Weighted weighted = new Weighted();

    /**
     * function factory
     */
    private WeightFunctionFactory functionFactory = new WeightFunctionFactory();

    /**
     * lock manager
     */
    private LockManager lockManager;

    /**
     * resource factory
     */
    private LockableResourceFactory resourceFactory;

    /**
     * agent2resourceCache
     */
    private Map<Agent, TemporaryResource> agent2resourceCache =
            new HashMap<Agent, TemporaryResource>();

    /**
     * agent2workDirCache
     */
    private Map<Agent, TemporaryResource> agent2workDirCache =
            new HashMap<Agent, TemporaryResource>();

    /**
     * Constructor
     */
    public AgentAndWorkDirCompositeRequest(AgentSelector agentSelector,
            String workDir) {
        // Constructors that take no ordering time use the current time. Unless given, numberToLock
        // defaults to 1 and exclusive to false.
        this(System.currentTimeMillis(), agentSelector, workDir, 1, false);
    }

    /**
     * Constructor
     */
    public AgentAndWorkDirCompositeRequest(AgentSelector agentSelector,
            String workDir, int numberToLock) {
        this(System.currentTimeMillis(), agentSelector, workDir, numberToLock,
            false);
    }

    /**
     * Constructor
     */
    public AgentAndWorkDirCompositeRequest(AgentSelector agentSelector,
            String workDir, int numberToLock, boolean exclusive) {
        this(System.currentTimeMillis(), agentSelector, workDir, numberToLock,
            exclusive);
    }

    /**
     * Constructor
     */
    public AgentAndWorkDirCompositeRequest(long orderingTime,
            AgentSelector agentSelector, String workDir) {
        this(orderingTime, agentSelector, workDir, 1, false);
    }

    /**
     * Constructor
     */
    public AgentAndWorkDirCompositeRequest(long orderingTime,
            AgentSelector agentSelector, String workDir, int numberToLock) {
        this(orderingTime, agentSelector, workDir, numberToLock, false);
    }

    /**
     * Constructor
     */
    public AgentAndWorkDirCompositeRequest(long orderingTime,
            AgentSelector agentSelector, String workDir, int numberToLock,
            boolean exclusive) {
        super();
        this.orderingTime = orderingTime;
        this.agentSelector = agentSelector;
        this.workDir = workDir;
        this.numberToLock = numberToLock;
        this.exclusive = exclusive;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getOrderingTime() {
        return orderingTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isComposite() {
        // Being composite, this request has no resources of its own (getResources is empty);
        // everything to lock comes from the sub-requests in getRequests.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumberToLock() {
        return numberToLock;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExclusive() {
        return exclusive;
    }

    /**
     * lock manager
     */
    public void setLockManager(LockManager lockManager) {
        this.lockManager = lockManager;
    }

    /**
     * resource factory
     */
    public void setResourceFactory(LockableResourceFactory resourceFactory) {
        this.resourceFactory = resourceFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends Resource> getResources() {
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<AgentAndWorkDirRequest> getRequests() {
        List<AgentAndWorkDirRequest> reqList = new ArrayList<AgentAndWorkDirRequest>();
        try {
            // process each agent associated with selector
            Agent[] agentArray = agentSelector.getSelectedAgents();
            // Each selected agent yields exactly one request pairing its agent resource with its
            // work-dir resource; no agents gives an empty list.
            for (Agent agent : agentArray) {
                TemporaryResource tr = getResourceForAgent(agent);
                TemporaryResource dr = getResourceForAgentWorkDir(agent, getWorkDir());
                AgentAndWorkDirRequest resReq =
                        new AgentAndWorkDirRequest(orderingTime, tr, dr);
                reqList.add(resReq);
            }
        } catch (RequiredAgentOfflineException e) {
            // Both checked exceptions are rethrown as unchecked RuntimeExceptions that keep the
            // message and cause.
            throw new RuntimeException(e.getMessage(), e);
        }
        catch (PersistenceException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        sortRequests(reqList);
        // The list is returned read-only, after sorting.
        return Collections.unmodifiableList(reqList);
    }

    /**
     * @param agent
     */
    protected TemporaryResource getResourceForAgent(Agent agent)
        throws PersistenceException {

        // One resource is kept per agent (HashMap equality) and reused on later getRequests calls,
        // so repeated calls hand out the same resource objects.
        TemporaryResource ret = agent2resourceCache.get(agent);
        if (ret == null) {
            ret = getResourceFactory().createTemporaryResourceForAgent(agent);
            agent2resourceCache.put(agent, ret);
        }
        return ret;
    }

    /**
     * @param agent
     * @param workDir
     */
    protected TemporaryResource getResourceForAgentWorkDir(Agent agent, String workDir)
        throws PersistenceException {

        // The cache is keyed by agent alone, so the work dir resolved on the first call for an
        // agent is reused for later calls, whatever workDir is passed then.
        TemporaryResource ret = agent2workDirCache.get(agent);
        if (ret == null) {
            // resolve parameters in workDir
            LookupContext prevContext = LookupContext.getCurrent();
            // Binding the agent's own context makes parameters in the work-dir string resolve
            // against that agent. The finally unbinds it and rebinds any earlier context.
            LookupContext.bind(new LookupContext(agent));
            try {
                String resWorkDir = ParameterResolver.resolve(workDir);
                log.debug("Resolve agent work dir '" + workDir + "' to '" +
                        resWorkDir + "'");
                // Only the local parameter is replaced; the workDir field stays unresolved for
                // other agents.
                workDir = resWorkDir;
            }
            finally {
                LookupContext.unbind();
                if (prevContext != null) {
                    LookupContext.bind(prevContext);
                }
            }

            // create new resource
            ret = getResourceFactory().createTemporaryResourceForAgentWorkDir(agent, workDir);
            agent2workDirCache.put(agent, ret);
        }
        return ret;
    }

    /**
     * @param list
     */
    protected void sortRequests(List<AgentAndWorkDirRequest> list) {
        AgentAndWorkDirRequestWeightFunction function = newWeightFunction();
        // Reverse order puts the highest weight first; for example, weights 0.2, 0.9 and 0.5 sort
        // to 0.9, 0.5, 0.2.
        Comparator<Double> comparator = Collections.reverseOrder();
        getWeighted().sort(list, function, comparator);
    }

    protected AgentAndWorkDirRequestWeightFunction newWeightFunction() {
        // The lock manager and resource factory passed here are null unless their setters were
        // called first.
        return getFunctionFactory().newWeightFunction(getLockManager(),
                getResourceFactory());
    }

    protected AgentSelector getAgentSelector() {
        return agentSelector;
    }

    protected String getWorkDir() {
        return workDir;
    }

    protected LockManager getLockManager() {
        return lockManager;
    }

    /**
     * @param weighted
     */
    protected void setWeighted(Weighted weighted) {
        // Replaces the default Weighted sorter created with the field.
        this.weighted = weighted;
    }

    protected Weighted getWeighted() {
        return weighted;
    }

    /**
     * @param functionFactory
     */
    protected void setFunctionFactory(WeightFunctionFactory functionFactory) {
        // Replaces the default WeightFunctionFactory that newWeightFunction uses.
        this.functionFactory = functionFactory;
    }

    protected WeightFunctionFactory getFunctionFactory() {
        return functionFactory;
    }

    protected LockableResourceFactory getResourceFactory() {
        return resourceFactory;
    }
}
