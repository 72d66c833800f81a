/*
 * List type joining lazy loading with the PersistentList change queries.
 */
package com.torrotix.persistence.collections;

import java.util.List;

public interface LazyPersistentList<E>
        extends LazyPersistentCollection<E>, PersistentList<E>, List<E> {

}
