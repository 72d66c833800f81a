package com.torrotix.ubuild.domain.agentrelay;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * Loads AgentRelay objects through the current UnitOfWork. Every list method returns its result
 * sorted by name.
 */
public class AgentRelayFactory
extends Factory {

    /**
     * Created once when the class loads and never reassigned.
     */
    private static AgentRelayFactory instance = new AgentRelayFactory();

    /**
     * Returns the singleton instance of AgentRelayFactory.
     */
    public static AgentRelayFactory getInstance() {
        return instance;
    }

    /**
     * This constructor is private since this factory is a singleton,
     * use the <code>getInstance()</code> method.
     * @see #getInstance()
     */
    private AgentRelayFactory() {
    }

    /**
     * Restore an object of the class associated with this factory
     * from the data layer using the given id.
     * @param id the id of the object to restore.
     * @throws PersistenceException if there is a problem restoring
     * from the data layer.
     */
    public AgentRelay restore(Long id)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        return uow.restore(AgentRelay.class, id);
    }

    /**
     * Retrieves and returns all instances of the class associated with this
     * factory from the data layer.
     * @throws PersistenceException if there is a problem restoring
     * from the data layer.
     */
    public AgentRelay[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(AgentRelay.class);
        // The UnitOfWork returns a Persistent[], which cannot be cast to AgentRelay[]. The
        // elements are copied instead; arraycopy throws ArrayStoreException if one is not an
        // AgentRelay.
        AgentRelay[] result = new AgentRelay[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        // The DAO returns rows in query order, so the sort happens here.
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    /**
     * Retrieves and returns all active instances of the class associated with this
     * factory from the data layer.
     * @throws PersistenceException if there is a problem restoring
     * from the data layer.
     */
    public AgentRelay[] restoreAllActive()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The method name must match AgentRelayDaoSql.restoreAllActive. The cast holds because
        // that method builds an AgentRelay[], not a Persistent[].
        AgentRelay[] result = (AgentRelay[])
                scope.executeDelegate(new GenericDelegate(
                    AgentRelay.class, "restoreAllActive"));
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    /**
     * Retrieves and returns all inactive instances of the class associated with this
     * factory from the data layer.
     * @throws PersistenceException if there is a problem restoring
     * from the data layer.
     */
    public AgentRelay[] restoreAllInactive()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        AgentRelay result[] = (AgentRelay[])
                scope.executeDelegate(new GenericDelegate(
                    AgentRelay.class, "restoreAllInactive"));
        // Sorted in place, as in restoreAllActive.
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    /**
     * Restore an object of the class associated with this factory
     * from the data layer using the given agent relay id.
     * @param agentRelayId the agent relay id of the object to restore.
     * @throws PersistenceException if there is a problem restoring
     * from the data layer.
     */
    public AgentRelay restoreForAgentRelayId(String agentRelayId)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Name and parameter types must match AgentRelayDaoSql.restoreForAgentRelayId(String). A
        // null id or no match gives null.
        return (AgentRelay) scope.executeDelegate(new GenericDelegate(
            AgentRelay.class, "restoreForAgentRelayId", new Class[]
            { String.class }, agentRelayId));
    }
}
