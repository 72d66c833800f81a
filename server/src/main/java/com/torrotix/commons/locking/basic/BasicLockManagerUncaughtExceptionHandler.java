/*
 * Logs at fatal level any throwable that ends a thread of a lock manager, naming both the thread
 * and the manager so the log shows which manager lost which thread.
 */
package com.torrotix.commons.locking.basic;

import org.apache.log4j.Logger;

/**
 * Logs what ends a thread of a {@link BasicLockManager}.
 */
class BasicLockManagerUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger log = Logger.getLogger(BasicLockManagerUncaughtExceptionHandler.class);

    private final BasicLockManager manager;

    BasicLockManagerUncaughtExceptionHandler(BasicLockManager manager) {
        this.manager = manager;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        log.fatal("Thread " + t.getName() + " of lock manager " + manager.getName() + " ended unexpectedly", e);
    }
}
