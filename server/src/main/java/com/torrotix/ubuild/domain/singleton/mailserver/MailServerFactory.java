package com.torrotix.ubuild.domain.singleton.mailserver;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.singleton.SingletonFactory;

/**
 * Shared factory for the single stored MailServer record; getInstance always returns the instance
 * created at class load.
 */
public class MailServerFactory
extends SingletonFactory {
    /**
     * The instance.
     */
    private static MailServerFactory instance = new MailServerFactory();
    
    /**
     * @return the factory instance
     */
    public static MailServerFactory getInstance() {
        return instance;
    }


    
    /**
     * Constructor
     */
    protected MailServerFactory() {
        
    }

    /**
     * Restores the settings. 
     * @return the restored settings
     * @throws PersistenceException on error
     */
    public MailServer restore() 
    throws PersistenceException {
        // Generic restore keyed by class; the result is returned unchanged.
        MailServer result = this.restore(MailServer.class);
        
        return result;
    }
}
