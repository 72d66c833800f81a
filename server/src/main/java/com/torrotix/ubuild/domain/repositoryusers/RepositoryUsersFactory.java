package com.torrotix.ubuild.domain.repositoryusers;

import com.google.inject.Inject;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.UnitOfWork;

import org.apache.log4j.Logger;

/**
 * Restores the repository users from persistence
 */
public class RepositoryUsersFactory
extends Factory {

    /** singleton instance of this class */
    @Inject private static RepositoryUsersFactory instance = new RepositoryUsersFactory();
    /** Log for this class */
    private static Logger log = Logger.getLogger(RepositoryUsersFactory.class);


    /**the instance that will be used by production code
     * @return that instance*/
    public static RepositoryUsersFactory getInstance() {
        return instance;
    }


    /**protected constructor enforces singleton property.*/
    protected RepositoryUsersFactory() {
    }


    /**
     * Get the repository users from persistence.
     * @return The repository users, or a new tampered instance if reading fails.
     */
    public RepositoryUsers restore()
    throws PersistenceException {
     
        RepositoryUsers result;
        try {
            
            UnitOfWork uow = UnitOfWork.getCurrent();
    
            RestoreRepositoryUsersDelegate delegate = new RestoreRepositoryUsersDelegate(RepositoryUsers.class);
            result =  (RepositoryUsers) uow.executeDelegate(delegate);
            
        }
        catch (PersistenceException e) {
            log.error("Error reading repository users from the database.", e);
            result = new RepositoryUsers(true, true);
        }
        
        return result;
    }

}
