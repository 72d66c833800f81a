/*
 * Launches a worker JVM and supervises it. Depending on how the worker exits, the monitor restarts
 * it, upgrades the agent, or stops. `main` does one of two things. It can drop a marker file that
 * a running monitor picks up. Otherwise it builds a monitor from its positional arguments and runs
 * it. Each pass of `run` builds the worker command, starts the worker under a `Monitor` with a
 * shutdown hook, and attaches a listener to the shared `FileWatcher` that turns marker files into
 * shutdown requests. It then waits and asks `switchOnReason` whether to loop. The loop ends when
 * no restart is wanted or too many workers exit early, counted in `prematureExitCount`.
 */
package com.torrotix.air.agent;

import com.torrotix.air.diagnostics.logging.DiagnosticLoggingUtil;
import com.torrotix.air.mw.common.ShutdownReason;
import com.torrotix.air.mw.monitor.Arguments;
import com.torrotix.air.mw.monitor.FileWatcher;
import com.torrotix.air.mw.monitor.FileWatcherListener;
import com.torrotix.air.mw.monitor.Monitor;
import com.torrotix.air.mw.monitor.MonitorShutdownHook;
import com.torrotix.air.mw.monitor.Pump;
import com.torrotix.commons.util.IO;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.log4j.Logger;

/**
 * Main agent monitor class. Used to kick off/monitor the agent worker process.
 */
public class AgentMonitor {
    /** log */
    private static final Logger log = Logger.getLogger(AgentMonitor.class);

    /**
     * Resolved against the working directory when the class loads. The `-shutdown` command creates
     * this file and the watcher compares against the same absolute path, so both must run from the
     * same directory.
     */
    private static final File SHUTDOWN_FILE =
        new File("shutdown").getAbsoluteFile();

    /**
     * Works like the shutdown marker, but its detection sets `restartRequested` before stopping
     * the worker.
     */
    private static final File RESTART_FILE =
        new File("restart").getAbsoluteFile();

    /**
     * Max number of successive premature worker exits (see
     * {@link #PREMATURE_EXIT_INTERVAL}) before the monitor assumes that the
     * worker is flailing and gives up trying to restart it.
     * Controlled with system property
     * <code>com.torrotix.air.mw.monitor.AgentMonitor.prematureExitCount</code>.
     */
    private static final int PREMATURE_EXIT_COUNT =
        Integer.getInteger("com.torrotix.air.mw.monitor.AgentMonitor.prematureExitCount", 2);

    /**
     * Premature exit interval. If the worker terminates before this many
     * milliseconds have passed then the premature exit count is
     * incremented. If the worker is still running after this many milliseconds
     * then the premature exit count is reset to zero.
     * Controlled with system property
     * <code>com.torrotix.air.mw.monitor.AgentMonitor.prematureExitInterval</code>.
     */
    private static final long PREMATURE_EXIT_INTERVAL =
        Long.getLong("com.torrotix.air.mw.monitor.AgentMonitor.prematureExitInterval", 5000L);

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {

        // Lowercased so that, for example, "-SHUTDOWN" and "--Restart" also match.
        final String arg0 = args[0].toLowerCase();
        if (arg0.equals("-shutdown") || arg0.equals("--shutdown")) {
            // `createNewFile` returns false when the file already exists. That means an earlier
            // request has not yet been consumed, since the watcher deletes the file on detection.
            if (! SHUTDOWN_FILE.createNewFile()) {
                System.err.println("Shutdown file is present. Is the server running?");
            }
        }
        else if (arg0.equals("-restart") || arg0.equals("--restart")) {
            if (! RESTART_FILE.createNewFile()) {
                System.err.println("Restart file is present. Is the server running?");
            }
        }
        else {
            // The positional arguments are agent root, worker arguments file and shutdown delay in
            // milliseconds. Everything after them is passed to the worker JVM. Example: "agent
            // conf/args 30000 -Xmx256m" gives a 30000 ms delay and `jvmOpts` [-Xmx256m].
            final File agentRoot = new File(args[0]).getCanonicalFile();
            final File workerArgumentsFile = new File(args[1]).getCanonicalFile();
            final long shutdownDelay = Long.parseLong(args[2]);
            final File workerWorkingDirectory = new File(".").getCanonicalFile();
            // The worker uses the monitor's own Java installation. It tries bin/java, then
            // bin/javaw.exe, then bin/java.exe, and exits with status 1 if none is a file.
            final File javaHome = new File(System.getProperty("java.home")).getCanonicalFile();
            File javaExe = new File(javaHome, "bin/java").getCanonicalFile();
            if (! javaExe.isFile()) {
                javaExe = new File(javaHome, "bin/javaw.exe").getCanonicalFile();
            }
            if (! javaExe.isFile()) {
                javaExe = new File(javaHome, "bin/java.exe").getCanonicalFile();
            }
            if (! javaExe.isFile()) {
                System.err.println("No java executable could be found");
                System.exit(1);
            }
            // The upgrade jar, extraction folder and upgrade.out are all looked for in the working
            // directory.
            final File uploadDirectory = workerWorkingDirectory;

            // Clears markers left from an earlier run, so the new watcher does not stop the first
            // worker at once.
            SHUTDOWN_FILE.delete();
            RESTART_FILE.delete();

            // The `subList` is a view over `args` from index 3; the constructor copies it into its
            // own list.
            @SuppressWarnings( { "UnnecessaryLocalVariable", "RedundantSuppression" })
            List<String> jvmOpts = Arrays.asList(args).subList(3, args.length);

            AgentMonitor monitor = new AgentMonitor(javaExe, workerWorkingDirectory,
                    workerArgumentsFile, jvmOpts, agentRoot, uploadDirectory, shutdownDelay);

            monitor.run();
        }
    }

