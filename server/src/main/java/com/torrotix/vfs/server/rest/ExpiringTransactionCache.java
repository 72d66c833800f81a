/*
 * Keeps file store transactions by UUID alongside a last-access timestamp per key, with both maps
 * changed together under the object's lock. put and a successful get refresh the timestamp, remove
 * drops both entries, and expireOlderThan evicts every entry last touched before a cutoff.
 */
package com.torrotix.vfs.server.rest;

import com.torrotix.vfs.store.FileStoreTransaction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * This is a simple way for imposing expiration times on cached file store transactions.
 * Inactive entries should be reaped based on a call to expireOlderThan()
 */
class ExpiringTransactionCache {
    
    private final Logger log = Logger.getLogger(ExpiringTransactionCache.class);

    private final Map<UUID, FileStoreTransaction> cache = new HashMap<UUID, FileStoreTransaction>();
    private final Map<UUID, Long> expirationMap = new HashMap<UUID, Long>();
    
    synchronized FileStoreTransaction put(UUID key, FileStoreTransaction value) {
        if (key == null) {
            throw new IllegalArgumentException("null key not allowed.");
        }
        if (value == null) {
            throw new IllegalArgumentException("null value not allowed.");
        }
        // Both maps are updated inside the same synchronized method, so no other caller sees one
        // without the other.
        expirationMap.put(key, System.currentTimeMillis());
        return cache.put(key, value);
    }
    
    synchronized FileStoreTransaction get(UUID key) {
        FileStoreTransaction value = cache.get(key);
        // A miss records no timestamp, so lookups of unknown keys never create expiration entries.
        if (value != null) {
            expirationMap.put(key, System.currentTimeMillis());
        }
        return value;
    }
    
    synchronized FileStoreTransaction remove(UUID transactionId) {
        FileStoreTransaction transaction = cache.remove(transactionId);
        expirationMap.remove(transactionId);
        return transaction;
    }
    
    synchronized void expireOlderThan(long expirationDate) {
        Iterator<Map.Entry<UUID, Long>> itr = expirationMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<UUID, Long> entry = itr.next();
            // The comparison is strict: an entry touched exactly at the cutoff millisecond
            // survives. Evicted transactions are only dropped from the map; nothing is called on
            // them.
            if (entry.getValue() < expirationDate) {
                log.debug("Reaping transaction " + entry.getKey());
                itr.remove();
                cache.remove(entry.getKey());
            }
        }
    }
}
