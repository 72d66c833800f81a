package com.torrotix.ubuild.persistence;

import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.UBuildUser;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class TransactionManager {
    static final Logger log = Logger.getLogger(TransactionManager.class.getName());

    /**
     * Attempts to run a Transaction, retrying on concurrent modification.
     * @param maxAttempts The number of times to attempt running a Transaction.
     * @param tx The Transaction to run.
     * @throws PersistenceException
     */
    public void doTransaction(int maxAttempts, Transaction tx)
    throws PersistenceException {
        // Determine the starting state.
        UnitOfWork originalUnitOfWork =
            (UnitOfWork.hasCurrent()
                ? UnitOfWork.getCurrent()
                : null);
        // Kept so that every attempt runs as the same user as the caller's UnitOfWork.
        UBuildUser originalUser =
            (originalUnitOfWork != null
                ? originalUnitOfWork.getUser()
                : null);
        // Counts every run of tx. With maxAttempts 3 there are at most three runs, and any value
        // up to 1 allows a single run.
        int attempts = 0;

        // Pending changes in the caller's UnitOfWork would not be committed by this
        // transaction, so it refuses to start.
        if (originalUnitOfWork != null && originalUnitOfWork.isWorkPending()) {
            throw new PersistenceException("Transaction being started while persistent changes are pending.");
        }

        try {
            // If there is a current UnitOfWork, unbind it from the Thread.
            if (originalUnitOfWork != null) {
                // Unbound so the UnitOfWork created below can become the thread's current one
                // while tx runs.
                originalUnitOfWork.unbindThread();
            }


            // Attempt to run the transaction.
            boolean committed = false;

            while (!committed) {
                // Create a UnitOfWork for this transaction, for the original user if there is one.
                UnitOfWork uow;
                
                if (originalUser != null) {
                    uow = UnitOfWork.create(originalUser);
                }
                else {
                    uow = UnitOfWork.createSystemUnitOfWork();
                }

                // uow is closed in the finally block after every attempt, successful or not, and
                // each retry gets a new one.
                try {
                    attempts++;

                    // Run the Transaction.
                    tx.run();

                    // Commit the UnitOfWork.
                    uow.commit();

                    committed = true;
                }
                catch (PersistenceException e) {
                    // Only a concurrent-modification root cause is retried. Other
                    // PersistenceExceptions propagate at once, and runtime exceptions are not
                    // caught here.
                    if (ExceptionUtils.getRootCause(e) instanceof ConcurrentModificationException) {
                        if (attempts >= maxAttempts) {
                            log.error("Transaction failed after " + attempts + " attempts. Throwing "
                                    + e.toString());
                            throw e;
                        }
                        else {
                            log.error("Transaction failed after " + attempts + " attempts. Making another attempt.");
                            continue;
                        }
                    }
                    else {
                        log.error("Transaction failed after " + attempts + " attempts. Throwing " + e.toString());
                        throw e;
                    }
                }
                finally {
                    // Close the UnitOfWork.
                    uow.close();
                }
            }
        }
        finally {
            // Rebind the original UnitOfWork to this Thread if there was one.
            if (originalUnitOfWork != null) {
                // Rebinds even when the transaction fails, so the caller gets its own UnitOfWork
                // back.
                originalUnitOfWork.bindThread();
            }
        }
    }
}