    /**
     * The version of the monitor.
     * 
     * Initially it will be null.
     * 
     * Loaded from the monitor.version resource on the class path.
     */
    private static String version = null;

    /**
     * Reads the "monitor.version" resource at most until it succeeds, taking the text after ": "
     * on the first line starting with "Version:". For example, "Version: 7.1" gives "7.1". If the
     * resource is missing or no line matches, the field stays null and the next call tries again.
     */
    public static String getVersion() {

        if (version == null) {
            ClassLoader cl = AgentMonitor.class.getClassLoader();
            InputStream versionStream = cl.getResourceAsStream("monitor.version");
            BufferedReader in = versionStream == null ? null : new BufferedReader(new InputStreamReader(versionStream));
            if (in == null) {
                AgentMonitor.log.error("Could not locate Manifest file");
            }
            else {
                try {
                    String line;
                    line = in.readLine();
                    while (line != null && !line.startsWith("Version:")) {
                        line = in.readLine();
                    }
                    if (line != null) {
                        version = line.split(": ")[1];
                    }
                }
                catch (IOException e) {
                    AgentMonitor.log.error("Could not read Manifest file: " + e.getMessage(), e);
                }
                finally {
                    IO.close(in);
                }
            }
        }

        return version;
    }

    /**
     * One watcher serves every worker run. Each run adds its own listener and removes it in a
     * finally block, so only the current worker's monitor is ever signalled.
     */
    private final FileWatcher watcher = new FileWatcher(2000L);
    private final File javaExe;
    private final File workerDirectory;
    private final File workerArgumentsFile;
    private final List<String> jvmOpts;
    private final File agentRoot;
    private final File uploadDirectory;
    private final long shutdownDelay;
    /**
     * Counts consecutive workers that ended within `PREMATURE_EXIT_INTERVAL`. A worker outliving
     * the interval, a requested restart, or an upgrade sets it back to zero.
     */
    private int prematureExitCount;
    /**
     * Written by the watcher callback and read by `run` once the wait returns, hence volatile. It
     * is cleared at the start of each pass.
     */
    private volatile boolean restartRequested;

