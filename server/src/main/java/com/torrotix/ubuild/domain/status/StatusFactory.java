package com.torrotix.ubuild.domain.status;

import com.google.inject.Inject;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.RestoreForNameDelegate;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Factory for creating persistent instances of Status
 */
public class StatusFactory extends Factory {

    /**
     * Holds the default instance unless a Guice static injection replaces it.
     */
    @Inject
    private static StatusFactory instance = new StatusFactory();


    /**
     * Retrieves the instance of StatusFactory.
     * 
     * @return instance of StatusFactory.
     */
    public static StatusFactory getInstance() {
        return instance;
    }


    /**
     * Constructor.
     */
    protected StatusFactory() {
    }

    /**
     * Gets a status given an id.
     * 
     * @param id Id representing a status
     * @return The desired status
     * @throws PersistenceException
     */
    public Status restore(Long id) throws PersistenceException {
        // Every lookup here goes through UnitOfWork.getCurrent, so callers need an active unit of
        // work.
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        Status result = scope.restore(Status.class, id);
        
        return result;
    }


    /**
     * Gets all statuses.
     * 
     * @return The desired array of statuses
     * @throws PersistenceException
     */
    public Status[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        Status[] result = null;
        // Copied into a typed array in the order the unit of work returns. Status(String) treats
        // the last element as holding the highest sequence.
        Persistent[] temp = scope.restoreAll(Status.class);
        Status agent = null;

        result = new Status[temp.length];
        for (int i = 0; i < temp.length; i++) {
            agent = (Status) temp[i];
            
            result[i] = agent;
        }

        return result;
    }
    
    /**
     * Gets a single status for name
     * 
     * @param name The unique name of the status
     * @return single status
     * @throws PersistenceException
     */
    public Status restoreForName(String name) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // The same blank check and trimming as the DAO, applied before the delegate runs.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(Status.class, name.trim());
        
        return (Status) uow.executeDelegate(delegate);
    }

    /**
     * @param sequence sequence of the desired status
     * @return the status
     * @throws PersistenceException
     */
    public Status restoreForSequence(int sequence) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        Delegate delegate = new GenericDelegate(Status.class, "restoreForSequence", 
            new Class<?>[] { int.class },
            sequence);
        
        return (Status) uow.executeDelegate(delegate);
    }
    
    /**
     * @return The Success status, null if no status exist
     * @throws PersistenceException
     */
    public Status restoreSuccessStatus() throws PersistenceException {
        // Returns null when no status named exactly "Success" exists.
        return restoreForName(Status.STATUS_SUCCESS);
    }


    /**
     * @return The Failure status, null if no status exist
     * @throws PersistenceException
     */
    public Status restoreFailureStatus() throws PersistenceException {
        return restoreForName(Status.STATUS_FAILURE);
    }


    /**
     * @return The Archived status, null if no status exist
     * @throws PersistenceException
     */
    public Status restoreArchivedStatus() throws PersistenceException {
        return restoreForName(Status.STATUS_ARCHIVED);
    }
}
