/*
 * Moves one agent command through its server-side lifecycle on a dedicated thread, keeping a local
 * CommandState in step with the server through versioned compare-and-set requests over ApiClient.
 * run() consumes StateChange events from a queue: NEW fetches the command and starts a
 * ChildProcess, RUNNING waits for processComplete and then posts the outcome, CANCELING and DONE
 * upload and delete logs, and LOGS_UPLOADED or CANCELED end the loop. Every server reply, success
 * or conflict, is applied through changeLocalState, which also enqueues an internal change so the
 * loop visits the new state. The ChildProcess thread calls processComplete, which shares this
 * object's monitor with NEW handling. In log streaming mode the loop wakes every 5 seconds to send
 * only the bytes each log file gained.
 */
package com.torrotix.air.agent.cmd;

import com.torrotix.air.agent.comm.api.ApiClient;
import com.torrotix.air.agent.comm.api.ChangeStateRequest;
import com.torrotix.air.agent.comm.api.ChangeStateResult;
import com.torrotix.air.agent.comm.api.ExtendLogRequest;
import com.torrotix.air.agent.comm.api.ExtendLogResult;
import com.torrotix.air.agent.comm.api.GetCommandRequest;
import com.torrotix.air.agent.comm.api.GetCommandResult;
import com.torrotix.air.agent.comm.api.SetCommandOutcomeRequest;
import com.torrotix.air.agent.comm.api.SetCommandOutcomeResult;
import com.torrotix.air.agent.comm.api.UploadLogRequest;
import com.torrotix.air.agent.comm.api.UploadLogResult;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

class CommandStateMachine implements Runnable {
    private static final Logger log = Logger.getLogger(
            CommandStateMachine.class);

    private static final String STATUS_FAILURE_VALUE = "Failure";

    /**
     * The marker file built from this prefix ends in ".props", so getLogFiles leaves it out of
     * uploads and streaming.
     */
    private static final String STEP_LOG_COMPLETE_PREFIX = "ucd-log-complete-";

    private final UUID id;
    /**
     * Unbounded queue that only run() consumes; both server updates and internal reruns are added
     * to it.
     */
    private final BlockingQueue<StateChange> queue;
    private final ChildProcessFactory cpFactory;
    private final ApiClient client;
    private final CommandStateMachineRegistry csmRegistry;
    private final Executor executor;
    /**
     * May be null, because the constructor does not check it; when set, startLegacyStepRecovery
     * treats the step as already finished.
     */
    private final LegacyRecoveryObject recoveryObject;

    // logging state

    private final Map<String, StreamedLogFileState> name2state;

    // command state

    private File logDirectory;
    /**
     * Set only by setCommandState, together with its version.
     */
    private CommandState commandState;
    /**
     * Version of commandState, sent as the expected state in every server request; an update whose
     * version is lower is discarded.
     */
    private int commandStateVersion;
    /**
     * Number of state changes processed, shown as "actions" in every log message.
     */
    private int iteration;
    /**
     * outcome, outputProperties and processState are volatile because processComplete writes them
     * on the ChildProcess thread.
     */
    private volatile CommandOutcome outcome;
    private volatile Map<String, String> outputProperties;
    private volatile ProcessState processState;
    private volatile boolean logStreamingMode;
    /**
     * Records that streaming mode has been seen, so only the first change after the mode turns on
     * triggers an extra log extension.
     */
    private boolean logStreamingModePreviousState;
    private ChildProcess process;
    private AgentCommandMessage command;

    /**
     * Start time in nanoseconds, used only for the duration in the completion log message.
     */
    private long start = System.nanoTime();

    public CommandStateMachine(UUID id, ApiClient client,
            ChildProcessFactory cpFactory,
            CommandStateMachineRegistry csmRegistry, Executor executor,
            LegacyRecoveryObject recoveryObject) {
        // Null checks through getClass(); recoveryObject is deliberately left unchecked.
        id.getClass();
        client.getClass();
        cpFactory.getClass();
        csmRegistry.getClass();
        executor.getClass();
        this.id = id;
        this.cpFactory = cpFactory;
        this.client = client;
        this.csmRegistry = csmRegistry;
        this.executor = executor;
        this.recoveryObject = recoveryObject;
        this.queue = new LinkedBlockingQueue<StateChange>();
        this.processState = ProcessState.NONE;
        this.name2state = new HashMap<String, StreamedLogFileState>();
        log.info("Starting plugin step: cmd=" + id);
    }

