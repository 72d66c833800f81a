package com.torrotix.transaction;

import com.torrotix.persistence.PersistenceException;

import javax.transaction.Synchronization;

/**
 * Controls the transaction of the calling thread and holds data bound to it.
 */
public interface TransactionUtil {

    /**
     * Begins a transaction unless one is active.
     */
    void begin() throws PersistenceException;

    void commit() throws PersistenceException;

    void rollback() throws PersistenceException;

    /**
     * Rolls back after the failure e, then throws e as a PersistenceException.
     */
    void rollback(Exception e) throws PersistenceException;

    boolean isActive() throws PersistenceException;

    void registerSychronization(Synchronization s) throws PersistenceException;

    /**
     * Binds a value to the current transaction under key.
     */
    void bind(String key, Object value);

    Object unbind(String key);

    Object get(String key);

    /**
     * Binds a value to the current transaction and to every later one of this thread.
     */
    void bindToAll(String key, Object value);

    void unbindFromAll(String key);

    /**
     * @return the underlying transaction object.
     */
    Object getTransaction() throws PersistenceException;
}
