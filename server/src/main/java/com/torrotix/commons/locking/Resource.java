package com.torrotix.commons.locking;

/**
 * Something a {@link LockManager} grants locks on. Two resources are the same resource when their
 * names and types are equal.
 */
public interface Resource {

    String getName();

    ResourceType getType();

    /**
     * @return how many non-exclusive locks may hold the resource at once
     */
    int getMaxLockHolders();

    /**
     * @return false when the resource can not be locked at present (requests then fail instead of
     *         waiting)
     */
    boolean isActive();
}
