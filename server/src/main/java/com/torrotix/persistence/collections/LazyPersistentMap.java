/*
 * Map counterpart of the lazy collections: reports and forces loading.
 */
package com.torrotix.persistence.collections;

public interface LazyPersistentMap<K, V> extends PersistentMap<K, V> {

    public boolean isInitialized();

    public void initialize();

}
