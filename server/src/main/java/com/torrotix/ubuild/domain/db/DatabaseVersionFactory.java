package com.torrotix.ubuild.domain.db;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

/**
 * A class which vends DatabaseVersion POJOs from persistent storage 
 */
public class DatabaseVersionFactory extends Factory {
    
    private static DatabaseVersionFactory instance = new DatabaseVersionFactory();
    
    public static DatabaseVersionFactory getInstance() {
        return instance;
    }
    
    private DatabaseVersionFactory() {
    }
    
    
    /**
     * Restore the database version of this instance
     * 
     * @return The DatabaseVersion for this instance
     * @throws PersistenceException if there is an error in persistent storage
     */
    public DatabaseVersion restore() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The delegate calls restore by name with no parameters, which must match
        // DatabaseVersionDaoSql.restore().
        GenericDelegate delegate = new GenericDelegate(
            DatabaseVersion.class, "restore", new Class[]{});
        DatabaseVersion result = null;
        
        // Null when the version query returned no row.
        result = (DatabaseVersion) scope.executeDelegate(delegate);
        
        return result;
    }  
}
