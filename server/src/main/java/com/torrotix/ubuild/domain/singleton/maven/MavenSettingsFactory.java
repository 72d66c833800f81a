package com.torrotix.ubuild.domain.singleton.maven;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.singleton.SingletonFactory;

/**
 * Shared factory for the single MavenSettings record; getInstance always returns the instance
 * created at class load.
 */
public class MavenSettingsFactory
        extends SingletonFactory {
    /**
     * The instance.
     */
    private static MavenSettingsFactory instance = new MavenSettingsFactory();

    /**
     * @return the factory instance
     */
    public static MavenSettingsFactory getInstance() {
        return instance;
    }

    /**
     * Constructor
     */
    protected MavenSettingsFactory() {

    }

    /**
     * Restores the settings. 
     * @return the restored settings
     * @throws PersistenceException on error
     */
    public MavenSettings restore()
            throws PersistenceException {
        // Generic restore keyed by class; the result is returned unchanged.
        MavenSettings result = this.restore(MavenSettings.class);

        return result;
    }
}