    /**
     * Constructor.
     * @param javaExe path to java executable
     * @param workerDirectory working directory for worker
     * @param workerArgumentsFile argument file for worker
     * @param javaOpts options to be passed to the jvm
     * @param agentRoot path to root of agent
     * @param uploadDirectory directory holding the upgrade jar and upgrade output
     * @param shutdownDelay number of milliseconds to wait after sending a
     * shutdown request to the worker before force-killing the worker
     */
    public AgentMonitor(
            File javaExe,
            File workerDirectory,
            File workerArgumentsFile,
            List<String> javaOpts,
            File agentRoot,
            File uploadDirectory,
            long shutdownDelay) {
        // Every reference argument is required. A zero `shutdownDelay` is accepted; only negative
        // values are rejected.
        if ( javaExe == null ) {
            throw new NullPointerException("javaExe");
        }
        if ( workerDirectory == null ) {
            throw new NullPointerException("workerDirectory");
        }
        if ( workerArgumentsFile == null ) {
            throw new NullPointerException("workerArgumentsFile");
        }
        if ( javaOpts == null ) {
            throw new NullPointerException("javaOpts");
        }
        if ( agentRoot == null ) {
            throw new NullPointerException("agentRoot");
        }
        if ( uploadDirectory == null ) {
            throw new NullPointerException("uploadDirectory");
        }
        if ( shutdownDelay < 0 ) {
            throw new IllegalArgumentException("shutdownDelay");
        }
        this.javaExe = javaExe;
        this.workerDirectory = workerDirectory;
        this.workerArgumentsFile = workerArgumentsFile;
        // Copied so later changes to the caller's list, or to the array behind it, cannot alter
        // worker commands.
        this.jvmOpts = new ArrayList<String>(javaOpts);
        this.agentRoot = agentRoot;
        this.uploadDirectory = uploadDirectory;
        this.shutdownDelay = shutdownDelay;
        // Registered once for the monitor's lifetime; only the listeners change from run to run.
        watcher.addFile(SHUTDOWN_FILE);
        watcher.addFile(RESTART_FILE);
    }

    /**
     * Run the monitor.
     * @throws IOException if an IO error occurs
     * @throws InterruptedException if the thread is interrupted
     */
    public void run()
    throws IOException, InterruptedException {
        // Also ends when the count reaches the limit. With the defaults, two workers in a row
        // exiting within 5000 ms stop the loop.
        boolean restart = true;
        while ( restart && prematureExitCount < PREMATURE_EXIT_COUNT ) {
            // Reset per worker so a restart request for an earlier worker does not carry over.
            this.restartRequested = false;
            // Rebuilt each pass, so edits to the arguments file take effect on the next restart.
            final List<String> workerCommand = newWorkerCommand();
            final Monitor monitor = new Monitor(
                    workerCommand, workerDirectory, System.out, shutdownDelay);
            // Bound to this pass's `Monitor`, so a marker file always acts on the worker now
            // running.
            final FileWatcherListener listener =  new FileWatcherListener() {
                public void fileExists(File f) {
                    watcherFileExists(monitor, f);
                }
            };
            this.watcher.addFileWatcherListener(listener);
            logDiagnosticInfo();
            ShutdownReason reason;
            try {
                // The hook covers only this worker's lifetime and is uninstalled even if
                // `startWorker` or the wait throws.
                final MonitorShutdownHook hook = new MonitorShutdownHook(monitor);
                hook.install();
                try {
                    if ( log.isDebugEnabled() ) {
                        log.debug("Starting worker with command " + workerCommand);
                    }
                    monitor.startWorker();
    
                    reason = waitForShutdown(monitor);
                }
                finally {
                    hook.uninstall();
                }
            }
            finally {
                this.watcher.removeFileWatcherListener(listener);
            }
            // A restart file forces another pass even when `switchOnReason` returns false for the
            // reason the stopped worker reports.
            restart = switchOnReason(reason) || restartRequested;
            // A worker stopped through the restart file may have exited inside the interval.
            // Resetting here keeps that from counting toward the limit.
            if ( restartRequested ) {
                prematureExitCount = 0;
            }
            if ( restart && prematureExitCount < PREMATURE_EXIT_COUNT ) {
                log.info("Restarting worker");
            }
        }
        if ( prematureExitCount >= PREMATURE_EXIT_COUNT ) {
            log.fatal("Repeated premature exits detected; terminating agent.");
        }
    }

    /**
     * Log diagnostic information.
     */
    private void logDiagnosticInfo() {
        log.info("Agent Monitor Version: " + getVersion());

        DiagnosticLoggingUtil.logTimezone();
        DiagnosticLoggingUtil.logWorkingDirectory();
        DiagnosticLoggingUtil.logJava();
        DiagnosticLoggingUtil.logNetworkInfo();
    }

