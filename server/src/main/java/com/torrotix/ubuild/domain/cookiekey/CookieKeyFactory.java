package com.torrotix.ubuild.domain.cookiekey;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

/**
 * Factory to manage persistent storage of the CookieKey.
 */
public class CookieKeyFactory extends Factory {
    
    /**
     * Created eagerly when the class loads. The private constructor prevents any other instance.
     */
    private final static CookieKeyFactory instance = new CookieKeyFactory();
    
    
    // ================================================================
    /**
     * Accessor
     * 
     * @return The singleton instance of the CookieKeyFactory
     */
    public static CookieKeyFactory getInstance() {
        return instance;
    }
    
    
    // ================================================================
    /**
     * Constructor.
     */
    private CookieKeyFactory() {
        super();
    }
    
    
    // ================================================================
    /**
     * Get the (installation-unique) CookieKey from storage.
     *
     * @return the CookieKey from storage, or null if none exists.
     * @throws PersistenceException
     */
    public CookieKey restore() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(CookieKey.class, "restore", new Class[0]);
        CookieKey result = null;
        // Runs inside the current unit of work. The result is null when no key has been stored.
        result = (CookieKey) scope.executeDelegate(delegate);
        return result;
    }
}
