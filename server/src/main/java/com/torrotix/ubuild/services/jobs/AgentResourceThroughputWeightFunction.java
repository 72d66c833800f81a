package com.torrotix.ubuild.services.jobs;

import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.Resource;
import com.torrotix.integration.origami.commons.util.weighted.WeightFunction;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.lock.LockableResourceFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import org.apache.log4j.Logger;

/**
 * A weight function that favours agents with a high throughput metric
 * and few active locks.
 */
class AgentResourceThroughputWeightFunction 
extends Object 
implements WeightFunction<Double, Resource> {
    /*============================================================
     *  Fields 
     *============================================================*/
    private static final Logger log = Logger.getLogger(AgentResourceThroughputWeightFunction.class);
    
    private LockManager lockManager;
    private LockableResourceFactory resourceFactory;
    
    /*============================================================
     *  Constructors 
     *============================================================*/
    /**
     * Constructor.
     */
    public AgentResourceThroughputWeightFunction() {
        super();
    }
    
    /*============================================================
     *  Methods 
     *============================================================*/
    /**
     * @see WeightFunction#weight(Object)
     */
    @Override
    public Double weight(Resource endpoint) {
        double weight = 0.0D;
        
        try {
            // Both collaborators must be set through the setters before weight is called, since
            // they are read on every call.
            Agent agent = 
                getResourceFactory().getAgentForResource(endpoint);
            int active = getLockManager().getNumberOfLocksOnResource(endpoint);
            int throughput = agent.getThroughputMetric();
            // Adding one to the lock count avoids dividing by zero. Throughput 10 with 4 locks
            // gives 2.0, and with no locks gives 10.0.
            weight = (double) throughput / (double) (active + 1);
            // The guard keeps the log strings from being built when debug is off.
            if (log.isDebugEnabled()) {
                log.debug("Agent " + agent.getName() + " throughput: " + throughput);
                log.debug("Agent " + agent.getName() + "     active: " + active);
                log.debug("Agent " + agent.getName() + "     weight: " + weight);
            }
        }
        catch (PersistenceException e) {
            // weight cannot throw checked exceptions, so persistence failures are rethrown
            // unchecked with the cause kept.
            throw new RuntimeException(
                "Computing resource weight failed: " + e.getMessage(), e);
        }
        
        return weight;
    }

    /**
     * Gets the lock manager
     * 
     * @return the lockManager
     */
    public LockManager getLockManager() {
        return lockManager;
    }

    /**
     * Sets the lock manager.
     * 
     * @param lockManager the lockManager to set.
     */
    public void setLockManager(LockManager lockManager) {
        this.lockManager = lockManager;
    }
    
    /**
     * Get the utility used to map {@link Resource}s to {@link Agent}s.
     * 
     * @return that utility.
     */
    public LockableResourceFactory getResourceFactory() {
        return resourceFactory;
    }
    
    /**
     * Set the utility used to map {@link Resource}s to {@link Agent}s.
     * 
     * @param resourceFactory that utility.
     */
    public void setResourceFactory(LockableResourceFactory resourceFactory) {
        this.resourceFactory = resourceFactory;
    }
}