    /**
     * Wait until the worker shuts down.
     * @param monitor the {@link Monitor} for the worker
     * @return the {@link ShutdownReason} for the worker
     * @throws InterruptedException if the thread is interrupted
     */
    private ShutdownReason waitForShutdown(Monitor monitor)
    throws InterruptedException {
        // wait for premature exit interval before clearing exit count
        ShutdownReason result = monitor.waitForWorkerShutdown(PREMATURE_EXIT_INTERVAL);
        // A bounded wait that returns `RUNNING` if the worker is still alive when the interval
        // ends.
        if ( result == ShutdownReason.RUNNING ) {
            if ( log.isDebugEnabled() ) {
                log.debug("Worker still running after premature exit interval; " +
                          "clearing premature exit count");
            }
            // The worker survived the interval, so earlier quick exits no longer count. The next
            // call waits without a time limit.
            prematureExitCount = 0;

            // continue waiting for the worker to terminate
            result = monitor.waitForWorkerShutdown();
        }
        else {
            if ( log.isDebugEnabled() ) {
                log.debug("Worker terminated before premature exit interval; " +
                          "incrementing premature exit count");
            }
            // Every exit within the interval is counted, whatever its reason. `switchOnReason` and
            // `run` reset the count for restart and upgrade cases.
            ++prematureExitCount;
        }
        return result;
    }

    /**
     * Create the next worker process command.
     * @return the process command
     * @throws IOException if an IO error occurs
     */
    private List<String> newWorkerCommand() throws IOException {
        final String javaExePath = javaExe.getAbsolutePath();
        final List<String> arguments = Arguments.read(workerArgumentsFile);
        final List<String> workerCommand = new ArrayList<String>();
        workerCommand.add(javaExePath);
        workerCommand.addAll(jvmOpts);
        workerCommand.addAll(arguments);
        return workerCommand;
    }

    /**
     * Switch on the worker shutdown reason.
     * @param reason the reason!
     * @return true if the worker should be restarted
     */
    private boolean switchOnReason(ShutdownReason reason) {
        // Returns whether another worker should start. Requested and forced shutdowns stop the
        // loop. Restarts, upgrades and abnormal, fatal or unknown exits continue it. Only restart
        // and upgrade reasons reset the premature count, so quick repeated crashes still reach the
        // limit.
        boolean result;
        switch (reason) {
            // Normal conditions
            case MONITOR_INITIATED_SHUTDOWN:
                log.info("Worker responded to shutdown request");
                result = false;
                break;
    
            // A false result from `upgrade` stops the loop unless a restart was also requested. An
            // exception during the upgrade still restarts the worker.
            case MONITOR_INITIATED_UPGRADE:
                log.info("Worker responded to upgrade request");
                prematureExitCount = 0;
                try {
                    result = upgrade();
                    if ( ! result ) {
                        log.error("Upgrade process reported failure");
                    }
                }
                catch (Throwable t) {
                    log.error("Error attempting upgrade", t);
                    result = true;
                }
                break;
    
            case WORKER_INITIATED_SHUTDOWN:
                log.info("Worker requested shutdown");
                result = false;
                break;
    
            case WORKER_INITIATED_RESTART:
                log.info("Worker requested restart");
                prematureExitCount = 0;
                result = true;
                break;
    
            case WORKER_INITIATED_UPGRADE:
                log.info("Worker requested upgrade");
                prematureExitCount = 0;
                try {
                    log.info("Performing upgrade...");
                    result = upgrade();
                    if ( ! result ) {
                        log.error("Upgrade process reported failure");
                    }
                    else {
                        log.info("Upgrade reported success");
                    }
                }
                catch (Throwable t) {
                    log.error("Error attempting upgrade", t);
                    result = true;
                }
                break;
    
    
            // Unusual conditions
            case MONITOR_FORCED_SHUTDOWN:
                log.info("Worker forcefully terminated by monitor");
                result = false;
                break;
    
            case WORKER_FORCED_SHUTDOWN:
                log.info("Worker forcefully terminated itself");
                result = false;
                break;
    
            case ABNORMAL_SHUTDOWN:
                log.warn("Worker terminated abnormally");
                result = true;
                break;
    
            case ABNORMAL_SHUTDOWN_SIGNAL:
                log.warn("Worker terminated abnormally");
                result = true;
                break;
    
            case FATAL_ERROR:
                log.warn("Worker terminated with a fatal error");
                result = true;
                break;
    
            case UNKNOWN:
                log.warn("Worker terminated for unknown reason");
                result = true;
                break;
    
    
            // Reasons not listed above stop the loop rather than restart.
            default:
                log.warn("Worker terminated for unexpected reason " + reason +
                         " (code " + reason.getCode() +")");
                result = false;
                break;
        }
        return result;
    }

