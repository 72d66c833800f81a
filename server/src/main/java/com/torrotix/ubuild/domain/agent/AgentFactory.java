/*
 * Looks up stored Agent objects and agent-related data, and relays persistence events to
 * registered listeners. Every lookup reads the unit of work bound to the caller via
 * UnitOfWork.getCurrent(). It then either asks that unit of work directly, or wraps a named query
 * and its arguments in a delegate and runs it with executeDelegate. Queries that return agents use
 * GenericDelegate or RestoreForNameDelegate, while project names, workflow names and property maps
 * use GenericNonPersistentDelegate. The restoreAll family sorts its arrays by name before
 * returning. Callers share one instance through getInstance.
 */
package com.torrotix.ubuild.domain.agent;

import com.google.inject.Inject;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.RestoreForNameDelegate;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSource;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSupport;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;

public class AgentFactory
extends Factory
implements PersistentFactoryEventSource {
    /**
     * Created eagerly, so getInstance returns a factory even when nothing is injected; Guice
     * static injection, if requested for this class, can replace it.
     */
    @Inject
    private static AgentFactory instance = new AgentFactory();

    public static AgentFactory getInstance() {
        return AgentFactory.instance;
    }

    /**
     * Listener bookkeeping is delegated here, with this factory passed as the event source.
     */
    private PersistentFactoryEventSupport eventSupport = new PersistentFactoryEventSupport(this);

    /**
     * Protected so outside code goes through getInstance, while subclasses can still be created.
     */
    protected AgentFactory() {
        super();
    }

    public Agent restore(Long id)
    throws PersistenceException {
        UnitOfWork scope;
        
        // The unit of work is looked up on each call rather than held in a field, so the factory
        // carries no per-request state.
        scope = UnitOfWork.getCurrent();
        // This assumes the scope gives back an Agent, or null, for an Agent class and id.
        Agent result = scope.restore(Agent.class, id);
        
        return result;
    }

    /**
     * Converts the pool to a Handle and defers to the Handle overload, so both paths run the same
     * query.
     */
    protected Agent[] restoreForAgentPool(AgentPool agentPool)
    throws PersistenceException {
        return restoreForAgentPool(Handle.valueOf(agentPool));
    }

    protected Agent[] restoreForAgentPool(Handle agentPoolHandle)
    throws PersistenceException {
        UnitOfWork scope;

        scope = UnitOfWork.getCurrent();
        // The delegate names the query "restoreForAgentPool"; the Class array lists the argument
        // types in the same order as the arguments that follow it.
        GenericDelegate delegate = new GenericDelegate(Agent.class,
                "restoreForAgentPool", new Class[] { Handle.class },
                agentPoolHandle);
        // executeDelegate returns Object, so the cast depends on the named query yielding Agent[];
        // unlike the restoreAll methods, this result is not sorted.
        Agent[] result = (Agent[]) scope.executeDelegate(delegate);
        
        return result;
    }
    
    public Agent restoreForName(String name)
    throws PersistenceException {
        UnitOfWork scope;
        
        scope = UnitOfWork.getCurrent();
        // Name lookups go through a dedicated delegate rather than GenericDelegate.
        RestoreForNameDelegate delegate
                = new RestoreForNameDelegate(Agent.class, name);
        return (Agent) scope.executeDelegate(delegate);
    }

    public Agent restoreByEndpointId(String endpointId)
    throws PersistenceException {
        // The XML importer calls this and treats a null result as meaning no agent has that
        // endpoint id.
        Delegate delegate = new GenericDelegate(Agent.class, 
                "restoreByEndpointId", 
                new Class[] { String.class }, 
                endpointId);
        return (Agent) UnitOfWork.getCurrent().executeDelegate(delegate);
    }

    public Agent[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope;
        
        scope = UnitOfWork.getCurrent();
        // restoreAll is typed to Persistent[], and an array of a supertype cannot be cast to
        // Agent[].
        Persistent[] temp = scope.restoreAll(Agent.class);
        Agent[] result = new Agent[temp.length];
        // arraycopy type-checks each element as it stores it into the Agent[] array.
        System.arraycopy(temp, 0, result, 0, temp.length);
        // Sorts in place by name, so callers get a stable alphabetical listing.
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }
    
    public Agent[] restoreAllConfigured()
    throws PersistenceException {
        UnitOfWork scope;
        
        scope = UnitOfWork.getCurrent();
        
        Delegate delegate = new GenericDelegate(
                Agent.class, "restoreAllConfigured", new Class[0]);
        Agent[] result = (Agent[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    public Agent[] restoreAllNotIgnored()
    throws PersistenceException {
        UnitOfWork scope;
        
        scope = UnitOfWork.getCurrent();
        
        Delegate delegate = new GenericDelegate(
                Agent.class, "restoreAllNotIgnored", new Class[0]);
        Agent[] result = (Agent[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    /**
     * The query string is passed through unchanged; the matching is done by the named delegate
     * method.
     */
    public Agent[] restoreAllWhereNameHostDescLike(String query)
    throws PersistenceException {
        UnitOfWork scope;
        
        scope = UnitOfWork.getCurrent();
        
        Delegate delegate = new GenericDelegate(
                Agent.class, "restoreAllWhereNameHostDescLike", 
                new Class[] { String.class }, query);
        Agent[] result = (Agent[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    public Agent[] restoreAllAvailableWhereNameHostDescLike(String query)
    throws PersistenceException {
        UnitOfWork scope;
        
        scope = UnitOfWork.getCurrent();
        
        Delegate delegate = new GenericDelegate(
                Agent.class, "restoreAllAvailableWhereNameHostDescLike", 
                new Class[] { String.class }, query);
        Agent[] result = (Agent[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    public String[] getProjectNamesForAgent(Agent agent)
    throws PersistenceException {
        return getProjectNamesForAgent(Handle.valueOf(agent));
    }

    public String[] getProjectNamesForAgent(Handle agentHandle)
    throws PersistenceException {
        // Name lists are fetched with the non-persistent delegate, unlike the agent queries above.
        Delegate delegate = new GenericNonPersistentDelegate(
                Agent.class, "getProjectNamesForAgent", 
                new Class[] { Handle.class }, agentHandle);
        return (String[]) UnitOfWork.getCurrent().executeDelegate(delegate);
    }

    public String[] getWorkflowNamesForAgent(Agent agent)
    throws PersistenceException {
        return getWorkflowNamesForAgent(Handle.valueOf(agent));
    }

    public String[] getWorkflowNamesForAgent(Handle agentHandle)
    throws PersistenceException {
        Delegate delegate = new GenericNonPersistentDelegate(
                Agent.class, "getWorkflowNamesForAgent", 
                new Class[] { Handle.class }, agentHandle);
        return (String[]) UnitOfWork.getCurrent().executeDelegate(delegate);
    }

    protected PersistentHashMap<String, AgentPropertyValue>
    restoreAllPropertiesForAgent(Agent agent)
    throws PersistenceException {
        PersistentHashMap<String, AgentPropertyValue> result;
        
        // An agent with no id has never been stored, so no query is run and an empty map is
        // returned.
        if (agent.getId() == null) {
            result = new PersistentHashMap<String, AgentPropertyValue>();
        }
        else {
            UnitOfWork scope = UnitOfWork.getCurrent();
            // This delegate takes the Agent itself, declared as Agent.class, rather than a Handle.
            Delegate delegate = new GenericNonPersistentDelegate(
                    Agent.class, 
                    "restoreAllPropertiesForAgent", 
                    new Class[] { Agent.class }, agent);
            result = (PersistentHashMap<String, 
                                        AgentPropertyValue>) 
                            scope.executeDelegate(delegate);
        }
        
        return result;
    }
    
    /**
     * The four event methods below only forward to eventSupport.
     */
    public void addPersistentFactoryEventListener(PersistentFactoryEventListener l) {
        eventSupport.addPersistentFactoryEventListener(l);
    }

    public void removePersistentFactoryEventListener(PersistentFactoryEventListener l) {
        eventSupport.removePersistentFactoryEventListener(l);
    }

    public void firePersistentDeleted(Persistent p) {
        eventSupport.firePersistentDeleted(p);
    }

    public void firePersistentStored(Persistent p) {
        eventSupport.firePersistentStored(p);
    }
}
