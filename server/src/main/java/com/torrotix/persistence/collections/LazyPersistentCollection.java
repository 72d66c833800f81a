/*
 * Collection that reports whether its lazily fetched contents are loaded, and forces loading.
 */
package com.torrotix.persistence.collections;

import java.util.Collection;

public interface LazyPersistentCollection<T> extends Collection<T> {

    public boolean isInitialized();

    /**
     * Call within UnitOfWork.
     */
    public void initialize();

}