    /**
     * Perform an upgrade.
     * @return true if the upgrade was successful
     * @throws IOException if an IO error occurs
     * @throws InterruptedException if the thread is interrupted
     */
    private boolean upgrade() throws IOException, InterruptedException {

        // Runs the upgrade jar in its own JVM: java [jvmargs from the jar] -jar <jar> <jar>, with
        // `agentRoot` as working directory. The jar path is passed twice, as the `-jar` target and
        // as its first program argument. Success means exit code 0.
        final ProcessBuilder builder = new ProcessBuilder();

        // Created under the upload directory before the upgrade program starts.
        File extractionFolder = new File(this.uploadDirectory, "agent-upgrade");
        if (!extractionFolder.exists()) {
            extractionFolder.mkdir();
        }

        final File upgradeJar = new File(this.uploadDirectory, "air-agentupgrade.jar");
        final String javaExecutablePath = this.javaExe.getAbsolutePath();
        final String upgradeJarPath = upgradeJar.getAbsolutePath();

        // `ProcessBuilder.command()` returns the builder's own list, so adding to it sets the
        // command to run.
        final List<String> command = builder.command();
        command.add(javaExecutablePath);
        command.addAll(getJvmArgs(upgradeJar));
        command.add("-jar");
        command.add(upgradeJarPath);
        command.add(upgradeJarPath);

        builder.redirectErrorStream(true);
        builder.directory(this.agentRoot);
        final boolean result;
        try {
            if (log.isDebugEnabled()) {
                log.debug("Upgrade command line: " + command);
                log.debug("Upgrade work directory: " + this.agentRoot);
            }
            final Process upgradeProcess = builder.start();
            try {
                try {
                    final File upgradeOut = new File(this.uploadDirectory, "upgrade.out");
                    if (log.isDebugEnabled()) {
                        log.debug("Upgrade output/error redirected to " + upgradeOut.getAbsolutePath());
                    }
                    // Stderr is merged into stdout by `redirectErrorStream`, and both are copied
                    // to upgrade.out. The exit code is read only after this copy.
                    Pump.synchronous(upgradeProcess, upgradeOut);
                    final int code = upgradeProcess.waitFor();
                    if (log.isDebugEnabled()) {
                        log.debug("Upgrade exit code: " + code);
                    }
                    result = code == 0;
                }
                catch (IOException e) {
                    log.error("Unable to redirect output/error for upgrade program");
                    throw e;
                }
            }
            finally {
                // Runs in every case, so the upgrade process cannot outlive a failed copy or an
                // interrupted wait.
                upgradeProcess.destroy();
            }
        }
        catch (IOException e) {
            log.error("Unable to start upgrade program");
            throw e;
        }
        // The jar is removed only on success, so a failed upgrade leaves it in place. A failed
        // delete is only logged.
        if ( result ) {
            if ( ! upgradeJar.delete() ) {
                log.info("Unable to delete upgrade jar " + upgradeJar);
            }
        }
        return result;
    }
    
    /**
     * Reads extra JVM options from an optional "jvmargs" entry in the jar. A missing entry gives
     * an empty list. The jar is closed in a finally block either way.
     */
    private List<String> getJvmArgs(File upgradeJarFile) throws IOException {
        List<String> result = new ArrayList<String>();
        JarFile upgradeJar = new JarFile(upgradeJarFile);
        try {
            ZipEntry entry = upgradeJar.getEntry("jvmargs");
            if (entry != null) {
                InputStream in = upgradeJar.getInputStream(entry);
                result.addAll(Arguments.read(in));
            }
        }
        finally {
            upgradeJar.close();
        }
        return result;
    }

    /**
     * <p>Handle the detection of a shutdown or restart file.</p>
     *
     * @param monitor The monitor responsible for launching the worker.
     * @param file The file detected.  This isn't null, but it may not match
     * one of other monitored files.
     */
    private void watcherFileExists(Monitor monitor,  File file) {
        // Each marker is deleted before the worker is stopped, so it is not handled twice. For
        // restart, the flag is set before `shutdownWorker`, so `run` sees it once the wait
        // returns. Any other file is ignored.
        if (file.equals(SHUTDOWN_FILE)) {
            if (log.isDebugEnabled()) {
                log.debug("Shutdown file detected; initiating shutdown");
            }
            SHUTDOWN_FILE.delete();
            monitor.shutdownWorker();
        }
        else if (file.equals(RESTART_FILE)) {
            if (log.isDebugEnabled()) {
                log.debug("Restart file detected; initiating restart");
            }
            RESTART_FILE.delete();
            restartRequested = true;
            monitor.shutdownWorker();
        }
    }
}
