/*
 * A process-wide singleton that holds one PropSheetDefFactory. Setup code installs it through
 * getInstance().setFactory. Callers reach it through the static getFactory, which throws
 * IllegalStateException until a factory has been installed.
 */
package com.torrotix.air.property.prop_sheet_def;

/**
 * Holds the PropSheetDefFactory the process uses.
 */
public class PropSheetDefFactoryRegistry {

    private static final PropSheetDefFactoryRegistry instance = new PropSheetDefFactoryRegistry();

    public static PropSheetDefFactoryRegistry getInstance() {
        return instance;
    }

    /**
     * @throws IllegalStateException if no factory is set
     */
    public static PropSheetDefFactory getFactory() {
        PropSheetDefFactory result = instance.factory;
        if (result == null) {
            throw new IllegalStateException("No PropSheetDefFactory set");
        }
        return result;
    }

    /**
     * Volatile, so a factory installed by one thread is visible to getFactory in every thread
     * without locking; setting it again replaces it.
     */
    private volatile PropSheetDefFactory factory;

    private PropSheetDefFactoryRegistry() {
    }

    public void setFactory(PropSheetDefFactory factory) {
        this.factory = factory;
    }
}
