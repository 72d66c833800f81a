package com.torrotix.ubuild.persistence;

import com.google.inject.Inject;
import com.torrotix.ubuild.domain.security.UBuildUser;

/**
 * Factory of {@link UnitOfWork} objects.
 */
public abstract class UnitOfWorkFactory {
    //******************************************************************************************
    // FIELDS
    //******************************************************************************************

    @Inject
    private static UnitOfWorkFactory instance;

    //******************************************************************************************
    // PUBLIC METHODS
    //******************************************************************************************
    public static UnitOfWorkFactory getInstance() {
        // Null until static injection has run on this class.
        return instance;
    }

    /**
     * Creates a new unit of work that is bound to the current thread.
     * @param user Optional user that is tied to the unit of work.  Used for auditing.
     * @return The newly created unit of work which is bound to the current thread.
     */
    public abstract UnitOfWork create(UBuildUser user);
}
