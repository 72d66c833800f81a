package com.torrotix.ubuild.domain.persistent;

/**
 * Thrown when a stored row was changed or removed by another writer since the object was
 * restored (its version no longer matches).
 */
public class ConcurrentModificationException extends PersistenceException {
    private static final long serialVersionUID = 1L;

    public ConcurrentModificationException() {
        super();
    }

    public ConcurrentModificationException(String message) {
        super(message);
    }
}
