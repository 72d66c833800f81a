/*
 * Contract for locking by file name, with success of acquire and release reported as booleans.
 */
package com.torrotix.air.notification;

public interface EmailLock {
  boolean acquireLock(String filename);
  boolean releaseLock(String filename);
}
