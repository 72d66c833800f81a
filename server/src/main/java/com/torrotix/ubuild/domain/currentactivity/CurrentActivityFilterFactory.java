/*
 * Restores CurrentActivityFilter objects through the current UnitOfWork, either one by id or all
 * filters for a user, using a delegate that runs restoreAllForUser with the user's id. A single
 * instance is created eagerly and returned by getInstance. Both methods need
 * UnitOfWork.getCurrent() to return the unit of work in progress.
 */
package com.torrotix.ubuild.domain.currentactivity;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

public class CurrentActivityFilterFactory extends Factory {

    private static CurrentActivityFilterFactory instance = new CurrentActivityFilterFactory();
    
    
    public static CurrentActivityFilterFactory getInstance() {
        return instance;
    }
    
    
    CurrentActivityFilterFactory() {
    }
    
    
    public CurrentActivityFilter restore(Long id) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
    
        return uow.restore(CurrentActivityFilter.class, id);
    }


    public CurrentActivityFilter[] restoreAllForUser(UBuildUser user)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The delegate names restoreAllForUser and its one Long parameter, and passes the user's
        // id as the argument. The result of executeDelegate is cast to an array, so that method
        // must produce a CurrentActivityFilter[].
        GenericDelegate delegate = new GenericDelegate(CurrentActivityFilter.class,
                "restoreAllForUser", new Class[] {Long.class}, user.getId());
        
        return (CurrentActivityFilter[]) uow.executeDelegate(delegate);
    }
}
