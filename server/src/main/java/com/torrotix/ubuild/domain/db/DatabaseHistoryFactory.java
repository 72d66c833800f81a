package com.torrotix.ubuild.domain.db;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.persistence.UnitOfWork;

/**
 * A class which vends DatabaseHistory POJOs from persistent storage 
 */
public class DatabaseHistoryFactory extends Factory {
    
    private static DatabaseHistoryFactory instance = new DatabaseHistoryFactory();
    
    public static DatabaseHistoryFactory getInstance() {
        return instance;
    }
    
    
    private DatabaseHistoryFactory() {
    }
    
    /**
     * Restore all database history objects for this instance
     * 
     * @return An array of all database history objects maintained in this instance
     * @throws PersistenceException if there is an error in persistent storage
     */
    public DatabaseHistory[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = null;
        DatabaseHistory[] result = null;
        
        // Each restored object is cast, so every element must be a DatabaseHistory. An empty store
        // gives a zero-length array.
        temp = scope.restoreAll(DatabaseHistory.class);
        result = new DatabaseHistory[temp.length];

        for (int i = 0; i < temp.length; i++) {
            result[i] = (DatabaseHistory) temp[i];
        }
        
        return result;
    }  
}
