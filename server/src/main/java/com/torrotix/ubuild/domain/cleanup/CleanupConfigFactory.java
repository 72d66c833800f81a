package com.torrotix.ubuild.domain.cleanup;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.persistence.UnitOfWork;

/**
 * Factory object for <code>CleanupConfig</code>. 
 * This is a singleton.
 */
public class CleanupConfigFactory 
extends Factory {
    /**
     * Singleton handle.
     */
    private static CleanupConfigFactory instance =
        new CleanupConfigFactory();

    /** ID to use for the default singleton cleanup config. */
    private static final Long DEFAULT_ID = Long.valueOf(-1);
    
    /**
     * Singleton accessor.
     * @return The singleton instance of <code>CleanupConfigFactory</code>.
     */
    public static CleanupConfigFactory getInstance() {
        // The instance is created when the class is initialized, so getInstance never returns
        // null.
        return instance;
    }   // end method getInstance()
    
    /**
     * Constructor.
     */
    protected CleanupConfigFactory() {
        super();
    }   // end constructor
    
    
    /**
     * Restores a <code>CleanupConfig</code>
     */
    public CleanupConfig restore(Long id)
    throws PersistenceException {
        // Requires a current UnitOfWork. The restore goes through that unit of work rather than
        // straight to the DAO.
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        CleanupConfig result = 
            scope.restore(CleanupConfig.class, id);
        
        return result;
    }   // end method restore()
    
    
    /** Restores the default singleton {@link CleanupConfig}. */
    public CleanupConfig restoreDefault() 
    throws PersistenceException {
        // The default config is the one stored under id -1.
        return restore(DEFAULT_ID);
    }   // end method restoreDefault()
    
    
    /**
     * Restores all instances of <code>CleanupConfig</code>.
     */
    public CleanupConfig[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        CleanupConfig[] result = null;
        
        Persistent[] temp = scope.restoreAll(CleanupConfig.class); 
        result = new CleanupConfig[temp.length];
        // The copy into a CleanupConfig[] throws ArrayStoreException if any restored element is
        // not a CleanupConfig.
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        return result;
    }   // end method restoreAll()
    
    
}   // end class CleanupConfigFactory
