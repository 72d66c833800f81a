/*
 * Looks up stored PersistentLock objects through the current UnitOfWork. A single shared instance,
 * reached through getInstance, passes restore by id and restore of all locks on to that scope.
 * Each call therefore needs UnitOfWork.getCurrent() to yield a scope at the time of the call.
 */
package com.torrotix.ubuild.domain.lock;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;

public class PersistentLockFactory extends Factory {

    /*==================================================
     * STATIC FIELDS
     *==================================================*/
    
    private static PersistentLockFactory instance =
        new PersistentLockFactory();

    
    /*==================================================
     * STATIC METHODS
     *==================================================*/
    
    public static PersistentLockFactory getInstance() {
        return instance;
    }
    
    
    /*==================================================
     * CONSTRUCTOR
     *==================================================*/
    
    private PersistentLockFactory() {
        super();
    }

    
    /*==================================================
     * PUBLIC METHODS
     *==================================================*/
    
    public PersistentLock restore(Long id)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        PersistentLock result = scope.restore(
            PersistentLock.class, id);
        return result;
    }
    
    public PersistentLock[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(PersistentLock.class);
        PersistentLock[] result = new PersistentLock[temp.length];
        // The result array already has exactly temp.length slots, so toArray fills it in place and
        // the return value can be ignored; any element that is not a PersistentLock would raise
        // ArrayStoreException.
        Arrays.asList(temp).toArray(result);
        return result;
    }
    
}
