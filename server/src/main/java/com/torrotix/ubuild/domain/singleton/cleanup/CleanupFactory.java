package com.torrotix.ubuild.domain.singleton.cleanup;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.singleton.SingletonFactory;

/**
 * Factory for Cleanup object
 */
public class CleanupFactory extends SingletonFactory {

    /*
     * Class Data
     */
    private static CleanupFactory instance = new CleanupFactory();


    /**
     * @return the instance
     */
    public static CleanupFactory getInstance() {
        // One shared instance, created when the class loads.
        return instance;
    }


    /**
     * Hide the constructor
     */
    protected CleanupFactory() { }

    /**
     * @return the Cleanup singleton
     * @throws PersistenceException for problems while restoring
     */
    public Cleanup restore() throws PersistenceException {
        // Goes through the generic restore, and so through the current unit of work.
        return this.restore(Cleanup.class);
    }
}
