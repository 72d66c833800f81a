package com.torrotix.transaction;

/**
 * Work to run once when the current transaction ends; it is told whether the transaction
 * committed.
 */
public abstract class TransientPostCommitHook implements Runnable {

    private boolean committed;

    public void setCommitted(boolean committed) {
        this.committed = committed;
    }

    public boolean isCommitted() {
        return committed;
    }
}
