/*
 * Wraps the two unit-of-work calls used by the build service: committing the current unit of work,
 * or opening a system one. It rethrows the checked PersistenceException as an unchecked
 * PersistenceRuntimeException that wraps the original.
 */
package com.torrotix.ubuild.services.build;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.persistence.UnitOfWork;

class BuildServicePersistenceHelper {
    void commitCurrentUnitOfWork() {
        try {
            UnitOfWork.getCurrent().commit();
        }
        catch (PersistenceException pe) {
            throw new PersistenceRuntimeException(pe);
        }
    }

    UnitOfWork createUnitOfWork() {
        try {
            return UnitOfWork.createSystemUnitOfWork();
        }
        catch (PersistenceException pe) {
            throw new PersistenceRuntimeException(pe);
        }
    }
}
