/*
 * Keeps an in-memory cache that maps each dynamic pool ID to the endpoint IDs of the agents that
 * meet the pool's group rule. initialize fills the cache for all dynamic pools, updateAgentPool
 * recomputes one pool through DynamicAgentPoolProcessor, and updateAgent moves one agent into or
 * out of each cached pool. Each write stores a new unmodifiable list rather than changing the
 * stored one, so getAgentList readers get a stable snapshot without locking. Writers synchronize
 * on the map, so a full recompute and an incremental add or remove never interleave.
 */
package com.torrotix.ubuild.services.agentpool;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.agentpool.DynamicAgentPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Processes criteria for dynamic agent pools
 */

public class DynamicAgentPoolService {
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * instance.
     */
    private static DynamicAgentPoolService instance;

    /**
     * @return The singleton instance
     */
    public static synchronized DynamicAgentPoolService getInstance() {
        if (instance == null) {
            instance = new DynamicAgentPoolService();
        }
        return instance;
    }

    /**
     * Mapping between the agent pool IDs and the endpoint IDs of the agents in each pool
     */
    private final Map<Long, List<String>> agentPoolIdToEndpointIdListMap =
        new ConcurrentHashMap<Long, List<String>>(4, 0.75f, 1);


    /**
     * Retrieve an agent list for the specified dynamic agent pool
     * @param dynamicAgentPool non-null
     * @return the cached endpoint IDs of the pool, or null if the pool is not cached
     */
    public List<String> getAgentList(DynamicAgentPool dynamicAgentPool) {
        // Returns null when the pool has never been computed, and updateAgent relies on that to
        // trigger a full recompute; a null pool ID throws NullPointerException from
        // ConcurrentHashMap.
        return agentPoolIdToEndpointIdListMap.get(dynamicAgentPool.getId());
    }


    /**
     * Update which pools an agent belongs to
     * @param agent
     * @throws DynamicAgentPoolUpdateException
     */
    public void updateAgent(Agent agent)
            throws DynamicAgentPoolUpdateException {
        try {
            String endpointId = agent.getEndpointId();

            // All dynamic pools are read from persistence on every agent update.
            List<DynamicAgentPool> poolList = AgentPoolFactory.getInstance().restoreAllDynamic();
            for (DynamicAgentPool dynamicPool : poolList) {

                List<String> existingEndpointIds =
                    getAgentList(dynamicPool);
                // An uncached pool is computed in full, and that result already reflects this
                // agent, so the incremental step is skipped.
                if (existingEndpointIds == null) {
                    updateAgentPool(dynamicPool);
                    continue;
                }
                boolean existsInPool = existingEndpointIds.contains(endpointId);

                boolean shouldExistInPool = dynamicPool.getGroup().isMet(agent);

                // Only a mismatch changes the cache: the agent is added when the rule is now met
                // but the agent is not listed, and removed when it is listed but the rule now
                // fails. When both flags agree, the cache is left as it is.
                if (!existsInPool && shouldExistInPool) {
                    addAgentToPool(dynamicPool.getId(), endpointId);
                }
                else if (existsInPool && !shouldExistInPool) {
                    removeAgentFromPool(dynamicPool.getId(), endpointId);
                }
            }
        }
        catch(Exception e) {
            // Any exception, unchecked ones included, is wrapped. Pools handled earlier in the
            // loop keep their updates.
            throw new DynamicAgentPoolUpdateException("Error updating dynamic agent pool "
                    + "cache to represent a change to agent " + agent.getName(), e);
        }
    }


    /**
     * @param pool
     * @throws DynamicAgentPoolUpdateException
     */
    public void updateAgentPool(DynamicAgentPool pool)
            throws DynamicAgentPoolUpdateException {
        // The processor query runs while this lock is held, so adds and removes wait until the
        // recompute finishes.
        synchronized(this.agentPoolIdToEndpointIdListMap) {
            try {
                List<String>  endpointIds = new DynamicAgentPoolProcessor()
                    .findAgentEndpointsInPool(pool);

                // Replaces any earlier list for this pool.
                this.agentPoolIdToEndpointIdListMap.put(pool.getId(),
                        Collections.unmodifiableList( endpointIds ));
            }
            catch(Exception e) {
                throw new DynamicAgentPoolUpdateException("Error updating dynamic agent pool "
                        + "cache to represent a change to pool " + pool.getName(), e);
            }
        }
    }


    public void initialize()
            throws DynamicAgentPoolUpdateException {
        try {
            List<DynamicAgentPool> dynamicAgentPools = AgentPoolFactory.getInstance().restoreAllDynamic();
            for (DynamicAgentPool dynamicAgentPool : dynamicAgentPools) {
                // A failure stops the loop, and later pools stay uncached until updateAgent
                // computes them on demand.
                updateAgentPool(dynamicAgentPool);
            }
        }
        catch(Exception e) {
            throw new DynamicAgentPoolUpdateException("Error initializing dynamic agent pool cache", e);
        }
    }


    /**
     * Copies the list, adds the ID and stores the new list while holding the lock. It expects the
     * pool to be cached already, as updateAgent guarantees.
     */
    private void addAgentToPool(Long agentPoolId, String endpointId) {
        synchronized(this.agentPoolIdToEndpointIdListMap) {
            List<String> endpointIds = this.agentPoolIdToEndpointIdListMap.get(agentPoolId);

            // Rechecked under the lock so that an ID added by another thread since updateAgent's
            // check is not listed twice.
            if (!endpointIds.contains(endpointId)) {
                List<String> newEndpointIds = new ArrayList<String>(endpointIds.size()+1);

                newEndpointIds.addAll(endpointIds);
                newEndpointIds.add(endpointId);

                this.agentPoolIdToEndpointIdListMap.put(agentPoolId,
                        Collections.unmodifiableList( newEndpointIds ));
            }
        }
    }


    private void removeAgentFromPool(Long agentPoolId, String endpointId) {
        synchronized(this.agentPoolIdToEndpointIdListMap) {
            List<String> endpointIds = this.agentPoolIdToEndpointIdListMap.get(agentPoolId);

            // Only the first occurrence is removed: for [a, b, c] and endpoint b, index is 1 and
            // the copy becomes [a, c]. A missing ID leaves the entry untouched.
            int index = endpointIds.indexOf(endpointId);
            if (index >= 0) {
                List<String> newEndpointIds = new ArrayList<String>(endpointIds.size()-1);

                for (int i=0; i<endpointIds.size(); i++) {
                    if (i != index) {
                        newEndpointIds.add(endpointIds.get(i));
                    }
                }

                this.agentPoolIdToEndpointIdListMap.put(agentPoolId,
                        Collections.unmodifiableList( newEndpointIds ));
            }
        }
    }

}