    public UUID getId() {
        return this.id;
    }

    /**
     * An internal StateChange carries no update, so it only makes the loop handle the current
     * state again.
     */
    public void runStateMachine() {
        this.queue.offer(new StateChange());
    }

    /**
     * External update from the server; the loop applies it only if its version is not older than
     * the local one.
     */
    public void onCommandStateChange(CommandState update, int version) {
        this.queue.offer(new StateChange(update, version));
    }
    
    public boolean isLogStreamingMode() {
        return this.logStreamingMode;
    }

    public void setLogStreamingMode(boolean logStreamingMode) {
        this.logStreamingMode = logStreamingMode;
    }

    @Override
    public void run() {
        Thread thread = Thread.currentThread();
        String savedThreadName = thread.getName();
        try {
            // Adds the command id to the thread name for log context; the outer finally restores
            // the saved name.
            thread.setName(savedThreadName + ": cmd=" + this.id);

            // Runs before the loop so that the first RUNNING pass sees ProcessState.COMPLETE and
            // reports the recovered outcome.
            startLegacyStepRecovery();

            while (true) {
                StateChange sc;
                // A bounded wait only while streaming a running command; in every other case the
                // thread blocks until a change arrives.
                if (isLogStreamingMode() && commandState == CommandState.RUNNING) {
                    sc = this.queue.poll(5, TimeUnit.SECONDS);
                } else {
                    sc = this.queue.take();
                }
                // In log streaming mode, extend the log files once when the
                // mode is first seen, and again each time the 5s poll
                // times out without a state change.
                if (logStreamingMode && (sc == null || !logStreamingModePreviousState)) {
                    logStreamingModePreviousState = logStreamingMode;
                    extendLogFiles();
                    // A timed-out poll has no change to apply, so the loop waits again after
                    // extending the logs.
                    if (sc == null) {
                        continue;
                    }
                }
                // Stale server updates are dropped without counting an iteration or running the
                // switch.
                if (sc != null && !setCommandState(sc)) {
                    continue;
                }

                ++iteration;

                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "Processing state: cmd=%s actions=%d cstate=%s:%d pstate=%s",
                            this.id, iteration, this.commandState,
                            this.commandStateVersion, this.processState));
                }

