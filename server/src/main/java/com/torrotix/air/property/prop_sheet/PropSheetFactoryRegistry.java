/*
 * A process-wide singleton that holds one PropSheetFactory. Setup code installs it through
 * getInstance().setFactory. Callers read it through the static getFactory, which throws until a
 * factory has been set.
 */
package com.torrotix.air.property.prop_sheet;

/**
 * Holds the PropSheetFactory the process uses.
 */
public class PropSheetFactoryRegistry {

    private static final PropSheetFactoryRegistry instance = new PropSheetFactoryRegistry();

    public static PropSheetFactoryRegistry getInstance() {
        return instance;
    }

    /**
     * @throws IllegalStateException if no factory is set
     */
    public static PropSheetFactory getFactory() {
        PropSheetFactory result = instance.factory;
        if (result == null) {
            throw new IllegalStateException("No PropSheetFactory set");
        }
        return result;
    }

    /**
     * Volatile, so a factory set in one thread is seen by getFactory in other threads without
     * locking; a later setFactory replaces the factory for all callers.
     */
    private volatile PropSheetFactory factory;

    private PropSheetFactoryRegistry() {
    }

    public void setFactory(PropSheetFactory factory) {
        this.factory = factory;
    }
}
