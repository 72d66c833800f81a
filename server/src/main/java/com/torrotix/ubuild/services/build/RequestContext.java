/*
 * Groups a batch of build requests into one context and drives each of them first through a
 * quiet-period stage and then a process stage, tracking every request across new, waiting, started
 * and completed lists. The constructor records the initial requests and their profiles, and run()
 * prioritizes and persists them, sorts each originating request into completed, restarted or
 * quiet-period handling, and then initializes and starts the quiet-period runners on the build
 * service. Runners call back into quietPeriodCompleted and the mark methods, which move requests
 * between lists, notify the other ProcessStates, push dependent profiles and tell the build
 * service when the context is complete. While the context runs, later batches can be merged in and
 * dependencies pulled or pushed. Mutators such as run, restart, mergeRequests and the mark methods
 * synchronize on the instance, so runner callbacks and merging callers take turns.
 */
package com.torrotix.ubuild.services.build;

import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.commons.util.IO;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.property.PropertyValueMap;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowCaseFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.services.workflow.WorkflowService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * Runnable so the context itself can be handed to an executor; run() may be entered only once, and
 * a context that has been shut down refuses to run.
 */
public class RequestContext
implements Runnable {

    /**
     * Shared by all contexts. The field and the instance method log(String) have the same name:
     * log.info or log.error calls write only here, while log("...") also appends to the
     * per-context file when that is enabled.
     */
    final static Logger log = Logger.getLogger(RequestContext.class.getName());

    /**
     * Executes every runner in startRunner. Completion notification does not use this field; it
     * goes through BuildService.getInstance().
     */
    protected BuildService buildService;
    /**
     * Also written onto every request as its batch id, both at construction and when requests are
     * merged, pulled or pushed.
     */
    protected Long contextId;
    /**
     * Copied from the first initial request; shouldMergeRequests and mergeRequestIntoExisting
     * compare incoming batches against it.
     */
    protected RequestSourceEnum requestSource;
    /**
     * Requester of the first initial request; a single scheduled request is merged only when its
     * requester equals this one.
     */
    protected Persistent requester;
    /**
     * Every commit and unit of work created by this context goes through this per-context helper.
     */
    protected BuildServicePersistenceHelper persistenceHelper = new BuildServicePersistenceHelper();
    protected boolean isRunning = false;
    /**
     * Set by shutdown(); run() throws once it is true.
     */
    protected boolean isShutdown = false;
    /**
     * Marks a context built to resume requests. run() then re-runs RESTARTING requests instead of
     * treating them as done, and startProcess will also start FAILED requests.
     */
    protected boolean isRestart = false;
    /**
     * Profiles that have a request in this context. containsBuildProfile relies on List.contains,
     * so membership follows BuildProfile.equals.
     */
    protected List<BuildProfile> profileList;
    /**
     * Holds request ids rather than objects, so lookupRequest reloads the request each time it is
     * asked for one.
     */
    protected Map<Long, Long> profile2requestMap; // key is profile id, value is request id
    /**
     * Requester handle per profile id, filled at construction and for merged requests; the
     * scheduled-merge check compares incoming requesters against it.
     */
    protected Map<Long, Handle> profile2requesterMap;
    /**
     * ProcessState per profile id. restart, merging and getProcessState find a request's state
     * through its profile.
     */
    protected Map<Long, ProcessState> profile2stateMap;
    /**
     * Profiles that have been marked failed; a restart removes its profile from here again.
     */
    protected Set<BuildProfile> failedProfileSet;
    /**
     * The four lists are the request lifecycle. The mark methods remove a request from the earlier
     * lists before adding it to the later one, so a request normally sits in exactly one list.
     */
    protected List<BuildRequest> newList;
    protected List<BuildRequest> waitingList;
    protected List<BuildRequest> startedList;
    protected List<BuildRequest> completedList;
    /**
     * The current runner for each request. A request's quiet-period runner is replaced here by its
     * process runner, and back again when a merge reopens the quiet period.
     */
    protected Map<BuildRequest, BuildServiceRunner> request2runnerMap;
    /**
     * Quiet-period runners that are still pending; quietPeriodCompleted removes each one when its
     * period ends.
     */
    protected List<QuietPeriodRunner> qpRunnerList;
    /**
     * Process runners that have been created; startProcess decides when each one is handed to the
     * build service.
     */
    protected List<ProcessRunner> prRunnerList;
    /**
     * Boolean.getBoolean is true only when the system property server.requestContext.log.enabled
     * equals "true", ignoring case; it is read once per context.
     */
    protected final boolean isLogFileEnabled = Boolean.getBoolean("server.requestContext.log.enabled");
    /**
     * Created lazily on the first call to log() when file logging is on.
     */
    protected File logFile;

    /**
     * requests must hold at least one element, because init reads requests[0] to fix the context's
     * source and requester.
     */
    RequestContext(BuildService buildService, BuildRequest[] requests, Long contextId, boolean isRestart) {
        init(buildService, requests, contextId, isRestart);
    }

    // Called by constructor for init
    protected void init(BuildService buildService, BuildRequest[] requests, Long contextId, boolean isRestart) {
        this.buildService = buildService;
        this.isRestart = isRestart;
        this.contextId = contextId;
        // The first request alone decides the source and the requester for the whole context, even
        // when later requests in the array differ.
        this.requestSource = requests[0].getRequestSource();
        this.requester = requests[0].getRequester();
        profileList = new LinkedList<BuildProfile>();
        profile2requestMap = new HashMap<Long, Long>();
        profile2requesterMap = new HashMap<Long, Handle>();
        profile2stateMap = new HashMap<Long, ProcessState>();
        failedProfileSet = new HashSet<BuildProfile>();
        newList = new LinkedList<BuildRequest>();
        waitingList = new LinkedList<BuildRequest>();
        startedList = new LinkedList<BuildRequest>();
        completedList = new LinkedList<BuildRequest>();
        request2runnerMap = new HashMap<BuildRequest, BuildServiceRunner>();
        qpRunnerList = new LinkedList<QuietPeriodRunner>();
        prRunnerList = new LinkedList<ProcessRunner>();

        // Log context creation
        StringBuilder sb = new StringBuilder();
        sb.append("Creating request context [").append(contextId).append("], ");
        sb.append(" containing ").append(requests.length).append(" initial requests:\n");

        // Init context with requests
        for (BuildRequest request : requests) {

            // Make sure the request isn't delayed
            Date delayUntilDate = request.getDelayUntilDate();
            // A delay date equal to or before the current time passes; only a date still in the
            // future is rejected, with an IllegalArgumentException.
            if (delayUntilDate != null && delayUntilDate.after(new Date())) {
                throw new IllegalArgumentException("Can not batch process a delayed request");
            }

            // Assign request to this batch
            request.setRequestBatchId(contextId);

            // Every request enters newList, but only requests with a profile get entries in the
            // profile maps, so lookupRequest can never find a request that has no profile.
            newList.add(request);
            BuildProfile requestBuildProfile = request.getBuildProfile();
            if (requestBuildProfile != null) {
                profileList.add(requestBuildProfile);
                // Keyed by profile id: a second request for the same profile overwrites both map
                // entries, while profileList gets the profile a second time.
                profile2requestMap.put(requestBuildProfile.getId(), request.getId());
                profile2requesterMap.put(requestBuildProfile.getId(), request.getRequesterHandle());
            }

            // Add to the log
            sb.append("-- ").append(requestBuildProfile != null ? profileToString(requestBuildProfile) : "no build profile").append("\n");
        }

        // Writes the whole summary as one message, so it lands in the context log file as a single
        // block.
        log(sb.toString());

    }

    public Long getId() {
        return contextId;
    }

    /**
     * Synchronized, like the getter below, so a shutdown from another thread is seen by run().
     */
    public synchronized void shutdown() {
        this.isShutdown = true;
    }

    public synchronized boolean isShutdown() {
        return this.isShutdown;
    }

    public boolean isRestart() {
        return isRestart;
    }

    /**
     * Defaults to true. The dependency checks run only while the context is unfinished, the
     * request is in completedList and it has a profile; otherwise the request counts as
     * restartable without further checks.
     */
    synchronized boolean isRestartable(BuildRequest request) {
        boolean result = true;

        if (!isComplete() && isComplete(request) && request.getBuildProfile() != null) {
            // If a prereq has already started, this build might be dirty so don't allow it to be rerun
            AnthillProject project = new AnthillProject(request.getBuildProfile());

            // Iterates over a snapshot array rather than over the list itself. Any started runner
            // whose state depends on this profile blocks the restart, since that runner may
            // already be using the old result.
            BuildRequest[] startedRequests = startedList.toArray(new BuildRequest[newList.size()]);
            for (BuildRequest startedRequest : startedRequests) {
                BuildServiceRunner startedRunner = request2runnerMap.get(startedRequest);
                if (startedRunner != null && startedRunner.getState().isDependentOn(project)) {
                    result = false;
                    break;
                }
            }

            // If a completed request is depending on this one, we don't want to restart it when some of its
            // pre-reqs are running
            // However, it is possible that none of the post-req builds are running yet so we need to ask them if they
            // are able to be restarted from this request
            if (result) {
                // Completed requests block a restart only when their state both depends on this
                // profile and still reports itself as running; a completed dependent that is idle
                // can be reopened by restart().
                BuildRequest[] completedRequests = completedList.toArray(new BuildRequest[completedList.size()]);
                for (BuildRequest completedRequest : completedRequests) {
                    BuildServiceRunner completedRunner = request2runnerMap.get(completedRequest);
                    if (  completedRunner != null
                       && completedRunner.getState().isDependentOn(project)
                       && completedRunner.getState().isRunning()
                       ) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

    synchronized void restart(BuildRequest request, WorkflowRestartConfig restartConfig)
    throws PersistenceException {
        // restart() cannot proceed when isRestartable fails; the caller gets an
        // IllegalStateException and nothing has been changed.
        if (!isRestartable(request)) {
            throw new IllegalStateException("Unable to restart request because its request context is not in a state " +
                    "where this request can be restarted. Please wait until the context has completed.");
        }

        log.info("Restarting request " + request.getId());

        request.setStatus(BuildRequestStatusEnum.RESTARTING);
        // Needs a current UnitOfWork with a user, since the user's name goes into the request log.
        request.logMessage("Restarting workflow for user " + UnitOfWork.getCurrent().getUser().getName());
        request.setDirty();

        // The workflow case is restored from the request and marked RESTARTING together with the
        // request, so both are saved by the single commit below.
        WorkflowCase wcase = WorkflowCaseFactory.getInstance().restoreForBuildRequest(request);
        wcase.setStatus(WorkflowStatusEnum.RESTARTING);
        wcase.setDirty();

        if (restartConfig != null) {
            restartConfig.updateWorkflowForRestart(wcase);
        }

        // Commits the status changes before detaching the objects, so the runner threads started
        // below do not share this unit of work with the caller.
        getPersistenceHelper().commitCurrentUnitOfWork();

        wcase.separateFromCurrentUnitOfWork();
        request.separateFromCurrentUnitOfWork();

        BuildProfile profile = request.getBuildProfile();
        // The profile leaves the failed set and the request leaves completedList before anything
        // is rebuilt, so the completion checks no longer count it.
        failedProfileSet.remove(profile);
        completedList.remove(request);

        // Iterator.remove lets entries be dropped while looping. Each completed request whose
        // state reports it is affected by this restart goes back to waiting and gets a fresh
        // process runner, which is not started here.
        Iterator<BuildRequest> completedItr = completedList.iterator();
        while (completedItr.hasNext()) {
            BuildRequest completedRequest = completedItr.next();
            BuildProfile completedProfile = completedRequest.getBuildProfile();

            if (completedProfile != null) {
                ProcessState completedState = profile2stateMap.get(completedProfile.getId());

                if (completedState != null && completedState.handleBuildRequestRestarting(request)) {
                    completedItr.remove();
                    // Moves the freshly reloaded copy of the request into waitingList.
                    markAsWaiting(lookupRequest(completedProfile));
                    createProcessRunner(completedRequest, completedState);
                }
            }
        }

        // The restarted request gets a brand-new state that replaces the old one in the map; the
        // state is initialized, and its process runner is created and started at once, without a
        // quiet period.
        ProcessState state = createProcessState(request);
        profile2stateMap.put(request.getBuildProfile().getId(), state);
        state.initialize();
        ProcessRunner runner = createProcessRunner(request, state);
        startRunner(runner);
    }

    /**
     * Synchronized and run at most once. It persists the initial requests, decides how each one is
     * handled, and ends by initializing and starting the quiet-period runners.
     */
    @Override public synchronized void run() {
        if (this.isRunning) {
            throw new IllegalStateException("Context " + getId() + " is already running!");
        }

        if (this.isShutdown) {
            throw new IllegalStateException("Context " + getId() + " has been shutdown!");
        }

        log("Running....");

        // Prioritize requests first
        // Notify requests of assignment
        for (int i = 0; i < newList.size(); i++) {
            BuildRequest request = newList.get(i);

            evaluateRequestPriority(request);

            request.store();
        }

        // Persist request progress.
        getPersistenceHelper().commitCurrentUnitOfWork();

        log("Persisted Requests: " + newList.size());

        // We want the new list to get copied to an array, otherwise the iterator could throw a concurrent modification exception
        // since it is possible to remove items from the newList within this loop
        BuildRequest[] newRequests = newList.toArray(new BuildRequest[newList.size()]);

        // Run pre processing
        for (BuildRequest newRequest : newRequests) {
            BuildRequest request = newRequest;
            // Requests that have no workflow are left in newList without a state or a runner.
            if (newRequest.getWorkflow() != null) {

                if (newRequest.getWorkflow().isOriginating()) {
                    ProcessState state = createProcessState(request);

                    // Originating requests are assumed to have a profile, because its id is read
                    // without a null check.
                    profile2stateMap.put(request.getBuildProfile().getId(), state);

                    // Should not run quiet period restart in this case
                    if (  (request.getStatus() != null && request.getStatus().isComplete())
                       || isRestart()
                       ) {
                        // Special case for requests that have failed
                        // If in a restart case then we don't want
                        // to treat this request as if it has finished and then instead re-run it
                        if (BuildRequestStatusEnum.RESTARTING.equals(request.getStatus()) && isRestart()) {
                            // If it is restarting, then we must keep waiting for all runners/processes to complete
                            // since we are not truely done. So we need to treat this request just like all of the others
                            // and create a process runner that will execute the restart
                            state.initialize();
                            // A RESTARTING request in a restart context is run again straight away
                            // through a process runner, which is why it leaves newList but is not
                            // put into completedList.
                            ProcessRunner runner = createProcessRunner(request, state);
                            startRunner(runner);
                            newList.remove(request);
                        } else if (BuildRequestStatusEnum.BUILD_LIFE_CREATED.equals(request.getStatus()) && !isRestart()) {
                            // An attempt to resuming a build request in the build life created state that
                            // was previously solely pulled as a dependency
                            state.initialize();

                            try {
                                // A BUILD_LIFE_CREATED request whose restored workflow case is
                                // done is treated as completed; otherwise its process runner is
                                // started. Either way the request leaves newList.
                                WorkflowCase workflow = WorkflowCaseFactory.getInstance().restoreForBuildRequest(request);
                                if (workflow != null && workflow.getStatus() != null && workflow.getStatus().isDone()) {
                                    completedList.add(request);

                                } else {
                                    ProcessRunner runner = createProcessRunner(request, state);
                                    startRunner(runner);
                                }

                                newList.remove(request);

                            } catch (PersistenceException e) {
                                // The checked persistence failure is rethrown unchecked, so it
                                // ends run() while the monitor is released.
                                throw new PersistenceRuntimeException(e);
                            }

                        } else {
                            // Any other case is recorded as already finished, with an initialized
                            // state and no runner.
                            state.initialize();
                            completedList.add(request);
                            newList.remove(request);
                        }

                    } else {
                        log("Running quiet period for request: " + request.getId());

                        // The runner is only registered here; initializeRunners and startRunners
                        // at the end of run() prepare and launch it.
                        QuietPeriodRunner runner = new QuietPeriodRunner(state);
                        log("Creating quiet period runner for " + requestToString(request));
                        this.qpRunnerList.add(runner);
                        this.request2runnerMap.put(request, runner);
                    }

                } else {
                    // When workflow is not an originating workflow, we don't want to include it
                    // in the request list
                    newList.remove(request);
                }

            }
        }

        // Initialization must come first, because startRunners skips any runner whose state is not
        // yet initialized.
        initializeRunners();

        startRunners();
    }

    protected synchronized void initializeRunners() {
        // Reuses the caller's unit of work when there is one; otherwise it opens one and closes
        // only that one in the finally block.
        boolean uowExists = UnitOfWork.hasCurrent();
        UnitOfWork createdUnitOfWork = null;
        if (!uowExists) {
            createdUnitOfWork = getPersistenceHelper().createUnitOfWork();
        }

        try {
            boolean allInitialized = false;
            // Repeats until a full pass finds nothing left to initialize. Each pass takes a new
            // snapshot of qpRunnerList, so runners added while states were initializing are picked
            // up on the next pass.
            while (!allInitialized) {
                allInitialized = true;

                QuietPeriodRunner[] runners = qpRunnerList.toArray(new QuietPeriodRunner[qpRunnerList.size()]);
                for (int i = 0; i < runners.length; i++) {
                    if (!runners[i].getState().isInitialized()) {
                        allInitialized = false;
                        log("Initializing runner for " + requestToString(runners[i].getState().getBuildRequest()));
                        runners[i].getState().initialize();
                    }
                }
            }

            // The commit happens inside the try, so the unit of work opened here is closed even
            // when the commit fails.
            getPersistenceHelper().commitCurrentUnitOfWork();
        } finally {
            if (createdUnitOfWork != null) {
                createdUnitOfWork.close();
            }
        }
    }

    /**
     * Starts only the runners that are initialized and not already started, so calling it again
     * after a merge or push launches just the new ones.
     */
    protected synchronized void startRunners() {
        QuietPeriodRunner[] runners = qpRunnerList.toArray(new QuietPeriodRunner[qpRunnerList.size()]);
        for (int i = 0; i < runners.length; i++) {
            if (  runners[i].getState().isInitialized()
               && !runners[i].isSetToRun()
               ) {
                BuildRequest request = runners[i].getState().getBuildRequest();
                // The request is detached before the runner thread takes it, leaving this thread's
                // unit of work.
                request.separateFromCurrentUnitOfWork();
                log("Starting quiet period for " + requestToString(request));
                startRunner(runners[i]);
            }
        }
    }

    /**
     * isSetToRun guards against starting twice: a runner that has already been submitted is
     * skipped, and setToRun is marked before execute so later calls see it.
     */
    protected void startRunner(BuildServiceRunner runner) {
        if (!runner.isSetToRun()) {
            runner.setToRun();
            buildService.execute(runner);
        }
    }

    /**
     * Called from a quiet-period runner. It opens a unit of work for the state update; the finally
     * block calls quietPeriodCompleted and closes the unit even when the catch returns early after
     * logging.
     */
    synchronized void callbackQuietPeriodCompleted(ProcessState state, BuildPreProcessingResult result) {
        UnitOfWork uow = null;

        try {
            uow = getPersistenceHelper().createUnitOfWork();

            state.quietPeriodComplete(result);
        } catch (PersistenceRuntimeException e) {
            log.error(e.getMessage(), e);
            return;
        } finally {
            quietPeriodCompleted(state);

            if (uow != null) {
                uow.close();
            }
        }
    }

    /**
     * Removes the finished quiet-period runner and picks one of four paths. An unfinished period
     * gets a new quiet-period runner. A finished period gets a process runner, started only if
     * nothing is being waited on. A failed state whose status is not FAILED gets a started process
     * runner. A failed state already marked FAILED gets nothing.
     */
    synchronized void quietPeriodCompleted(ProcessState state) {
        try {
            boolean startProcess = false;

            BuildRequest request = state.getBuildRequest();
            log("Completed quiet period for " + requestToString(request));
            // The map entry has to be the quiet-period runner at this point; any other runner type
            // makes the cast throw ClassCastException.
            QuietPeriodRunner runner = (QuietPeriodRunner)request2runnerMap.remove(request);
            qpRunnerList.remove(runner);

            if (!state.isFailed()) {
                // Reads the state's quietPeriodComplete field directly rather than through
                // isQuietPeriodComplete().
                if (state.quietPeriodComplete == false) {
                    // QP not complete, QP needs to be run again
                    log("Quiet period not complete for " + requestToString(request));
                    QuietPeriodRunner newRunner = new QuietPeriodRunner(state);
                    qpRunnerList.add(newRunner);
                    request2runnerMap.put(request, newRunner);
                    initializeRunners();
                    startRunners();

                } else {
                    log("Quiet period complete for " + requestToString(request));
                    createProcessRunner(request, state);
                    // A request still waiting on dependencies keeps its process runner registered
                    // but not started, until a later startProcess call launches it.
                    startProcess = !state.isWaitingForDependencies();
                    if (!startProcess) {
                        log("Waiting on dependencies of " + requestToString(request));
                    }
                }
            } else if (!BuildRequestStatusEnum.FAILED.equals(request.getStatus())) {
                // Start process to catch the failure case and then run post proc methods.
                log("State is failed but status does not match for " + requestToString(request));
                // The process runner is started even though the state has failed, so the failure
                // is recorded and the post-processing steps run.
                createProcessRunner(request, state);
                startProcess = true;
            }

            if (startProcess) {
                // Now try to process the request
                log("Starting workflow of " + requestToString(request));
                startProcess(request);
            }
        } catch (PersistenceRuntimeException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Registers the runner and replaces the request's map entry, but does not start it. It is not
     * synchronized itself, and every caller in this class is.
     */
    private ProcessRunner createProcessRunner(BuildRequest request, ProcessState state) {
        log("Creating process runner for " + requestToString(request));
        ProcessRunner newRunner = new ProcessRunner(state);
        this.prRunnerList.add(newRunner);
        this.request2runnerMap.put(request, newRunner);
        return newRunner;
    }

    /**
     * Returns whether the batch was absorbed. Requests for profiles the context already has are
     * folded into the existing request. The rest are stamped, stored, committed and then given
     * states and quiet-period runners. A failure while folding one request is logged, and the
     * result stays true.
     */
    synchronized boolean mergeRequests(BuildRequest[] requests) {
        boolean merged = false;

        if (shouldMergeRequests(requests)) {
            log("Merging requests....");

            List<BuildRequest> mergeList = new LinkedList<BuildRequest>();

            for (BuildRequest request : requests) {
                BuildProfile profile = request.getBuildProfile();

                if (containsBuildProfile(profile)) {
                    try {
                        mergeRequestIntoExisting(request);
                    } catch (Exception e) {
                        log.error("Error merging request into existing request: " + e.toString());
                    }
                } else {
                    request.logMessage("Merging new request into context " + getId());
                    mergeList.add(request);
                }
            }

            // Batch ids are set and stored for all new requests first, and one commit saves them
            // before any state is created.
            for (int i = 0; i < mergeList.size(); i++) {
                BuildRequest request = mergeList.get(i);

                request.setRequestBatchId(getId());
                request.store();
            }

            getPersistenceHelper().commitCurrentUnitOfWork();

            for (int i = 0; i < mergeList.size(); i++) {
                BuildRequest request = mergeList.get(i);
                BuildProfile profile = request.getBuildProfile();

                // Checked again because an earlier request in the same batch may already have
                // added this profile. When two merged requests share a new profile, only the first
                // gets a state and a runner, while the second still carries this batch id.
                if (!containsBuildProfile(profile)) {
                    profileList.add(request.getBuildProfile());
                    profile2requestMap.put(profile.getId(), request.getId());
                    profile2requesterMap.put(profile.getId(), request.getRequesterHandle());
                    newList.add(request);
                    ProcessState state = createProcessState(request);
                    profile2stateMap.put(profile.getId(), state);

                    log("Running quiet period for new merged request: " + request.getId());

                    QuietPeriodRunner runner = new QuietPeriodRunner(state);

                    qpRunnerList.add(runner);
                    request2runnerMap.put(request, runner);

                    log("Added runner for merged request " + requestToString(request));
                }
            }

            initializeRunners();

            startRunners();

            merged = true;
        } else {
            log("Not merging requests");
        }

        return merged;

    }

    /**
     * Only batches from the same source as the context are considered. Repository and manual
     * batches follow the dependency rules, scheduled batches compare requesters, and dependency
     * pushes and any other source are never merged. requests must be non-empty.
     */
    protected boolean shouldMergeRequests(BuildRequest[] requests) {
        boolean shouldMerge = false;

        RequestSourceEnum mergeRequestSource = requests[0].getRequestSource();
        Persistent mergeRequester = requests[0].getRequester();

        if (requestSource.equals(mergeRequestSource)) {
            StringBuilder sb = new StringBuilder();

            sb.append("Examining the potential merge of ").append(requests.length)
                .append(" requests of type ").append(mergeRequestSource.name()).append("\n");

            for (BuildRequest request : requests) {
                sb.append("-- ").append(requestToString(request)).append("\n");
            }

            log(sb.toString());

            if (RequestSourceEnum.Repository.equals(requestSource)) {
                shouldMerge = shouldMergeRepositoryRequests(requests);
            } else if (RequestSourceEnum.Scheduled.equals(requestSource)) {
                // Check to see if we can merge a scheduled request into an existing context
                // Note: Scheduled requests will not check for conflicts. Multiple scheduled requests
                // to the same profile should go into the same build life.
                if (requests.length > 1) {
                    // With several scheduled requests, the merge needs at least one profile that
                    // already has a requester here, and every such profile's requester must equal
                    // the incoming request's. For example, if A is known with requester R and B is
                    // unknown, an incoming A from R merges, but an incoming A from another
                    // requester stops the loop with false.
                    for (BuildRequest request : requests) {
                        Long profileId = request.getBuildProfileId();
                        Handle existingRequester = this.profile2requesterMap.get(profileId);

                        if (!shouldMerge && existingRequester != null) {
                            shouldMerge = true;

                        }

                        if (existingRequester != null && !ObjectUtils.equals(existingRequester, request.getRequesterHandle())) {
                            shouldMerge = false;

                            break;
                        }
                    }
                }
                else {
                    // ObjectUtils.equals is null-safe, so a single scheduled request with no
                    // requester merges into a context whose requester is also null.
                    shouldMerge = ObjectUtils.equals(requester, mergeRequester);
                }

            } else if (RequestSourceEnum.Manual.equals(requestSource)) {
               shouldMerge = shouldMergeManualRequests(requests);
            } else if (RequestSourceEnum.Dependency.equals(requestSource)) {
                // Don't merge dependency pushes.
                shouldMerge = false;
            }

        } else {
            log("Not merging because request sources do not match");
        }

        return shouldMerge;
    }

    /**
     * Uses List.contains, so the cost grows with the number of profiles and a null profile only
     * matches a stored null.
     */
    boolean containsBuildProfile(BuildProfile profile) {
        return profileList.contains(profile);
    }

    /**
     * True as soon as any incoming request's profile is already in the context.
     */
    protected boolean containsRelatedProfiles(BuildRequest[] requests) {
        boolean result = false;
        for (BuildRequest request : requests) {
            if (containsBuildProfile(request.getBuildProfile())) {
                result = true;

                break;
            }
        }

        return result;
    }

    /**
     * True on the first conflict found. A conflict is an incoming request whose profile is in the
     * context but has no request that can be loaded, whose hash differs from the existing request,
     * whose existing request is completed, or whose existing request has started with a build life
     * that is past QUEUED.
     */
    protected boolean containsConflictingProfiles(BuildRequest[] requests) {
        boolean result = false;

        for (BuildRequest request : requests) {
            BuildProfile profile = request.getBuildProfile();

            if (containsBuildProfile(profile)) {
                BuildRequest contextRequest = lookupRequest(profile);

                if (contextRequest == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Requests can not be merged because no existing request could be found for " +
                                requestToString(request) + " though one was expected.");
                    }

                    result = true;
                    break;
                }

                if (this.hashRequest(contextRequest) != this.hashRequest(request)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Requests can not be merged because a request for " + requestToString(request) +
                                " has a different hash than the existing request.");
                    }

                    result = true;
                    break;
                }

                if (isComplete(contextRequest)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Requests can not be merged because a request for " + requestToString(request) +
                                " has already been completed.");
                    }

                    result = true;
                    break;
                }

                // A started request with no build life yet, or one whose originating workflow is
                // still QUEUED, is not a conflict, so a merge can still update its workspace date.
                if (startedList.contains(contextRequest)) {
                    BuildLife depBuildLife = contextRequest.getBuildLife();
                    if (depBuildLife != null &&
                            !WorkflowStatusEnum.QUEUED.equals(depBuildLife.getOriginatingWorkflow().getStatus())) {
                        if (log.isDebugEnabled()) {
                            log.debug("Requests can not be merged because a request for " +
                                    requestToString(request) + " has already started.");
                        }

                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Repository and manual merges update the existing request. A started one gets its queued
     * workflow's workspace date and the incoming properties; an unstarted one merges through its
     * state and the quiet-period service. Scheduled merges only log. Afterwards the incoming
     * request is either evicted, if it was never saved, or marked MERGED.
     */
    protected void mergeRequestIntoExisting(BuildRequest request) throws PersistenceException {
        ProcessState contextState = this.profile2stateMap.get(request.getBuildProfile().getId());
        BuildRequest contextRequest = lookupRequest(request.getBuildProfile());

        if (RequestSourceEnum.Repository.equals(requestSource) || RequestSourceEnum.Manual.equals(requestSource)) {
            BuildLife buildLife = contextRequest.getBuildLife();
            String requestDecorator = RequestSourceEnum.Repository.equals(requestSource) ? "repository triggered" : "manual";

            if (startedList.contains(contextRequest)) {
                log("Merging request with existing running request.");

                // BuildLife is not created yet. Attempt to update the workspace date
                if (buildLife == null) {
                    String msg = "Merging " + requestDecorator + " request into existing request while the workflow " +
                            "is queued, setting workspace date to " + request.getWorkspaceDate();
                    log(msg);
                    contextRequest.logMessage(msg);

                    // For a workflow that has no build life yet, the message is logged before the
                    // update and regardless of the update's result, unlike the branch below.
                    WorkflowService.getInstance().updateQueuedWorkflowWorkspaceDate(contextRequest.getWorkflowCase(), request.getWorkspaceDate());
                } else {
                    if (WorkflowService.getInstance().updateQueuedWorkflowWorkspaceDate(buildLife.getOriginatingWorkflow(), request.getWorkspaceDate())) {
                        String msg = "Merging " + requestDecorator + " request into existing request while the workflow " +
                                "is queued, setting workspace date to " + request.getWorkspaceDate();
                        log(msg);
                        contextRequest.logMessage(msg);
                    } else {
                        String msg = "ERROR: Merging " + requestDecorator + " request into existing request while the " +
                                "workflow is queued failed, unable to change the workspace date.";
                        log(msg);
                        contextRequest.logMessage(msg);
                    }
                }

                // Copy over properties to the context request.
                contextRequest.setWorkspaceDate(request.getWorkspaceDate());

                // Every incoming property overwrites the context request's value of the same name;
                // properties found only on the context request are kept.
                String[] props = request.getPropertyNames();
                for (String prop : props) {
                    contextRequest.setPropertyValue(prop, request.getPropertyValue(prop));
                }

            } else {
                // Not started yet.
                log("Merging request with existing request that has not started running.");
                // The request has not started, so its state absorbs the incoming request before
                // the quiet-period service sees it.
                contextState.mergeRequest(request);

                // Let the RT quiet period service merge into the quiet period request
                BuildPreProcessingService qpService = BuildPreProcessingServiceFactory.getInstance().getBuildPreProcessingService(request);
                if (qpService instanceof RepositoryTriggerBuildPreProcessingService) {
                    RepositoryTriggerBuildPreProcessingService rtqpService = (RepositoryTriggerBuildPreProcessingService)qpService;

                    rtqpService.mergeRequest(request);

                    // The replacement quiet-period runner is only registered here and is not
                    // started by this method.
                    if (!contextState.isQuietPeriodComplete()) {
                        // If the quiet period service hasn't completed, replace the process runner that is set to run
                        // with a new qp runner so that the new merged request will be considered
                        this.replaceProcessRunnerWithQuietPeriodRunner(contextRequest);
                    }
                }
            }
        } else if (RequestSourceEnum.Scheduled.equals(requestSource)) {
            // contextState can be null for a scheduled merge, and then nothing is logged on the
            // context side.
            if (contextState != null) {
                String msg = "Merging scheduled request into existing request in context for " + request.getWorkspaceDate();
                log(msg);
                contextState.logMessage(msg);
            }
        }

        // A request that was never saved is dropped from the unit of work. One that was already
        // saved is kept as a record, with a MERGED status and a property pointing at the surviving
        // request's id.
        if (request.isNew()) {
            // Request was a new request that never had its persistent changes saved to the DB
            UnitOfWork.getCurrent().evict(request);
        } else {
            // The merged request existed at one point, but has already been persisted and may exist in a different
            // persistent manager that is not in the scope of this context
            String mergedRequestId = String.valueOf(contextRequest.getId());
            request.logMessage("Request merged into existing request: " + mergedRequestId);
            request.setPropertyValue("merged.build.request.id", mergedRequestId, false);
            request.setStatus(BuildRequestStatusEnum.MERGED);
        }
    }

    // Getters
    BuildProfile[] getProfiles() {
        // Each getter returns a new array, so callers can iterate while the lists change.
        return profileList.toArray(new BuildProfile[profileList.size()]);
    }

    BuildRequest[] getNewRequests() {
        return newList.toArray(new BuildRequest[newList.size()]);
    }

    BuildRequest[] getWaitingRequests() {
        return waitingList.toArray(new BuildRequest[waitingList.size()]);
    }


    BuildRequest[] getCompletedRequests() {
        return completedList.toArray(new BuildRequest[completedList.size()]);
    }

    /**
     * Compares against a freshly reloaded copy, so the outcome depends on BuildRequest.equals.
     * lookupRequest reads the profile's id, so a request without a profile throws
     * NullPointerException.
     */
    boolean hasRequest(BuildRequest request) {
        BuildRequest contextRequest = lookupRequest(request.getBuildProfile());
        return request.equals(contextRequest);
    }

    /**
     * Only asks the runner's state to abort; moving the request between lists is left to the
     * state's own callbacks.
     */
    void abortRequest(BuildRequest request) {
        if (hasRequest(request)) {
            BuildServiceRunner runner = getRunnerForRequest(request);

            if (runner != null) {
                runner.getState().abort();
            }
        }
    }

    protected BuildServiceRunner getRunnerForRequest(BuildRequest request) {
        return this.request2runnerMap.get(request);
    }

    boolean isProfileFailed(BuildProfile profile) {
        return failedProfileSet.contains(profile);
    }

    /**
     * Removes, in place, every cache whose workflow or project is inactive; each cache's handle is
     * dereferenced to reach the profile.
     */
    protected void filterInactiveProfiles(Set<ProfileDependencyCache> set) {
        Iterator<ProfileDependencyCache> itr = set.iterator();

        while (itr.hasNext()) {
            ProfileDependencyCache cache = itr.next();

            BuildProfile profile = (BuildProfile)cache.getProcessHandle().dereference();
            Workflow workflow = profile.getWorkflow();

            if (!workflow.isActive()) {
                itr.remove();
                continue;
            }

            Project project = profile.getProject();

            if (!project.isActive()) {
                itr.remove();
                continue;
            }
        }
    }

    /**
     * Returns the context's request for the profile when there is one. Otherwise it creates,
     * stores and registers a new request with a quiet-period runner, which is neither initialized
     * nor started here. Throws IllegalStateException when the profile's workflow or project is
     * inactive.
     */
    public synchronized BuildRequest pullRequest(BuildProfile profile, UBuildUser user,
            RequestSourceEnum requestSource, BuildRequest requester, boolean isForced) {
        Project project = profile.getProject();
        Workflow workflow = profile.getWorkflow();

        if (!workflow.isActive()) {
            throw new IllegalStateException("Found illegal configuration of pull dependency on inactive workflow: " +
                    project.getName() + " - " + workflow.getName());
        }

        if (!project.isActive()) {
            throw new IllegalStateException("Found illegal configuration of pull dependency on inactive project: " +
                    project.getName() + " - " + workflow.getName());
        }

        BuildRequest depRequest = null;
        if (containsBuildProfile(profile)) {
            depRequest = lookupRequest(profile);
        }

        if (depRequest == null) {
            Workflow depWorkflow = profile.getWorkflow();
            PropertyValueMap properties = new PropertyValueMap();
            for (String propertyName : requester.getPropertyNames()) {
                PropertyValue value = requester.getPropertyValue(propertyName);
                // A property is copied only when it is cascaded and the dependency's workflow
                // defines it. For example, a cascaded env on the requester reaches the new request
                // only if the workflow defines env.
                if (value.isCascaded() && depWorkflow.hasPropertyValue(propertyName)) {
                    properties.setPropertyValue(propertyName, value);
                }
            }

            depRequest = createOriginatingRequest(profile,
                    user,
                    requestSource,
                    requester,
                    null,
                    properties);
            depRequest.setForcedFlag(isForced);
            depRequest.store();

            // The first commit runs before the request's id is read into profile2requestMap below.
            getPersistenceHelper().commitCurrentUnitOfWork();

            depRequest.separateFromCurrentUnitOfWork();

            if (log.isDebugEnabled()) {
                log.debug("Pulling a depRequest of " + project.getName() + " - " + workflow.getName());
            }

            // Add new request to be prioritized and executed
            this.profileList.add(profile);
            this.profile2requestMap.put(profile.getId(), depRequest.getId());
            this.newList.add(depRequest);

            depRequest.setRequestBatchId(getId());

            // Priotize and store the new request
            evaluateDependencyRequestPriority(requester, depRequest);
            depRequest.store();

            // The second commit saves the batch id and the priority set after the request was
            // registered.
            getPersistenceHelper().commitCurrentUnitOfWork();

            // Create new process state and runner
            ProcessState state = createProcessState(depRequest);
            this.profile2stateMap.put(profile.getId(), state);

            log("Running quiet period for pulled request: " + depRequest.getId());
            QuietPeriodRunner runner = new QuietPeriodRunner(state);

            this.qpRunnerList.add(runner);
            this.request2runnerMap.put(depRequest, runner);
        }

        return depRequest;
    }

    /**
     * Evaluates priority for requests that depend on the given request.
     *
     * @param requester The requester request.
     * @param depRequest The depending request.
     */
    protected void evaluateDependencyRequestPriority(BuildRequest requester, BuildRequest depRequest) {
        // A high-priority requester passes its priority on to the dependency; otherwise the
        // dependency is evaluated on its own.
        if (requester.getPriority().isHigh()) {
            depRequest.setPriority(requester.getPriority());

        } else {
            evaluateRequestPriority(depRequest);
        }
    }

    /**
     * Evaluates priority for the given request.
     * @param request The request.
     */
    protected void evaluateRequestPriority(BuildRequest request) {
        // Only a normal priority is re-evaluated; any other priority is kept as it was set.
        if (request.getPriority().isNormal()) {
            request.evaluatePriority();
        }
    }

    /**
     * Preflight requests never push. For each active direct push profile that has no request here,
     * a new request is created, registered and given a quiet-period runner. A failure while
     * creating one marks only that profile failed. The new runners are initialized and started
     * together at the end.
     */
    public synchronized void pushDependencies(BuildRequest request) {
        log("Pushing dependencies for " + requestToString(request));

        boolean pushingRequests = false;
        if (!request.isPreflight()) {
            for (BuildProfile depProfile : this.getDirectProfilesToPush(request.getBuildProfile())) {
                Workflow depWorkflow = depProfile.getWorkflow();
                Project depProject = depProfile.getProject();

                if (!depWorkflow.isActive()) {
                    log("Found push dependency to inactive workflow. Will not push inactive workflow: " +
                            depProject.getName() + " - " + depWorkflow.getName());
                } else if (!depProject.isActive()) {
                    log("Found push dependency to inactive project. Will not push inactive project: " +
                            depProject.getName() + " - " + depWorkflow.getName());
                } else {
                    log("Found push dependency to " + depProject.getName() + " - " + depWorkflow.getName());

                    // Any existing request for the profile, even a completed one, stops a second
                    // push.
                    BuildRequest pushedRequest = lookupRequest(depProfile);

                    if (pushedRequest == null) {
                        try {
                            pushedRequest = createDependencyPushRequest(request, depProfile);
                            log("Pushing a request of " + depProject.getName() + " - " + depWorkflow.getName());

                            // Add new request to be prioritized and executed
                            this.profileList.add(depProfile);
                            this.profile2requestMap.put(depProfile.getId(), pushedRequest.getId());
                            this.newList.add(pushedRequest);

                            pushedRequest.setRequestBatchId(getId());

                            // Priotize and store the new request
                            evaluateDependencyRequestPriority(request, pushedRequest);
                            pushedRequest.store();

                            getPersistenceHelper().commitCurrentUnitOfWork();

                            pushedRequest.separateFromCurrentUnitOfWork();

                            // Create new process state and runner
                            ProcessState state = createProcessState(pushedRequest);
                            this.profile2stateMap.put(depProfile.getId(), state);

                            log("Running quiet period for pushed request: " + pushedRequest.getId());
                            QuietPeriodRunner runner = new QuietPeriodRunner(state);

                            this.qpRunnerList.add(runner);
                            this.request2runnerMap.put(pushedRequest, runner);

                            pushingRequests = true;

                        } catch (Exception e) {
                            log.error(e.getMessage(), e);

                            this.markAsFailed(depProfile);
                        }
                    } else {
                        log("Found an existing request for push dependency");
                    }
                }
            }
        } else {
            log("Won't push from preflight build.");
        }

        if (pushingRequests) {
            initializeRunners();
            startRunners();
        }
    }

    /**
     * Builds a forced request from the Dependency source, with the triggering request as requester
     * and only its cascaded properties that the dependency's workflow defines; it is stored,
     * committed and detached before the caller registers it.
     */
    protected BuildRequest createDependencyPushRequest(BuildRequest request, BuildProfile depProfile) {
        Workflow depWorkflow = depProfile.getWorkflow();
        PropertyValueMap properties = new PropertyValueMap();
        for (String propertyName : request.getPropertyNames()) {
            PropertyValue value = request.getPropertyValue(propertyName);
            if (value.isCascaded() && depWorkflow.hasPropertyValue(propertyName)) {
                properties.setPropertyValue(propertyName, value);
            }
        }

        // Only cascaded properties are copied to the pushed request.
        BuildRequest depRequest = createOriginatingRequest(depProfile,
                                                           request.getUser(),
                                                           RequestSourceEnum.Dependency,
                                                           request,
                                                           null,
                                                           properties);
        depRequest.setForcedFlag(true);
        depRequest.store();

        getPersistenceHelper().commitCurrentUnitOfWork();

        depRequest.separateFromCurrentUnitOfWork();
        return depRequest;
    }

    /**
     * Reloads the request by id through a Handle. Evicting the handle first means the dereference
     * does not reuse an instance already held by the current unit of work. A current UnitOfWork is
     * required, and any failure is rethrown as PersistenceRuntimeException.
     */
    public synchronized BuildRequest lookupRequest(BuildProfile profile) {
        BuildRequest request = null;

        Long requestId = this.profile2requestMap.get(profile.getId());

        if (requestId != null) {
            try {
                Handle handle = new Handle(BuildRequest.class, requestId);
                UnitOfWork.getCurrent().evict(handle);

                request = (BuildRequest) handle.dereference();
            } catch (Exception e) {
                throw new PersistenceRuntimeException(e.getMessage(), e);
            }
        }


        return request;
    }

    /**
     * Needs at least one completed request, so an empty context, or one whose requests were all
     * removed from newList, never counts as complete.
     */
    public synchronized boolean isComplete() {
        return newList.isEmpty() && waitingList.isEmpty() && startedList.isEmpty() && !completedList.isEmpty();
    }

    /**
     * Produces "project - workflow [id]"; it expects the request to have both a project and a
     * workflow.
     */
    public String requestToString(BuildRequest request) {
        return request.getProject().getName() + " - " + request.getWorkflow().getName() + " [" + request.getId() + "]";
    }

    public String profileToString(BuildProfile profile) {
        return profile.getProjectAndWorkflowName();
    }

    /**
     * Removes the running process runner for the given request and creates a queet period runner in it's place.
     *
     * @param request
     */
    private synchronized void replaceProcessRunnerWithQuietPeriodRunner(BuildRequest request) {
        BuildServiceRunner existingRunner = getRunnerForRequest(request);
        if (existingRunner instanceof ProcessRunner) {
            ProcessState state = existingRunner.getState();
            this.prRunnerList.remove(existingRunner);
            QuietPeriodRunner runner = new QuietPeriodRunner(state);
            this.request2runnerMap.put(state.getBuildRequest(), runner);
            this.qpRunnerList.add(runner);
        }
    }

    /**
     * Lists the four lifecycle lists in order, each followed by its runner status from
     * outputRequest.
     */
    synchronized String toDebugString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Request Context [").append(getId()).append("]:\n");

        sb.append("  New Requests [").append(newList.size()).append("] :\n");
        outputRequests(newList, sb);

       sb.append("  Waiting Requests [").append(waitingList.size()).append("] :\n");
        outputRequests(waitingList, sb);

       sb.append("  Started Requests [").append(startedList.size()).append("] :\n");
        outputRequests(startedList, sb);

        sb.append("  Completed Requests [").append(completedList.size()).append("] :\n");
        outputRequests(completedList, sb);

        return sb.toString();
    }

    /**
     * Method to start a process runner for a request when it is ready.
     *
     * @param request
     */
    protected synchronized void startProcess(BuildRequest request) {
        if (request.getStatus() == null || !request.getStatus().isComplete() || 
                (BuildRequestStatusEnum.FAILED.equals(request.getStatus()) && this.isRestart())) {
            BuildServiceRunner runner = this.request2runnerMap.get(request);
            if (!runner.isSetToRun()) {
                log("Starting " + runner.getClass().getSimpleName() + " for " + requestToString(request));

                // The request moves to startedList before its runner is submitted, so the lists
                // already show it as started when the runner thread begins.
                markAsStarted(request);

                startRunner(runner);
            }
        }
    }

    protected void notifyBuildServiceContextIsComplete() {
        // Expects the singleton build service to be a BuildServiceImplMerging; any other
        // implementation makes the cast throw.
        BuildServiceImplMerging buildService = (BuildServiceImplMerging)BuildService.getInstance();
        buildService.completeContext(this);
    }

    protected boolean isComplete(BuildRequest request) {
        return this.completedList.contains(request);
    }

    /**
     * Gives a key that is equal for requests that share a workflow and have the same non-revision
     * property values. Starting from 5 times the workflow hash, each sorted property multiplies by
     * 11 and then adds 3*nameHash+7*valueHash. Revision properties and null values add nothing,
     * but still multiply. Long arithmetic wraps silently on overflow.
     */
    protected long hashRequest(BuildRequest request) {
        long hashCode = 0;

        // We want to hash the workflow not the specific build profile
        if (request.getBuildProfile() == null) {
            hashCode += 5 * request.getWorkflow().hashCode();
        } else {
            hashCode += 5 * request.getBuildProfile().getWorkflow().hashCode();
        }


        String [] propertyNames = request.getPropertyNames();
        // Sorting fixes the order of the property names, so the hash does not depend on the order
        // they are returned in.
        Arrays.sort(propertyNames);

        for (String propertyName : propertyNames) {
            hashCode *= 11;

            String name = propertyName;

            // Revision properties don't count towards the hashCode, so requests that only differ
            // in their revisions can be merged
            if (name.toLowerCase().contains("revision")) {
                continue;
            }

            PropertyValue propValue = request.getPropertyValue(name);
            String value = null;

            if (propValue != null) {
                value = propValue.getValue();
            }

            if (value != null) {
                hashCode += (3 * name.hashCode() + 7 * value.hashCode());
            }

        }

        return hashCode;

    }

    protected BuildServicePersistenceHelper getPersistenceHelper() {
        return this.persistenceHelper;
    }

    /**
     * Writes through the logger at info level and, when file logging is on, appends the line in
     * UTF8 to a file named after the context id. The file is opened and closed on every call, and
     * write errors are ignored.
     */
    protected synchronized void log(String msg) {
        if (log.isInfoEnabled()) {
            log.info(msg);
        }

        if (isLogFileEnabled) {
            if (logFile == null) {
                // The placeholder in the path is resolved by ParameterResolver, and missing parent
                // directories are created once, when the file is first set up.
                String logName = "${server/var.dir}/request_contexts/" + this.getId() + ".log";
                logFile = new File(ParameterResolver.resolve(logName));
                logFile.getParentFile().mkdirs();
            }

            try {
                FileOutputStream fileOutput = new FileOutputStream(logFile, true);
                try {
                    IO.writeText(fileOutput, msg + "\n", "UTF8");
                } finally {
                    fileOutput.close();
                }
            } catch (Exception e) {
                // failures writing the context log file are ignored
            }
        }
    }

    /**
     * Moves a request from new to waiting; a request that was not in newList is still added.
     */
    protected synchronized void markAsWaiting(BuildRequest request) {
        newList.remove(request);

        waitingList.add(request);
    }

    protected synchronized void markAsStarted(BuildRequest request) {
        newList.remove(request);
        waitingList.remove(request);

        startedList.add(request);
    }

    /**
     * Moves the request to completed, pushes its dependents if the originating workflow succeeded,
     * and tells every new and waiting runner's state about the completion. The request must have a
     * build life and an originating workflow.
     */
    protected synchronized void markAsCompleted(BuildRequest request) {
        newList.remove(request);
        waitingList.remove(request);
        startedList.remove(request);

        completedList.add(request);

        this.log("Completed " + this.requestToString(request)
                + " [" + request.getBuildLife().getOriginatingWorkflow().getStatus() + "]");

        if (request.getBuildLife().getOriginatingWorkflow().getStatus().isSuccess()) {
            this.pushDependencies(request);
        }

        // We want to copy the list of new requests to an array of new requests, because the iterator will throw
        // concurrent modification errors when the newList is changing while looping over the objects.
        BuildRequest[] newRequests = newList.toArray(new BuildRequest[newList.size()]);

        // The snapshot is taken after pushDependencies, so requests pushed just now are told about
        // this completion as well.
        for (BuildRequest newRequest : newRequests) {
            BuildServiceRunner newRunner = request2runnerMap.get(newRequest);
            if (newRunner == null) {
                // A new or waiting request with no runner is only logged, and the loop continues
                // with the next request.
                log.error("Synchronization error in request context processing. Runner not found for new request " +
                        this.requestToString(newRequest));

            } else {
                newRunner.getState().handleWorkflowComplete(request);
            }
        }

        BuildRequest[] waitingRequests = waitingList.toArray(new BuildRequest[waitingList.size()]);

        for (BuildRequest waitingRequest : waitingRequests) {
            BuildServiceRunner waitingRunner = request2runnerMap.get(waitingRequest);

            if (waitingRunner == null) {
                log.error("Synchronization error in request context processing. Runner not found for waiting request " +
                        this.requestToString(waitingRequest));

            } else {
                waitingRunner.getState().handleWorkflowComplete(request);
            }
        }

        // Checked last, after pushes may have added new requests that keep the context open.
        if (isComplete()) {
            this.notifyBuildServiceContextIsComplete();
        }
    }

    /**
     * Like markAsCompleted but with no dependency push. New and waiting requests without a runner
     * are skipped quietly, and the context is closed once nothing is left.
     */
    protected synchronized void markAsFailed(BuildRequest request) {
        newList.remove(request);
        waitingList.remove(request);
        startedList.remove(request);

        completedList.add(request);

        log("Failed " + requestToString(request));

        // We want to copy the list of new requests to an array of new requests, because the iterator will throw
        // concurrent modification errors when the newList is changing while looping over the objects.
        BuildRequest[] newRequests = newList.toArray(new BuildRequest[newList.size()]);

        for (BuildRequest newRequest : newRequests) {
            BuildServiceRunner newRunner = request2runnerMap.get(newRequest);
            if (newRunner != null) {
                newRunner.getState().handleBuildRequestFailed(request);
            }
        }

        BuildRequest[] waitingRequests = waitingList.toArray(new BuildRequest[waitingList.size()]);

        for (BuildRequest waitingRequest : waitingRequests) {
            BuildServiceRunner waitingRunner = request2runnerMap.get(waitingRequest);
            if (waitingRunner != null) {
                waitingRunner.getState().handleBuildRequestFailed(request);
            }
        }

        if (isComplete()) {
            BuildServiceImplMerging buildService = (BuildServiceImplMerging)BuildService.getInstance();
            buildService.completeContext(this);
        }
    }

    /**
     * Method that will remove a BuildProfile from being built, marks it as failed, and logs the failure reason.
     *
     * @param profile
     */
    protected synchronized void markAsFailed(BuildProfile profile) {
        this.failedProfileSet.add(profile);

        // Notify the profile here that all depending profiles should fail immediately.
        ProfileDependencyCache cache = ProfileDependencyCache.getCache(profile);
        // The failed set is handed to the profile's dependency cache, so the set may hold more
        // profiles after this call.
        cache.getProfilesToPush(this.failedProfileSet);

        log("Failed " + profileToString(profile));

        // We want to copy the list of new requests to an array of new requests, because the iterator will throw
        // concurrent modification errors when the newList is changing while looping over the objects.
        BuildRequest[] newRequests = newList.toArray(new BuildRequest[newList.size()]);

        for (BuildRequest newRequest : newRequests) {
            BuildServiceRunner newRunner = request2runnerMap.get(newRequest);
            if (newRunner != null) {
                newRunner.getState().handleProfileFailed(profile);
            }
        }

        BuildRequest[] waitingRequests = waitingList.toArray(new BuildRequest[waitingList.size()]);

        for (BuildRequest waitingRequest : waitingRequests) {
            BuildServiceRunner waitingRunner = request2runnerMap.get(waitingRequest);
            if (waitingRunner != null) {
                waitingRunner.getState().handleProfileFailed(profile);
            }
        }
    }

    /**
     * Marks a request finished because its build life is not needed, and notifies every
     * quiet-period and process runner's state, including those of started requests.
     */
    protected synchronized void handleBuildLifeNotNeeded(BuildRequest request) {
        newList.remove(request);
        waitingList.remove(request);
        startedList.remove(request);

        completedList.add(request);

        BuildServiceRunner[] runners = null;

        runners = qpRunnerList.toArray(new BuildServiceRunner[qpRunnerList.size()]);
        for (BuildServiceRunner runner : runners) {
            runner.getState().handleBuildNotNeeded(request);
        }

        runners = prRunnerList.toArray(new BuildServiceRunner[prRunnerList.size()]);
        for (BuildServiceRunner runner : runners) {
            runner.getState().handleBuildNotNeeded(request);
        }

        if (isComplete()) {
            BuildServiceImplMerging buildService = (BuildServiceImplMerging)BuildService.getInstance();
            buildService.completeContext(this);
        }
    }

    /**
     * The one place states are built, so a subclass can supply a different ProcessState.
     */
    protected ProcessState createProcessState(BuildRequest request) {
        return new ProcessState(request, this);
    }

    /**
     * Finds a state through the request's profile id, so the request must have a profile.
     */
    protected ProcessState getProcessState(BuildRequest request) {
        return this.profile2stateMap.get(request.getBuildProfile().getId());
    }

    /**
     * Returns the build profiles that are to be pushed to directly by the passed-in profile.
     *
     * @param profile The profile to look for pushing dependencies.
     * @return An array of build profiles that should be pushed to.
     */
    protected BuildProfile[] getDirectProfilesToPush(BuildProfile profile) {
        ProfileDependencyCache cache = ProfileDependencyCache.getCache(profile);
        Set<ProfileDependencyCache> pushProfileCacheSet = new HashSet<ProfileDependencyCache>();
        cache.getDirectCachesToPush(pushProfileCacheSet);

        BuildProfile[] pushProfileArray = new BuildProfile[pushProfileCacheSet.size()];
        int i = 0;
        for (ProfileDependencyCache pushProfileCache : pushProfileCacheSet) {
            pushProfileArray[i++] = (BuildProfile)pushProfileCache.getProcessHandle().dereference();
        }

        return pushProfileArray;
    }

    /**
     * A batch that overlaps the context's profiles merges unless it conflicts. A batch with no
     * overlap merges only if its profiles are linked to the context through pull or push
     * dependencies.
     */
    protected boolean shouldMergeRepositoryRequests(BuildRequest[] requests) {
        boolean shouldMerge = false;

        boolean isRelated = containsRelatedProfiles(requests);

        if (isRelated) {
            if (!containsConflictingProfiles(requests)) {
                shouldMerge = true;
            }
        } else {
            // Merge anyway if new providers are related to context requests or vice-versa.
            shouldMerge = isRelated(requests);
        }

        return shouldMerge;
    }

    /**
     * Manual batches follow exactly the repository rules.
     */
    protected boolean shouldMergeManualRequests(BuildRequest[] requests) {
        return shouldMergeRepositoryRequests(requests);
    }

    /**
     * True when, among active profiles only, the given profile is pushed by any other context
     * profile, or is pulled by a request still in newList.
     */
    protected boolean isPushingTo(BuildProfile profile) {
        boolean pushingTo = false;

        ProfileDependencyCache cache = ProfileDependencyCache.getCache(profile);

        Set<ProfileDependencyCache> contextCachesToPush = new HashSet<ProfileDependencyCache>();
        for (int p = 0; p < profileList.size(); p++) {
            BuildProfile contextProfile = profileList.get(p);

            if (!profile.equals(contextProfile)) {
                ProfileDependencyCache contextCache = ProfileDependencyCache.getCache(contextProfile);
                contextCache.getCachesToPush(contextCachesToPush);
            }
        }

        // filter out inactive profiles
        filterInactiveProfiles(contextCachesToPush);

        pushingTo = contextCachesToPush.contains(cache);

        if (!pushingTo) {
            // Check pull caches of new requests.
            Set<ProfileDependencyCache> contextPullCaches  = new HashSet<ProfileDependencyCache>();
            for (int p = 0; p < newList.size(); p++) {
                BuildRequest contextRequest = newList.get(p);
                ProfileDependencyCache contextCache = ProfileDependencyCache.getCache(contextRequest.getBuildProfile());
                contextCache.getCachesToPull(contextPullCaches);
            }

            filterInactiveProfiles(contextPullCaches);
            pushingTo = contextPullCaches.contains(cache);
        }

        return pushingTo;
    }

    /**
     * When the requester is a BuildRequest, its workspace date is copied, so the new request
     * builds from the same point in time.
     */
    protected BuildRequest createOriginatingRequest(BuildProfile buildProfile, UBuildUser user,
            RequestSourceEnum requestSource, Persistent requester, BuildConfiguration buildConfig,
            PropertyValueMap propertyMap) {

        BuildRequest request = BuildRequest.createOriginatingRequest(buildProfile, user, requestSource, requester,
                buildConfig, propertyMap);

        if (requester instanceof BuildRequest) {
            // Copy date to new request.
            request.setWorkspaceDate(((BuildRequest)requester).getWorkspaceDate());
        }

        return request;
    }


    /**
     * Checks whether any of the passed-in requests is for a profile that pulls from or pushes to
     * the profiles being worked on in this context, or is pulled from or pushed to by them.
     *
     * @param requests The Array of BuildRequests to be checked for relationship to this context.
     * @return True if any request in the passed-in array of requests is related(pulling from or pushing to)
     * this context, otherwise false is returned.
     */
    boolean isRelated(BuildRequest[] requests) {
        // Collects every cache that the context's profiles push to.
        Set<ProfileDependencyCache> contextPushingCaches  = new HashSet<ProfileDependencyCache>();

        // Get context profiles pushing caches.
        BuildProfile[] contextProfiles = getProfiles();
        for (BuildProfile contextProfile : contextProfiles) {
            ProfileDependencyCache contextCache = ProfileDependencyCache.getCache(contextProfile);
            contextCache.getCachesToPush(contextPushingCaches);
        }

        // Get context profiles that need to be pulled.
        Set<ProfileDependencyCache> contextPullCaches = new HashSet<ProfileDependencyCache>();
        // Pull caches come only from new and waiting requests, because only they still need
        // dependencies resolved.
        for (BuildRequest contextRequest : getNewRequests()) {
            BuildProfile contextProfile = contextRequest.getBuildProfile();
            ProfileDependencyCache contextCache = ProfileDependencyCache.getCache(contextProfile);
            contextCache.getCachesToPull(contextPullCaches);
        }

        // Get context requests waiting that need to be pulled.
        for (BuildRequest contextRequest : getWaitingRequests()) {
            BuildProfile contextProfile = contextRequest.getBuildProfile();
            ProfileDependencyCache contextCache = ProfileDependencyCache.getCache(contextProfile);
            contextCache.getCachesToPull(contextPullCaches);
        }

        Set<ProfileDependencyCache> contextAllCaches = new HashSet<ProfileDependencyCache>();
        contextAllCaches.addAll(contextPushingCaches);
        contextAllCaches.addAll(contextPullCaches);

        // Incoming profiles the context already has are skipped, since containsRelatedProfiles
        // covers those. The method returns on the first link it finds.
        for (BuildRequest request : requests) {
            BuildProfile profile = request.getBuildProfile();
            if (!this.containsBuildProfile(profile)) {
                ProfileDependencyCache cache = ProfileDependencyCache.getCache(profile);

                // Get pull caches from new request
                Set<ProfileDependencyCache> pullCaches = cache.getCachesToPull(new HashSet<ProfileDependencyCache>());

                // New request pulls from a context profile
                for (BuildProfile contextProfile : contextProfiles) {
                    ProfileDependencyCache contextCache = ProfileDependencyCache.getCache(contextProfile);
                    if (pullCaches.contains(contextCache)) {
                        return true;
                    }
                }

                // retainAll trims this request's own pull set to the context's push and pull
                // caches; any cache left over is a shared dependency.
                pullCaches.retainAll(contextAllCaches);
                if (pullCaches.size() > 0) {
                    return true;
                }

                if (contextPushingCaches.contains(cache)) {
                    // Context pushes new request. In this case, the profile should start building
                    return true;
                }

                // Get pushing caches from new requests
                Set<ProfileDependencyCache> pushingCaches = cache.getPushingCaches(new HashSet<ProfileDependencyCache>());

                // A context profile pushes to the new request
                for (BuildProfile contextProfile : contextProfiles) {
                    ProfileDependencyCache contextCache = ProfileDependencyCache.getCache(contextProfile);
                    if (pushingCaches.contains(contextCache)) {
                        return true;
                    }
                }

                // The incoming profile is related when any profile pushing to it also appears in
                // the context's combined caches.
                pushingCaches.retainAll(contextAllCaches);
                if (pushingCaches.size() > 0) {
                    return true;
                }

                // Check to see if one of the context's yet to be built profiles pull from
                // the new request. In this case, the new request should start because it
                // might not have started or be waiting yet, but the context request will ask it 
                // for build information and it can only return requests in the Started state.
                if (contextPullCaches.contains(cache)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Null entries are skipped rather than printed.
     */
    private void outputRequests(List<BuildRequest> requests, StringBuilder sb) {
        for (int i = 0; i < requests.size(); i++) {
            BuildRequest request = requests.get(i);

            if (request != null) {
                outputRequest(request, sb);
            }
        }
    }

    /**
     * Adds one status line after the request: no runner, running with nothing to wait on, quiet
     * period not finished, or waiting, with the requests and profiles still awaited. Completed
     * requests get no status line.
     */
    private void outputRequest(BuildRequest request, StringBuilder sb) {
        sb.append("    ").append(requestToString(request)).append("\n");

        BuildServiceRunner runner = request2runnerMap.get(request);
        if (runner == null) {
            sb.append("     - No runner found for request\n");
        } else if (request.getStatus() == null || !request.getStatus().isComplete()) {

            ProcessState state = runner.getState();
            if (state.isRunning() && state.depBuildLifeList.isEmpty() && state.depProfileList.isEmpty()) {
                sb.append("     - Running");

            } else if (!state.isQuietPeriodComplete()) {
                sb.append("     - Quiet Period not complete");

            } else {
                sb.append("     - Runner waiting on Requests [").append(state.depRequestList.size())
                    .append("], Profiles [").append(state.depProfileList.size()).append("]\n");

                for (int r = 0; r < state.depRequestList.size(); r++) {
                    BuildRequest depRequest = state.depRequestList.get(r);
                    sb.append("       - Request ").append(requestToString(depRequest)).append("\n");
                }

                for (int r = 0; r < state.depProfileList.size(); r++) {
                    BuildProfile depProfile = state.depProfileList.get(r);
                    sb.append("       - Profile ").append(profileToString(depProfile)).append("\n");
                }

            }
        }
    }
}
