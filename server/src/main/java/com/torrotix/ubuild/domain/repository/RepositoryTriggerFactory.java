package com.torrotix.ubuild.domain.repository;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSource;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSupport;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

/**
 * Factory for managing the lifecycle of RepositoryTrigger objects
 * 
 */
public class RepositoryTriggerFactory
        extends Factory
        implements PersistentFactoryEventSource {
    
    /**
     * The single instance of this class.
     */
    private static RepositoryTriggerFactory instance = new RepositoryTriggerFactory();
    
    /**
     * Returns the single instance of this class.
     * 
     * @return the single instance of this class
     */
    public static RepositoryTriggerFactory getInstance() {
        return instance;
    }
    
    /**
     * Listener handling and event firing are delegated to this helper, which uses this factory as
     * the event source.
     */
    private PersistentFactoryEventSupport eventSupport = new PersistentFactoryEventSupport(this);
    
    /**
     * Constructor
     */
    protected RepositoryTriggerFactory() {
        super();
    }
    
    /**
     * @param id id of object to restore
     * @return RepositoryTrigger restored with given id
     */
    public RepositoryTrigger restore(Long id)
            throws PersistenceException {
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Requires a current UnitOfWork. The lookup goes through that unit of work, not straight
        // to the DAO.
        RepositoryTrigger result = scope.restore(RepositoryTrigger.class, id);
        
        return result;
    }
    
    /**
     * Restores all Repository Trigger objects.
     * 
     * @return an array of all of the Repository Trigger objects.
     * @throws PersistenceException if restoring fails
     */
    public RepositoryTrigger[] restoreAll()
            throws PersistenceException {        
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        RepositoryTrigger[] result = null;
        
        Persistent[] temp = scope.restoreAll(RepositoryTrigger.class);        
        
        RepositoryTrigger agent = null;
        
        // Copies the results into a typed array. An element that is not a RepositoryTrigger throws
        // ClassCastException.
        result = new RepositoryTrigger[temp.length];
        
        for(int i = 0; i < temp.length; i++) {
            
            agent = (RepositoryTrigger) temp[i];
            result[i] = agent;
        }
        
        return result;
    }
    
    /**
     * Gets the Repository Trigger object for the Repository
     * 
     * @param repository 
     *      The Repository whose trigger is being looked for
     *      
     * @return
     *      RepositoryTrigger object associated with the Repository
     *      
     * @throws PersistenceException if restoring fails
     */
    public RepositoryTrigger restoreForRepository(Repository repository)
            throws PersistenceException {
        RepositoryTrigger result = null;
        
        // A repository without an id has never been stored, so no trigger can reference it. Null
        // is returned without running a query.
        if (repository.getId() != null) {
        	result = restoreForRepository(new Handle(repository));
        }
        
        return result;
    }
    
    /**
     * Gets the Repository Trigger object for the Repository Handle
     * 
     * @param handle 
     *      The Handle of the Repository whose trigger is being looked for
     *      
     * @return
     *      RepositoryTrigger object associated with the Repository Handle
     *      
     * @throws PersistenceException if restoring fails
     */
    public RepositoryTrigger restoreForRepository(Handle handle)
            throws PersistenceException {
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The method name and parameter types given here must stay in step with the DAO's
        // restoreForRepository(Handle), which performs the lookup.
        Delegate delegate = new GenericDelegate(RepositoryTrigger.class,
            "restoreForRepository",
            new Class[] { Handle.class }, handle);
        
        return (RepositoryTrigger) scope.executeDelegate(delegate);
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSource#addPersistentFactoryEventListener(com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventListener)
     */
    @Override
    public void addPersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        eventSupport.addPersistentFactoryEventListener(listener);
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSource#removePersistentFactoryEventListener(com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventListener)
     */
    @Override
    public void removePersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        eventSupport.removePersistentFactoryEventListener(listener);
    }
    
    /**
     * Fires a PersistentFactoryEvent for a deleted RepositoryTrigger
     * @param persistent the deleted persistent
     */
    @Override
    public void firePersistentDeleted(Persistent persistent) {
        eventSupport.firePersistentDeleted(persistent);
    }
    
    /**
     * Fires a PersistentFactoryEvent for a stored RepositoryTrigger
     * @param persistent the persistent that was stored
     */
    @Override
    public void firePersistentStored(Persistent persistent) {
        eventSupport.firePersistentStored(persistent);
    }

}