                switch (this.commandState) {
                case NEW: {
                    // Fetches the command on each NEW visit; an HTTP failure throws and ends the
                    // machine through cleanupOnFailure.
                    getCommand();

                    // NEW handling may be interrupted by the processComplete
                    // callback which also runs the state machine under
                    // synchronization.
                    // Hold the lock here during NEW handling to ensure the
                    // CommandState object includes a consistent state.

                    synchronized (this) {
                        // If the fetched command is already past NEW, no process starts and the
                        // server's state is adopted instead.
                        VersionedCommandState nextState = runCommandProcess();
                        changeLocalState(nextState);
                    }
                    break;
                }
                case RUNNING: {
                    switch (this.processState) {
                    // processComplete will enqueue the next pass once the child finishes.
                    case STARTED: {
                        // wait for process state to change
                        break;
                    }
                    case NONE: {
                        // no child process is running for this step: report it as failed
                        this.outcome = CommandOutcome.FAILURE;

                        // Fills in default failure properties only when the child has not already
                        // recorded its own.
                        setOutputPropertiesForFatalError();
                        appendAgentCrashMessageToStepLog();

                        // A null result means the outcome was accepted, so DONE is then requested
                        // separately; on a conflict the server's actual state is adopted instead.
                        VersionedCommandState nextState = setCommandOutcome();
                        if (nextState == null) {
                            nextState = changeServerState(CommandState.DONE);
                        }
                        changeLocalState(nextState);
                        break;
                    }
                    case COMPLETE: {
                        VersionedCommandState nextState = setCommandOutcome();
                        if (nextState == null) {
                            nextState = changeServerState(CommandState.DONE);
                        }
                        changeLocalState(nextState);
                        break;
                    }
                    default:
                        // Thrown into the outer catch, which kills the child and deletes the logs.
                        throw new RuntimeException(String.format(
                                "unimplemented process state: cmd=%s actions=%d state=%s",
                                this.id, iteration, this.processState));
                    }
                    break;
                }
                case CANCELING: {
                    // Stops the child first so the uploaded logs are final, then deletes them
                    // locally before reporting CANCELED.
                    destroyCommandProcess();
                    uploadLogs();
                    deleteLogs();
                    VersionedCommandState nextState = changeServerState(
                            CommandState.CANCELED);
                    changeLocalState(nextState);
                    break;
                }
                case DONE: {
                    // If an upload fails it throws, so the logs are removed by cleanupOnFailure
                    // instead of deleteLogs here.
                    uploadLogs();
                    deleteLogs();
                    VersionedCommandState nextState = changeServerState(
                            CommandState.LOGS_UPLOADED);
                    changeLocalState(nextState);
                    break;
                }
                case LOGS_UPLOADED:
                case CANCELED: {
                    // Terminal states: returning runs the finally blocks, which unregister this
                    // machine.
                    completeLegacyStepRecovery();
                    return;
                }
                default:
                    throw new RuntimeException(String.format(
                            "unimplemented command state: cmd=%s actions=%d state=%s",
                            this.id, iteration, this.commandState));
                }
            }
        }
        catch (Throwable t) {
            try {
                log.error(String.format("Command state machine failed: cmd=%s actions=%d",
                        this.id, iteration), t);
            }
            finally {
                // Cleanup still runs even if the error logging itself throws.
                cleanupOnFailure();
            }
        }
        finally {
            try {
                long end = System.nanoTime();
                log.info(String.format("Plugin step complete: cmd=%s actions=%d duration=%.9f",
                        this.id, iteration, (end - start) / 1000000000.));
            }
            finally {
                try {
                    // Nested finally blocks make sure unregistering and restoring the thread name
                    // both happen even if the earlier steps throw.
                    this.csmRegistry.unregister(this);
                }
                finally {
                    thread.setName(savedThreadName);
                }
            }
        }
    }

    /**
     * Called on the ChildProcess thread. Taking the lock makes it wait for runCommandProcess, so
     * if the child finishes early, COMPLETE still overwrites STARTED rather than the reverse.
     */
    void processComplete(CommandOutcome outcome,
            Map<String, String> outputProperties) {
        this.outcome = outcome;
        this.outputProperties = outputProperties;
        // Writing the marker first stops appendAgentCrashMessageToStepLog from adding a crash note
        // to a log the child finished.
        setStepLogComplete();
        synchronized (this) {
            this.processState = ProcessState.COMPLETE;
            runStateMachine();
        }
    }

    /**
     * Without running anything, marks the step as finished with SUCCESS and the saved output
     * properties, so RUNNING goes straight to reporting them.
     */
    void startLegacyStepRecovery() {
        if (this.recoveryObject != null) {
            log.info(String.format("Recovering step after agent restart: cmd=%s actions=%d",
                    this.id, iteration));
            this.outcome = CommandOutcome.SUCCESS;
            this.outputProperties = this.recoveryObject.getOutputProperties();
            this.processState = ProcessState.COMPLETE;
            setStepLogComplete();
        }
    }

    /**
     * Reached only from the terminal states in run().
     */
    void completeLegacyStepRecovery() {
        if (this.recoveryObject != null) {
            this.recoveryObject.recoveryComplete();
        }
    }

    /**
     * Each step has its own try block, so the logs are deleted even when terminating the child
     * fails; errors are logged, not rethrown.
     */
    void cleanupOnFailure() {
        try {
            destroyCommandProcess();
        }
        catch (Throwable t) {
            log.error(String.format("Error cleaning up child process: cmd=%s actions=%d",
                    this.id, iteration), t);
        }

        try {
            deleteLogs();
        }
        catch (Throwable t) {
            log.error(String.format("Error cleaning up logs: cmd=%s actions=%d",
                    this.id, iteration), t);
        }
    }

    /**
     * Sends one upload request per file in listing order and throws on the first failure, leaving
     * later files unsent.
     */
    void uploadLogs() throws Exception {
        File logDirectory = getLogDirectory();
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Uploading log files: cmd=%s actions=%d dir={%s}",
                    this.id, iteration, logDirectory.getAbsolutePath()));
        }
        List<File> files = getLogFiles();

        for (File file : files) {
            UploadLogRequest request = new UploadLogRequest();
            request.setCommandId(this.id);
            request.setLogContent(file);
            UploadLogResult result = this.client.uploadLog(request);
            if (result.isSuccess()) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "Log file upload complete: cmd=%s actions=%d file={%s}",
                            this.id, iteration, file.getAbsolutePath()));
                }
                continue;
            }
            String message = null;
            if (result.getErrorMessage() != null) {
                message = result.getErrorMessage().getMessage();
            }
            throw new RuntimeException(String.format(
                    "HTTP call failed: cmd=%s actions=%d msg={%s}",
                    this.id, iteration, message));
        }
    }

    /**
     * Keeps non-empty regular files whose names do not end in ".props", ignoring case; e.g.
     * "a.PROPS" and an empty "err.txt" are skipped. A missing directory makes listFiles return
     * null, which gives an empty list.
     */
    List<File> getLogFiles() {
        File logDirectory = getLogDirectory();
        List<File> result = new ArrayList<File>();
        File[] files = logDirectory.listFiles();
        if (files != null) {
            for (File file: files) {
                if (file.isFile() && file.length() > 0
                        && !file.getName().toLowerCase(Locale.US).endsWith(".props")) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    /**
     * An IOException from the delete is logged rather than thrown, so callers continue to the
     * server state change.
     */
    synchronized void deleteLogs() {
        File logDirectory = getLogDirectory();

        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Deleting command log directory: cmd=%s actions=%d dir={%s}",
                    this.id, iteration, logDirectory.getAbsolutePath()));
        }
        try {
            IO.delete(logDirectory);
        }
        catch (IOException e) {
            log.error(String.format(
                    "Error deleting command log directory: cmd=%s actions=%d dir={%s}",
                    this.id, iteration, logDirectory.getAbsolutePath()), e);
        }
    }

    /**
     * Clears the field before terminating, so a repeated call finds null and does nothing.
     */
    void destroyCommandProcess() {
        ChildProcess p = this.process;
        this.process = null;
        if (p != null) {
            p.terminate();
        }
    }

    /**
     * Returns the server's state after the change: either the fetched non-NEW state or the reply
     * to the RUNNING request.
     */
    VersionedCommandState runCommandProcess() throws Exception {
        CommandState state = this.command.getState();
        int version = this.command.getStateVersion();

        if (state != CommandState.NEW) {
            return new VersionedCommandState(state, version);
        }

        File logDirectory = getLogDirectory();

        // Passing this lets the child call processComplete when it ends.
        this.process = this.cpFactory.createChildProcess(
                this, this.command, logDirectory);

        // callbacks from ChildProcess may enter execution any time after execute() returns
        // they are serialized by this lock

        synchronized (this) {
            // Starting the child, marking STARTED and requesting RUNNING all happen under the
            // lock, so a fast processComplete waits until all three are done.
            this.executor.execute(this.process);
            this.processState = ProcessState.STARTED;
            return changeServerState(CommandState.RUNNING);
        }
    }

    /**
     * Computed once and cached: "logs-" plus the id under java.io.tmpdir, e.g. <tmpdir>/logs-<id>.
     */
    File getLogDirectory() {
        if (this.logDirectory == null) {
            File tmpDir = new File(System.getProperty("java.io.tmpdir"));
            File logDir = new File(tmpDir, "logs-" + this.id).getAbsoluteFile();
            this.logDirectory = logDir;
        }
        return this.logDirectory;
    }

    /**
     * On success stores the command and takes its log streaming flag; otherwise throws with the
     * server's message, or null if there is none.
     */
    void getCommand() throws Exception {
        GetCommandRequest request = new GetCommandRequest();
        request.setCommandId(this.id);
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "HTTP: get command: cmd=%s actions=%d",
                    this.id, iteration));
        }
        GetCommandResult result = this.client.getCommand(request);
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "HTTP: get command result: cmd=%s actions=%d status=%d",
                    this.id, iteration, result.getStatus()));
        }
        if (result.isSuccess()) {
            this.command = result.getCommand();
            setLogStreamingMode(this.command.isLogStreamingMode());
            return;
        }
        String message = null;
        if (result.getErrorMessage() != null) {
            message = result.getErrorMessage().getMessage();
        }
        throw new RuntimeException(String.format(
                "HTTP call failed: cmd=%s actions=%d msg={%s}",
                this.id, iteration, message));
    }

    /**
     * Posts the outcome, the output properties and the names of properties that hold secure
     * values, guarded by the local versioned state. Returns null on success, the server's actual
     * state on a conflict, and throws on any other failure.
     */
    VersionedCommandState setCommandOutcome() throws Exception {
        SetCommandOutcomeRequest request = new SetCommandOutcomeRequest();
        request.setCommandId(this.id);
        request.setExpectedState(new VersionedCommandState(
                this.commandState, this.commandStateVersion));
        request.setOutcome(this.outcome);
        request.setOutputProperties(this.outputProperties);
        request.setSecureOutputProperties(getSecureProperties());

        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "HTTP: set outcome: cmd=%s actions=%d outcome=%s",
                    this.id, iteration, this.outcome));
        }

        SetCommandOutcomeResult result = this.client.setCommandOutcome(request);
        
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "HTTP: set outcome result: cmd=%s actions=%d status=%d",
                    this.id, iteration, result.getStatus()));
        }

        if (result.isSuccess()) {
            // expected new state is DONE
            return null;
        }
        if (result.isConflict()) {
            return result.getActualState();
        }
        String message = null;
        if (result.getErrorMessage() != null) {
            message = result.getErrorMessage().getMessage();
        }
        throw new RuntimeException(String.format(
                "HTTP call failed: cmd=%s actions=%d msg={%s}",
                this.id, iteration, message));
    }

    /**
     * Compare-and-set on the server: success and conflict both return the server's actual state,
     * so the caller adopts whatever the server now holds; other failures throw.
     */
    VersionedCommandState changeServerState(CommandState update) throws Exception {
        ChangeStateRequest request = new ChangeStateRequest();
        request.setCommandId(this.id);
        request.setExpectState(new VersionedCommandState(
                this.commandState, this.commandStateVersion));
        request.setUpdateState(update);
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "HTTP: set state: cmd=%s actions=%d expect=%s update=%s",
                    this.id, iteration, request.getExpectState(), update));
        }
        ChangeStateResult result = this.client.changeState(request);
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "HTTP: set state result: cmd=%s actions=%d status=%d",
                    this.id, iteration, result.getStatus()));
        }
        if (result.isSuccess()) {
            if (update == CommandState.DONE) {
                // Logged only after a successful move to DONE.
                log.info("Process workflow resumed: cmd=" + this.id);
            }
            return result.getActualState();
        }
        if (result.isConflict()) {
            return result.getActualState();
        }
        String message = null;
        if (result.getErrorMessage() != null) {
            message = result.getErrorMessage().getMessage();
        }
        throw new RuntimeException(String.format("HTTP call failed: cmd=%s actions=%d msg={%s}",
                this.id, iteration, message));
    }

    /**
     * setCommandState may still discard newState if its version is lower than the local one, but
     * the rerun is enqueued either way.
     */
    void changeLocalState(VersionedCommandState newState) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Set local state: cmd=%s actions=%d state=%s",
                    this.id, iteration, newState));
        }
        setCommandState(new StateChange(newState.getState(), newState.getVersion()));
        runStateMachine();
    }

    /**
     * Internal changes are always accepted. An external change is accepted when its version is at
     * least the current one: with current version 4, updates at 4 or 5 are applied and an update
     * at 3 returns false.
     */
    boolean setCommandState(StateChange change) {
        if (change.isInternalChange()) {
            return true;
        }
        CommandState update = change.getUpdate();
        int updateVersion = change.getUpdateVersion();
        if (this.commandStateVersion <= updateVersion) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Set local state: cmd=%s actions=%d current=%s:%d update=%s:%d",
                        this.id, iteration, this.commandState, this.commandStateVersion,
                        update, updateVersion));
            }
            this.commandState = update;
            this.commandStateVersion = updateVersion;
            return true;
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Discarding local state change: cmd=%s actions=%d current=%s update=%s",
                    this.id, iteration, this.commandState, update));
        }
        return false;
    }

    /**
     * Streams only the bytes each file gained since the last successful send. E.g. offset 100 and
     * file length 250 send offset 100 with length 150, after which the offset becomes 250. A
     * failed send is logged and keeps its offset, so the same range is sent again next time.
     */
    void extendLogFiles() throws Exception {
        List<StreamedLogFileState> forExtension =
                new ArrayList<StreamedLogFileState>();

        for (File file : getLogFiles()) {
            StreamedLogFileState state = this.name2state.get(file.getName());
            if (state == null) {
                // A file seen for the first time starts at offset 0, so its whole content is sent.
                state = new StreamedLogFileState(file);
                this.name2state.put(file.getName(), state);
            }

            long totalLength = file.length();
            if (totalLength > state.getOffset()) {
                state.setTotalLength(totalLength);
                forExtension.add(state);
            }
        }

        for (StreamedLogFileState s : forExtension) {
            ExtendLogRequest request = new ExtendLogRequest();
            request.setCommandId(this.id);
            request.setLogContent(s.getFile());
            request.setOffset(s.getOffset());
            request.setLength(s.getLength());
            ExtendLogResult result = this.client.extendLog(request);
            if (!result.isSuccess()) {
                String message = null;
                if (result.getErrorMessage() != null) {
                    message = result.getErrorMessage().getMessage();
                }
                log.error(String.format(
                        "Extending log failed: cmd=%s actions=%d msg={%s}",
                        this.id, iteration, message));
                continue;
            }
            s.extendOffsetByLength();
        }
    }

    /**
     * Returns the keys of output properties whose value contains any non-empty secure value. E.g.
     * with secure values {"pw1"}, the properties {url: "u:pw1@h", code: "0"} give {url}.
     */
    Set<String> getSecureProperties() {
        if (this.outputProperties == null || this.command == null) {
            return Collections.emptySet();
        }

        Set<String> secureValues = this.command.getSecureValues();
        if (secureValues == null || secureValues.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> secureProps = new HashSet<String>();
        for (Map.Entry<String, String> e : this.outputProperties.entrySet()) {
            String value = e.getValue();
            for (String s : secureValues) {
                if (!s.isEmpty() && value.contains(s)) {
                    secureProps.add(e.getKey());
                    break;
                }
            }
        }
        return secureProps;
    }

    /**
     * Writes exitCode 1 and Status "Failure" only when no output properties exist, keeping any
     * that the child reported.
     */
    void setOutputPropertiesForFatalError() {
        if (this.outputProperties == null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("exitCode", "1");
            map.put("Status", STATUS_FAILURE_VALUE);
            this.outputProperties = map;
        }
    }

    /**
     * Appends the note to stdOut.txt, creating the directory if needed, then writes the marker so
     * the note is added at most once. Write errors are logged and the marker is still created.
     */
    void appendAgentCrashMessageToStepLog() {
        // If the launcher thread completed, then don't append
        // the crash message
        if (isStepLogComplete()) {
            return;
        }
        
        File outputLogFile = new File(getLogDirectory(), "stdOut.txt").getAbsoluteFile();

        try {
            outputLogFile.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(outputLogFile, true);
            try {
                String msg = String.format("%n================================================================================%n"
                        + "Step ended prematurely because of agent crash%n");
                out.write(msg.getBytes(IO.utf8()));
            }
            finally {
                out.close();
            }
        }
        catch (IOException e) {
            log.error(String.format("Failure while annotating output log: cmd=%s actions=%d path={%s}",
                    this.id, iteration, outputLogFile.getAbsolutePath()), e);
        }

        setStepLogComplete();
    }
    
    /**
     * Creates an empty marker file; if it already exists, createNewFile leaves it alone. Failures
     * are logged only at debug level.
     */
    void setStepLogComplete() {
        File marker = getStepLogCompleteMarkerFile();
        try {
            marker.getParentFile().mkdirs();
            marker.createNewFile();
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "Failure creating log file completion marker: cmd=%s actions=%d path={%s}",
                        this.id, iteration, marker.getAbsolutePath()), e);
            }
        }
    }
    
    /**
     * True only if the marker exists as a regular file.
     */
    boolean isStepLogComplete() {
        File marker = getStepLogCompleteMarkerFile();
        return marker.isFile();
    }
    
    File getStepLogCompleteMarkerFile() {
        return new File(getLogDirectory(), STEP_LOG_COMPLETE_PREFIX + this.id.toString() + ".props").getAbsoluteFile();
    }

    /**
     * Streaming progress for one log file: offset is the number of bytes already sent, totalLength
     * is the file size at the last scan, and getLength is the difference still to send.
     */
    class StreamedLogFileState {
        final File file;
        long offset;
        long totalLength;
        StreamedLogFileState(File file) { this.file = file; }
        File getFile() { return this.file; }
        long getOffset() { return this.offset; }
        void setOffset(long offset) { this.offset = offset; }
        void extendOffsetByLength() { this.offset += getLength(); }
        long getTotalLength() { return this.totalLength; }
        void setTotalLength(long totalLength) { this.totalLength = totalLength; }
        long getLength() { return this.totalLength - this.offset; }
    }
}
