/*
 * Gives shared access to MavenRepository objects through the current UnitOfWork. Restore by id is
 * passed straight to that scope, while restoreAll copies the scope's results into a typed array
 * and sorts it with Persistent.NameComparator.
 */
package com.torrotix.ubuild.domain.maven.repository;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;

public class MavenRepositoryFactory extends Factory {
    
    /*==================================================
     * STATIC FIELDS
     *==================================================*/
    
    private static MavenRepositoryFactory instance =
        new MavenRepositoryFactory();

    
    /*==================================================
     * STATIC METHODS
     *==================================================*/
    
    public static MavenRepositoryFactory getInstance() {
        return instance;
    }
    
    
    /*==================================================
     * PUBLIC METHODS
     *==================================================*/
    
    public MavenRepository restore(Long id) 
    throws PersistenceException {
        // Needs UnitOfWork.getCurrent() to yield a scope when this is called.
        UnitOfWork scope = UnitOfWork.getCurrent();
        MavenRepository result = scope.restore(
            MavenRepository.class, id);
        return result;
    }
    
    public MavenRepository[] restoreAll() 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(MavenRepository.class);
        MavenRepository[] result = new MavenRepository[temp.length];
        // arraycopy checks the type of each element, so anything that is not a MavenRepository
        // would raise ArrayStoreException.
        System.arraycopy(temp, 0, result, 0, temp.length);
        // Sorting is what sets this apart from PersistentLockFactory.restoreAll, which keeps the
        // scope's order.
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
}
