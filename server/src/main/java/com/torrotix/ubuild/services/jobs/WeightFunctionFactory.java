package com.torrotix.ubuild.services.jobs;

import com.torrotix.commons.locking.LockManager;
import com.torrotix.ubuild.domain.lock.LockableResourceFactory;

/**
 * Factory for assembling weight functions.
 */
class WeightFunctionFactory {
    /*============================================================
     *  Constructors 
     *============================================================*/
    /**
     * Constructor.
     */
    public WeightFunctionFactory() {
        super();
    }
    
    /*============================================================
     *  Methods 
     *============================================================*/
    /**
     * Get a new weight function based on the supplied properties.
     * 
     * @param manager for detecting current load.
     * @param factory for finding the endpoint associated with a resource.
     * @return the function.
     */
    public AgentAndWorkDirRequestWeightFunction newWeightFunction(
    		LockManager manager,
    		LockableResourceFactory factory) {
        // create the throughput based agent weight function
    	AgentResourceThroughputWeightFunction endpointWeightFunction = new AgentResourceThroughputWeightFunction();
        // Both collaborators are set before the function is returned, because weight uses them on
        // every call.
        endpointWeightFunction.setLockManager(manager);
        endpointWeightFunction.setResourceFactory(factory);
        
        // Each call builds a new throughput function and wrapper, so nothing is shared between the
        // returned functions.
        return new AgentAndWorkDirRequestWeightFunction(endpointWeightFunction);
    }
}
