/*
 * Launches AgentMonitor in a child JVM whose working directory is the temporary folder. It passes
 * a worker argument file that makes the monitor start WorkerImplLauncher with MarkerWorker. The
 * test waits for the marker file holding the worker's process id, then runs a second JVM with
 * -shutdown in the same folder. It expects the shutdown command and the monitor both to exit with
 * 0 and the worker process to be gone. The 30-second timeout also bounds the polling loop, which
 * has no limit of its own.
 */
package com.torrotix.air.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torrotix.air.mw.worker.Worker;
import com.torrotix.air.mw.worker.WorkerImplLauncher;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the agent's watchdog in an agent folder; it runs the worker launcher, which runs a worker;
 * "AgentMonitor -shutdown" in the same folder stops both.
 */
public class AgentMonitorTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Writes its process id to the file named by its argument, and stays. */
    public static class MarkerWorker implements Worker {
        private List<String> arguments;

        public void setArguments(List<String> arguments) {
            this.arguments = arguments;
        }

        public void run() {
            try {
                File marker = new File(arguments.get(0));
                // Writing to a side file and then renaming it means the polling test sees the
                // marker only once it holds the whole process id, never a partly written one.
                File written = new File(marker.getPath() + ".tmp");
                Files.write(written.toPath(), String.valueOf(ProcessHandle.current().pid()).getBytes(StandardCharsets.UTF_8));
                written.renameTo(marker);
            }
            catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs this JVM's own java binary with the test class path, so the child sees the same
     * classes. The child's error stream is merged into its output and inherited, so child logs
     * appear in the test output.
     */
    private Process java(String... arguments) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(arguments));
        return new ProcessBuilder(command).directory(temp.getRoot()).redirectErrorStream(true)
                .redirectOutput(Redirect.INHERIT).start();
    }

    @Test(timeout = 30000)
    public void theMonitorRunsAWorkerUntilShutdown() throws Exception {
        File marker = new File(temp.getRoot(), "worker.pid");
        File classPath = temp.newFile("classpath.xml");
        Files.write(classPath.toPath(), "<classpath/>".getBytes(StandardCharsets.UTF_8));
        File workerArguments = temp.newFile("worker.args");
        // Each list entry becomes one line of worker.args: the class path option and main class
        // for the launcher, then the class path file, a 2000 value, the worker class, and the
        // marker path that becomes MarkerWorker's first argument.
        Files.write(workerArguments.toPath(), Arrays.asList("-cp", System.getProperty("java.class.path"),
                WorkerImplLauncher.class.getName(), classPath.getPath(), "2000", MarkerWorker.class.getName(),
                marker.getPath()), StandardCharsets.UTF_8);

        Process monitor = java(AgentMonitor.class.getName(), temp.getRoot().getPath(), workerArguments.getPath(), "2000");
        try {
            while (!marker.exists()) {
                Thread.sleep(100);
            }
            long workerPid = Long.parseLong(new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8));
            // The shutdown command gets no folder argument. Its working directory, the same
            // temporary folder the monitor runs in, is the only link between the two that the test
            // provides.
            assertEquals(0, java(AgentMonitor.class.getName(), "-shutdown").waitFor());
            assertEquals(0, monitor.waitFor());
            // ProcessHandle.of returns empty once the process id is no longer known, and the
            // orElse(false) counts that case as not alive.
            assertFalse("the worker outlived its monitor", ProcessHandle.of(workerPid).map(ProcessHandle::isAlive).orElse(false));
        }
        finally {
            // Kills the monitor if an assertion fails or the timeout interrupts the test. After a
            // normal exit this has no effect.
            monitor.destroyForcibly();
        }
    }
}
