package com.torrotix.commons.locking;

/**
 * Told how an asynchronous lock request ends. Exactly one of the methods but
 * {@link #getAcquirer()} is called per request.
 */
public interface LockCallback {

    LockAcquirer getAcquirer();

    void lockAcquired(Lock lock);

    /** the request was cancelled for its acquirer */
    void abort();

    /** the request's time out passed */
    void timeOut();

    /** the request could never be granted */
    void deadlock();

    /** processing the request failed */
    void failed(Throwable t);

    /** too few of the requested resources are active */
    void inactive();
}
