/*
 * Runs a wrapped Callable inside a UnitOfWork opened for a given user, or for the system user by
 * default, and returns the Callable's result. The unit of work is created before the task runs and
 * is closed afterwards on every path. It is committed only when setAutoCommit(true) was called
 * before call().
 */
package com.torrotix.ubuild.main.server;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.concurrent.Callable;

public class SystemUOWCallable<A> implements Callable<A> {

    private final UBuildUser user;
    private final Callable<A> callable;
    /**
     * Off by default, so call() closes the unit of work without a commit call unless this is set
     * before call().
     */
    private boolean autoCommit = false;
    
    
    public SystemUOWCallable(Callable<A> callabe) throws PersistenceException {
        this.user = UBuildUserFactory.getSystemUser();
        this.callable = callabe;
    }
    
    
    public SystemUOWCallable(Callable<A> callabe, UBuildUser user) throws PersistenceException {
        this.user = user;
        this.callable = callabe;
    }
    
    
    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }
    
    
    @Override
    public A call() throws Exception {
        final UnitOfWork uow = createUnitOfWork();
        
        A result = null;
        try {
            // A PersistenceException is rethrown unchecked. Any other exception from the task
            // propagates as is and skips the commit.
            result = callable.call();
            
            if (autoCommit) {
                uow.commit();
            }
        }
        catch (final PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        finally {
            uow.close(); 
        }
        
        return result;
    }
    
    private UnitOfWork createUnitOfWork() {
        return UnitOfWork.create(user);
    }
}
