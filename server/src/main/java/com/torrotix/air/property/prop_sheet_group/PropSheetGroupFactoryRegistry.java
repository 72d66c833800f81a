/*
 * A process-wide singleton that holds one PropSheetGroupFactory. Setup code installs it through
 * getInstance().setFactory. Any caller gets it from the static getFactory, which fails with
 * IllegalStateException while no factory has been set.
 */
package com.torrotix.air.property.prop_sheet_group;

/**
 * Holds the PropSheetGroupFactory the process uses.
 */
public class PropSheetGroupFactoryRegistry {

    private static final PropSheetGroupFactoryRegistry instance = new PropSheetGroupFactoryRegistry();

    public static PropSheetGroupFactoryRegistry getInstance() {
        return instance;
    }

    /**
     * @throws IllegalStateException if no factory is set
     */
    public static PropSheetGroupFactory getFactory() {
        PropSheetGroupFactory result = instance.factory;
        if (result == null) {
            throw new IllegalStateException("No PropSheetGroupFactory set");
        }
        return result;
    }

    /**
     * Volatile, so a factory set by one thread is seen by getFactory in all others without
     * locking; a later setFactory simply replaces it.
     */
    private volatile PropSheetGroupFactory factory;

    private PropSheetGroupFactoryRegistry() {
    }

    public void setFactory(PropSheetGroupFactory factory) {
        this.factory = factory;
    }
}
