/*
 * Lock that never blocks: acquiring or releasing any file name always succeeds, and each
 * getInstance call builds a new instance.
 */
package com.torrotix.air.notification;

public class DefaultEmailLock implements EmailLock {

    private DefaultEmailLock() {
        // Private constructor
    }

    public static DefaultEmailLock getInstance() {
        return new DefaultEmailLock();
    }

    public boolean acquireLock(String filename) {
        return true;
    }

    public boolean releaseLock(String filename) {
        return true;
    }
}
