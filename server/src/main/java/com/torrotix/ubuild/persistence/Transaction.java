/*
 * A callback that TransactionManager may run several times, retrying on conflict.
 */
package com.torrotix.ubuild.persistence;

import com.torrotix.ubuild.domain.persistent.PersistenceException;

/**
 * Transactions
 */
public interface Transaction {
    void run()
    throws PersistenceException;
}
