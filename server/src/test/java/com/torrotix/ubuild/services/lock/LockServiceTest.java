/*
 * Stores a resource with one slot and two holders and takes the slot for the first holder. It then
 * starts a thread that asks for the slot for the second holder, which must block. The test polls
 * the service's waiter count until that thread is seen waiting, then shuts the service down. It
 * expects the waiting thread to finish within ten seconds.
 */
package com.torrotix.ubuild.services.lock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.ubuild.domain.lock.LockableResource;
import com.torrotix.ubuild.main.server.LoginTest;
import com.torrotix.ubuild.persistence.UnitOfWork;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * On the server's database as LoginTest starts it, holds a stored resource's only slot and lets a
 * second holder wait for it.
 */
public class LockServiceTest {

    @BeforeClass
    public static void startDatabase() throws Exception {
        LoginTest.startSecurity();
    }

    @AfterClass
    public static void stopDatabase() throws Exception {
        LoginTest.stop();
    }

    @Test
    public void aWaiterReturnsWhenTheServiceShutsDown() throws Exception {
        final LockableResource resource = new LockableResource("one slot", 1);
        final LockableResource first = new LockableResource("first holder");
        final LockableResource second = new LockableResource("second holder");
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            resource.store();
            first.store();
            second.store();
            // All three resources are committed before any lock call, so the lock calls work on
            // stored resources.
            uow.commit();
        }
        finally {
            uow.close();
        }

        final LockService service = LockService.getInstance();
        service.acquireLock(resource, first);
        Thread waiter = new Thread() {
            public void run() {
                try {
                    // With the single slot held by first, this call blocks until the service lets
                    // it go.
                    service.acquireLock(resource, second);
                }
                catch (InterruptedException e) {
                    // ends the waiter
                }
            }
        };
        // As a daemon, a waiter that never returns does not keep the JVM running after the test.
        waiter.setDaemon(true);
        waiter.start();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10000 ms, about 200 checks. Shutting down before the waiter
        // blocks would not test the waiting case.
        while (service.getNumWaitingForLock(resource) == 0) {
            assertTrue("the second holder did not wait", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }

        service.shutdown();
        waiter.join(10000);
        // join returns after at most 10000 ms, so a waiter still alive then fails the test rather
        // than hanging it.
        assertFalse("the waiter still waits after shutdown", waiter.isAlive());
    }
}
