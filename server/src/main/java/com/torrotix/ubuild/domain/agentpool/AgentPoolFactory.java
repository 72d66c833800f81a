package com.torrotix.ubuild.domain.agentpool;

import com.google.inject.Inject;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.RestoreForNameDelegate;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;
import java.util.List;

/**
 * AgentPool Factory
 * 
 */
public class AgentPoolFactory extends Factory {
    /**
     * Shared factory handed out by getInstance; it is created when the class loads, so no setup
     * call is needed first.
     */
    @Inject
    private static AgentPoolFactory instance = new AgentPoolFactory();
    
    
    public static AgentPoolFactory getInstance() {
        return instance;
    }

    /**
     *  Constructor
     */
    protected AgentPoolFactory() {
        
    }
    
    /**
     * Restore function that takes an id
     * 
     * @param id
     *            The id to restore with
     * 
     * @return the AgentPool object
     * @throws PersistenceException
     */
    public AgentPool restore(Long id) throws PersistenceException {
        // Every method here works in the caller's current unit of work, so one must be active when
        // they are called.
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(AgentPool.class, id);
    }

    /**
     * Retrieve all agent pools
     * 
     * @return the agent pool array
     * @throws PersistenceException
     */
    public AgentPool[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        AgentPool[] result = null;
        
        // The raw result is typed as Persistent[], so it is copied into a new AgentPool[] to get
        // that runtime type; arraycopy throws ArrayStoreException if any element is not an
        // AgentPool.
        Persistent[] temp = scope.restoreAll(AgentPool.class);
        result = new AgentPool[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        // Sort the result array by name
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    /**
     * Restore an agent pool by name
     * 
     * @param name of the given agent pool
     * @return the requested agent pool object
     */
    public AgentPool restoreForName(String name) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(AgentPool.class, name);
        return (AgentPool) scope.executeDelegate(delegate);
    }
    
    /**
     * Unchecked cast: the delegate is expected to return only dynamic pools. A wrong element type
     * only fails when an element is read as a DynamicAgentPool.
     */
    public List<DynamicAgentPool> restoreAllDynamic() throws PersistenceException {
        Delegate delegate = new GenericDelegate(AgentPool.class, "restoreAllDynamic");
        List<DynamicAgentPool> result = (List<DynamicAgentPool>) UnitOfWork.getCurrent().executeDelegate(delegate);
        return result;
    }

    public List<FixedAgentPool> restoreAllFixed() throws PersistenceException {
        Delegate delegate = new GenericDelegate(AgentPool.class, "restoreAllFixed");
        List<FixedAgentPool> result = (List<FixedAgentPool>) UnitOfWork.getCurrent().executeDelegate(delegate);
        return result;
    }

    /**
     * The agent must not be null, because its id is read to build the query. Results are sorted by
     * name, the same as restoreAll.
     */
    public AgentPool[] restoreAllForAgent(Agent agent) throws PersistenceException {
        Persistent[] temp = new Persistent[0];
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(AgentPool.class, "restoreAllForAgent",
                new Class[] { Long.class }, agent.getId());
        temp = (Persistent[]) scope.executeDelegate(delegate);
        AgentPool[] result = new AgentPool[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    /**
     * 
     * @param resourceId the resource id to look up
     * @return the agent pool for this resourceId
     * @throws PersistenceException
     */
    public AgentPool restoreForResourceId(String resourceId) throws PersistenceException {
        // Returns whatever the delegate yields, cast to AgentPool, so a missing pool comes back as
        // the delegate's own result.
        Delegate delegate = new GenericDelegate(AgentPool.class, "restoreForResourceId",
                new Class[] { String.class }, resourceId);
        return (AgentPool) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
}
