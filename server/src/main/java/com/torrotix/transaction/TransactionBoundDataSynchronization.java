package com.torrotix.transaction;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.Synchronization;

/**
 * Utility class to provide a Map of data that is tied to a transaction.
 * The instance of the class is registered as a synchronization with the transaction (Transaction,
 * Session) and is notified when the transaction is completed.
 *
 * The class keys the Map by the transaction so the data is available to anyone
 * with a reference to the transaction.
 *
 * Usage:
 * <code>
 * Object txManager = ... // the transaction to be used as a key, such as a Transaction or Hibernate Session
 * TransactionBoundDataSynchronization.bind(txManager, keyName, objectToBind);
 *
 * ...
 *
 * // get the object bound to the transaction
 * Object boundObject = TransactionBoundDataSynchronization.get(txManager, keyName);
 *
 * ...
 *
 * // unbind the object from the transaction
 * TransactionBoundDataSynchronization.unbind(txManager, keyName);
 *
 * ...
 *
 * // or register yourself for notification of when the transaction is completed
 * TransactionUtil txUtil = TransactionUtilFactory.getInstance();
 * txUtil.registerSychronization(new TransactionBoundDataSynchronization(txManager));
 * </code>
 */
public class TransactionBoundDataSynchronization
implements Synchronization {
    /**
     * Keyed by the transaction object itself, so keys follow its equals and hashCode. A
     * ConcurrentHashMap also rejects a null key.
     */
    private static final Map<Object, Map<String, Object>> transactionMap = new ConcurrentHashMap<Object, Map<String, Object>>();

    private Object tx;

    /**
     * Registering the synchronization is what creates the entry, since the constructor puts an
     * empty map; hence the second get below.
     */
    private static Map<String, Object> initializeTransactionMapEntry(Object tx) {
        // if this tx value is not available then register the synchronization to remove the
        // map at the end of the transaction
        Map<String, Object> txMap = transactionMap.get(tx);

        if (txMap == null) {
            try {
                TransactionUtil txUtil = TransactionUtilFactory.getInstance();
                txUtil.registerSychronization(new TransactionBoundDataSynchronization(tx));

                // Copies JTA bindToAll values into the new map. txUtil.bind() comes back here for
                // the current JTA transaction and, when that is tx, finds the entry instead of
                // registering again.
                if (txUtil instanceof JTATransactionUtil) {
                    Map<String, Object> txDataMap = ((JTATransactionUtil) txUtil).getTxDataMap();
                    Set<Map.Entry<String, Object>> entrySet = txDataMap.entrySet();
                    for (Map.Entry<String, Object> entry : entrySet) {
                        txUtil.bind(entry.getKey(), entry.getValue());
                    }
                }

                // re-acquire because it may have been added
                txMap = transactionMap.get(tx);
            }
            catch (Exception e) {
                // Failures surface as a RuntimeException with the original as its cause.
                RuntimeException ex = new RuntimeException();
                ex.initCause(e);
                throw ex;
            }
        }
        return txMap;
    }

    /**
     * Method binds the instance of the value to the given key.
     *
     * @param   tx      Object that will be used to key the Map
     * @param   key     Name to bind the object to.
     * @param   value   Object that will be bound to the given name.
     */
    public static void bind(Object tx, String key, Object value) {
        Map<String, Object> txMap = initializeTransactionMapEntry(tx);
        txMap.put(key, value);
    }

    /**
     * Method unbinds the value bound to the given key and returns it.
     *
     * @param   tx      Object that will be used to key the Map
     * @param   key     Name the object is bound to.
     */
    public static Object unbind(Object tx, String key) {
        // get and unbind also create and register an entry when none exists.
        Map<String, Object> txMap = initializeTransactionMapEntry(tx);
        return txMap.remove(key);
    }

    /**
     * Method gets the value bound to the given key.
     *
     * @param   tx      Object that will be used to key the Map
     * @param   key     Name the object is bound to.
     */
    public static Object get(Object tx, String key) {
        Map<String, Object> txMap = initializeTransactionMapEntry(tx);
        return txMap.get(key);
    }

    public TransactionBoundDataSynchronization(Object tx) {
        if (tx == null) {
            throw new NullPointerException("The parameter tx must be non-null.");
        }
        this.tx = tx;

        // Replaces any map already held for tx, so data bound before this registration is dropped.
        transactionMap.put(tx, new HashMap<String, Object>());
    }

    /**
     * Does nothing.
     * @see javax.transaction.Synchronization#beforeCompletion()
     */
    public void beforeCompletion() {
    }

    /**
     * Removes the entry for the tx from the transactionMap.
     * @see javax.transaction.Synchronization#afterCompletion(int)
     */
    public void afterCompletion(int arg0) {
        // Runs on commit and rollback alike; the status is ignored. A later bind or get with the
        // same tx starts a new entry and registers again.
        transactionMap.remove(this.tx);
    }
}
