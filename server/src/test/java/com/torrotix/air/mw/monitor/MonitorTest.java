/*
 * Uses java -version as the worker command, which prints its output and exits without ever
 * connecting back, so the test tolerates an IOException from startWorker.
 */
package com.torrotix.air.mw.monitor;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts a worker process that ends without connecting back to the monitor.
 */
public class MonitorTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test(timeout = 30000)
    public void aWorkerThatExitsBeforeConnectingEndsTheStart() throws Exception {
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        Monitor monitor = new Monitor(Arrays.asList(java, "-version"), temp.getRoot(),
                new ByteArrayOutputStream(), 2000L);
        try {
            monitor.startWorker();
        }
        catch (IOException e) {
            // the worker never connected
        }
        // Whether or not startWorker threw, waiting for shutdown must return and leave no live
        // worker. The 30-second timeout fails the test if the wait hangs.
        monitor.waitForWorkerShutdown();
        assertFalse(monitor.isWorkerAlive());
    }
}
