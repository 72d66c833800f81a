/*
 * Runs a wrapped Runnable inside a system UnitOfWork, commits after the task returns normally, and
 * closes the unit of work on every path. A PersistenceException from creating or committing the
 * unit of work is rethrown as PersistenceRuntimeException.
 */
package com.torrotix.ubuild.main.server;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.persistence.UnitOfWork;

public class SystemUOWRunnable implements Runnable {
    
    private final Runnable runnable;
    
    
    public SystemUOWRunnable(Runnable runnable) {
        this.runnable = runnable;
    }
    
    
    @Override
    public void run() {
        final UnitOfWork uow = createSystemUnitOfWork();
        
        try {
            // A runtime exception from the task skips the commit, but the finally block still
            // closes the unit of work.
            runnable.run();
            
            uow.commit();
        }
        catch (final PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        finally {
            uow.close(); 
        }
    }
    
    
    private UnitOfWork createSystemUnitOfWork() {
        try {
            return UnitOfWork.createSystemUnitOfWork();
        }
        catch (final PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
}
