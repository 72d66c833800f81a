package com.torrotix.persistence;

/**
 * Implemented by entities that need to act before the persistence layer removes them.
 */
public interface PersistenceLifecycleHooks {

    /**
     * Called before the entity is deleted.
     */
    void onDelete();
}
