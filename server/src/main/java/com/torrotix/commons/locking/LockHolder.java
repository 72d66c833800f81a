package com.torrotix.commons.locking;

/**
 * The holder of a granted lock: its acquirer, with the acquirer's id where it has one.
 */
public class LockHolder {

    private final String id;
    private final LockAcquirer acquirer;

    public LockHolder(String id, LockAcquirer acquirer) {
        this.id = id;
        this.acquirer = acquirer;
    }

    public String getId() {
        return id;
    }

    public LockAcquirer getAcquirer() {
        return acquirer;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LockHolder && acquirer.equals(((LockHolder) obj).acquirer);
    }

    @Override
    public int hashCode() {
        return acquirer.hashCode();
    }

    @Override
    public String toString() {
        return "LockHolder[" + acquirer + "]";
    }
}
