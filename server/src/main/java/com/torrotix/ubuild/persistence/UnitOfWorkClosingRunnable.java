package com.torrotix.ubuild.persistence;

import org.apache.log4j.Logger;

/**
 * Runs a runnable and then closes any UnitOfWork it left bound to the thread (without
 * committing it), so pooled threads do not keep stale units of work.
 */
public class UnitOfWorkClosingRunnable implements Runnable {

    private static final Logger log = Logger.getLogger(UnitOfWorkClosingRunnable.class);

    private final Runnable runnable;

    public UnitOfWorkClosingRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    public void run() {
        try {
            runnable.run();
        }
        finally {
            if (UnitOfWork.hasCurrent()) {
                UnitOfWork uow = UnitOfWork.getCurrent();
                if (!uow.isClosed()) {
                    log.warn("Closing the UnitOfWork left open by " + runnable);
                    uow.close();
                }
            }
        }
    }

    @Override
    public String toString() {
        return "UnitOfWorkClosingRunnable[" + runnable + "]";
    }
}
