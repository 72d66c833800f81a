/*
 * Turns thread CPU time off, takes a ThreadDump and checks that it still lists the running test
 * thread as RUNNABLE, then restores the setting.
 */
package com.torrotix.container.tomcat;

import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import org.junit.Assume;
import org.junit.Test;

/**
 * Takes the thread dump the container logs when it stops.
 */
public class ThreadDumpTest {

    @Test
    public void theDumpListsThreadsWhenThreadCpuTimeIsDisabled() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // Skipped, not failed, on a JVM that cannot measure thread CPU time.
        Assume.assumeTrue(threads.isThreadCpuTimeSupported());
        boolean enabled = threads.isThreadCpuTimeEnabled();
        threads.setThreadCpuTimeEnabled(false);
        try {
            assertTrue(new ThreadDump().get().contains(Thread.currentThread().getName() + " - RUNNABLE"));
        }
        finally {
            // The setting is JVM-wide, so it is put back for other tests.
            threads.setThreadCpuTimeEnabled(enabled);
        }
    }
}
