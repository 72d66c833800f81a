/*
 * Set type joining lazy loading with the PersistentSet change queries.
 */
package com.torrotix.persistence.collections;

import java.util.Set;

public interface LazyPersistentSet<T>
        extends PersistentSet<T>, LazyPersistentCollection<T>, Set<T> {

}
