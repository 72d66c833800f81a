/*
 * Runs one originating build request through initialization, the quiet period, waiting on
 * dependencies and the launch of its workflow, and keeps in-memory state that follows the
 * persisted request. Callers run initialize, then doQuietPeriod (with quietPeriodComplete
 * callbacks from pre-processing) until the quiet period ends, then doProcess once no dependency is
 * still pending. The handle methods run under the RequestContext lock. They drop finished
 * dependencies from the waiting lists, record dependency build lives or set the fail flag, and ask
 * the context to start the process. Shared state is guarded by the per-instance mutex, and each
 * step re-reads the request, flushes buffered log text and commits the current unit of work.
 */
package com.torrotix.ubuild.services.build;

import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.codestation2.server.CodestationServer;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.codestation.DependencyPlan;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.buildlife.BuildConfigurationCriteria;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildlife.BuildLifeProcessStatus;
import com.torrotix.ubuild.domain.buildlife.PersistentDependencyPlan;
import com.torrotix.ubuild.domain.buildlife.PriorBuildLifeCriteria;
import com.torrotix.ubuild.domain.buildrequest.BuildLifeForBuildRequestStartedEvent;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.Dependency;
import com.torrotix.ubuild.domain.profile.DependencyTriggerType;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateProperty;
import com.torrotix.ubuild.logging.LoggerInterface;
import com.torrotix.ubuild.persistence.Transaction;
import com.torrotix.ubuild.persistence.TransactionManager;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.exception.ExceptionService;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.services.workflow.WorkflowExecutionParameters;
import com.torrotix.ubuild.services.workflow.WorkflowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * ProcessState manages processing of a BuildRequest. It should be used in the
 * following sequence:
 * 
 * <1> Initialize it using the initialize() method.
 * <2> Call doQuietPeriod() until the quiet period is complete.
 * <3> Call doProcess().
 * 
 * The RequestContext delivers the handle*() events, which update the state
 * and start the process once the state is done waiting for dependencies.
 */
class ProcessState implements LoggerInterface {
    static final Logger log
            = Logger.getLogger(ProcessState.class.getName());
    /**
     * Retry count passed to the TransactionManager when quietPeriodComplete and doProcess mark the
     * request failed after an unexpected error, so that a transient persistence failure does not
     * leave the request unmarked.
     */
    private static final int MAX_TRANSACTION_ATTEMPTS = 10;
    
    /**
     * The unique identifier for this object.
     */
    protected final Handle requestHandle;
    /**
     * Reference to the context from which instances of this class receive
     * messages.
     */
    protected final RequestContext context;
    /**
     * The profile for the build request to be processed.
     */
    protected final BuildProfile profile;
    private final BuildServicePersistenceHelper persistenceHelper =
            new BuildServicePersistenceHelper();
    /**
     * A single manager is kept per state and reached through getTransactionManager; it runs only
     * the retried failure transactions, while the normal steps commit UnitOfWork.getCurrent()
     * directly.
     */
    private final TransactionManager txnMgr = new TransactionManager();

    // Values used to speed up toString.
    private final String toString;
    
    // From initializing this member variable
    Object mutex;
    /**
     * Requests in the same context that this request waits on. When this list and depProfileList
     * are both empty and the quiet period is complete, isDoneWaitingForDependencies becomes true.
     * addDepRequest ignores the same request twice and throws if a different request for an
     * already listed profile is added.
     */
    List<BuildRequest> depRequestList;
    /**
     * Profiles expected to receive a request pushed by other requests in the context, filled by
     * handlePushDependency. Each handler removes the profile when a request for it fails, finishes
     * or is not needed. Because the handlers use a short-circuiting or, they try the profile only
     * if the request was not in depRequestList.
     */
    List<BuildProfile> depProfileList;
    /**
     * Dependency settings keyed by dependency profile, added together with each waiting entry and
     * removed when that dependency resolves. The handlers read the removed value to choose between
     * failing, searching for an existing build life or checking the required status and stamp.
     */
    Map<BuildProfile, Dependency> depProfile2dependencyMap;
    /**
     * Dependency build lives of the most recent earlier build life of this profile and build
     * configuration, filled by loadPriorDependencies. doProcessPartOne compares them with
     * depBuildLifeList to decide whether to set the request's dependency change flag.
     */
    Set<CodestationCompatibleBuildLife> priorDependencyLifes;
    /**
     * Build lives that satisfy dependencies, seeded from the request in init and added by the
     * handlers without duplicates. doProcessPartTwo attaches them to a newly launched build life
     * unless the profile triggers only on dependencies.
     */
    List<CodestationCompatibleBuildLife> depBuildLifeList;
    
    // From information in the request
    boolean fail;
    /**
     * abort is set only by abort(). fail is set by initialization errors, failed dependencies and
     * pre-processing errors, and is cleared only by handleBuildRequestRestarting. Either flag
     * makes isDoneWaitingForDependencies true and makes later steps set the request status to
     * FAILED instead of doing work.
     */
    boolean abort;
    
    // From initializing this member variable
    boolean initialized;
    /**
     * Set through notNeeded(request) or by validateRequestInSameContext when a finished dependency
     * in the context misses its required status or stamp. Once set, doQuietPeriod and
     * doProcessPartOne write BUILD_LIFE_NOT_NEEDED, and doProcess skips part two.
     */
    boolean notNeeded;
    /**
     * Set to true in doProcessPartOne just before the dependency change and build-needed checks;
     * no method of this class sets it back to false.
     */
    boolean running;
    /**
     * Set by a preflight request, a complete request status, a workflow that skips the quiet
     * period, the date check in postQuietPeriod, or the finally block of quietPeriodComplete.
     * mergeRequest clears it when a merged request brings a newer workspace date, which forces
     * another quiet period.
     */
    boolean quietPeriodComplete;
    /**
     * Copied from the profile in init. When true, handleUseExistingDependency does nothing, the
     * dependency change check is skipped, and part two attaches no dependency build lives and no
     * dependency plan.
     */
    boolean triggerOnlyDeps;
    /**
     * Starts as the request's force flag. mergeRequest can only turn it on, and
     * updateRequestIfMerged copies it back onto the stored request.
     */
    boolean forced;

    /**
     * Workspace date held in memory, seeded from the request in handleRequestDates and replaced by
     * mergeRequest with a newer merged date. It is compared with the request's date at
     * whole-second precision to decide whether the quiet period must run again.
     */
    Date workspaceDate;
    
    /**
     * Buffer of pending log text, guarded by its own monitor rather than the mutex so logMessage
     * can run from any path. It reaches the request only when commitLogMessages runs.
     */
    StringBuffer messageLog;

    /**
     * The properties to add to the build life during doProcess(). These
     * properties were provided by the user either for a queued build or via
     * the merged request. 
     */
    Properties properties;
    
    /**
     * Local cache of the profile's dependencies.
     */
    Dependency[] dependencies;
    
    /**
     * Constructor
     * 
     * @param request the build request to be processed
     * @param context RequestContext for the request.
     */
    ProcessState(BuildRequest request,
                      RequestContext context) {
        // The arguments are checked before use because the handle, profile, display string and
        // force flag are all taken from the request during construction.
        Check.nonNull(request, "request");
        Check.nonNull(context, "context");
        
        // Only a handle is kept. Every later step reads the request again through getBuildRequest
        // instead of holding an instance across commits.
        this.requestHandle = Handle.valueOf(request);
        this.context = context;
        this.profile = request.getBuildProfile();
        this.toString = context.requestToString(request);
        this.forced = request.isForced();
        
        // The profile is checked after the fields are assigned, so requestToString has already run
        // when a request without a profile is rejected.
        if (profile == null) {
            throw new IllegalArgumentException("request was a non-originating "
                    + "request");
        }

        init(request);
    }

    /**
     * Creates a fresh mutex and empty collections, then seeds depBuildLifeList from the request.
     * Because it replaces the mutex object, it must not run while another thread holds the old
     * one.
     */
    void init(BuildRequest request) {
        mutex = new Object();
        this.depRequestList = new ArrayList<>();
        this.depProfileList = new ArrayList<>();
        this.depProfile2dependencyMap
                = new HashMap<>();
        this.priorDependencyLifes =
                new HashSet<>();
        this.depBuildLifeList = new ArrayList<>();
        messageLog = new StringBuffer();
        this.properties = new Properties();

        // Dependency build lives already recorded on the request count as satisfied from the
        // start. isDependencySatisfied then skips those projects when handleDependencies walks the
        // profile's dependencies.
        CodestationCompatibleBuildLife[] deps = request.getDependencyBuildLifeArray();
        for (CodestationCompatibleBuildLife dep : deps){
            addDependencyBuildLife(dep);
        }

        triggerOnlyDeps = request.getBuildProfile().isTriggerOnlyDependencies();
    }
    
    /**
     * Initializes the runner. Exceptions will cause the runner to enter the
     * failed state.
     */
    void initialize() {
        // The order matters. Dates are stored and committed first, so they persist even if
        // dependency handling throws. Prior dependencies are loaded before the current ones are
        // gathered. initialized is set just before the last commit, so a failure earlier in the
        // sequence leaves it false.
        if (!initialized) {
            synchronized (mutex) {
                try {
                    BuildRequest request = getBuildRequest();
                    handleRequestDates(request);
                    request.store();
                    UnitOfWork.getCurrent().commit();
                    
                    // Must run before doProcessPartOne, because its result is the baseline for
                    // detecting a dependency change.
                    loadPriorDependencies(request);
                    
                    handleDependencies(request);
                    
                    // This second recovery pass sees the dependency requests that
                    // handleDependencies just added. Requests that are already FAILED,
                    // BUILD_LIFE_NOT_NEEDED or have a completed workflow are resolved at once
                    // instead of waiting for events that may already have been sent.
                    if (!fail && !abort) {
                        handleRecovery(request);
                    }
                    
                    commitLogMessages(request);
                    
                    request.store();
                    
                    initialized = true;
                    UnitOfWork.getCurrent().commit();
                }
                catch (Exception e) {
                    fail = true;
                    logMessage("Error initializing request: " + e.getMessage());
                    log.error(e.getMessage(), e);

                    BuildRequest request = getBuildRequest();
                    commitLogMessages(request);
                }
            }
        }
    }
    
    /**
     * Determines if the runner is initialized.
     * @return true if the object is initialized or if the object has failed,
     * which means it will never be initialized.
     */
    boolean isInitialized() {
        // Returns true after a failed initialization as well, because fail is set in that case and
        // such a state never becomes initialized.
        return initialized || fail;
    }
    
    /**
     * Determines if the runner is running/processing.
     * @return true if processing has started.
     */
    boolean isRunning() {
        return running;
    }
    
    /**
     * @return the profile for the build request corresponding to this object.
     */
    BuildProfile getProfile() {
        return profile;
    }
    
    /**
     * @return RequestContext for this object
     */
    RequestContext getContext() {
        return context;
    }
    
    /**
     * Returns true if the request is finished waiting for dependencies.
     * @return true if the request is finished waiting for dependencies.
     * 
     * This will be true if
     * <p>1) The request failed
     * <p>2) The request aborted
     * <p>3) The quiet period is complete and all the dependency requests and
     * profiles have completed.
     */
    boolean isDoneWaitingForDependencies() {
        // For example, with the quiet period complete and one dependency request still listed,
        // this returns false; once a handler removes that request it returns true. A failure or
        // abort returns true at once so the process can start and record the failure.
        return abort || fail || (quietPeriodComplete && depRequestList.isEmpty()
                && depProfileList.isEmpty());
    }
    
    /**
     * Returns true if the request is not finished waiting for dependencies.
     * @return true if the request is not finished waiting for dependencies.
     */
    boolean isWaitingForDependencies() {
        // Not the negation of isDoneWaitingForDependencies, because quietPeriodComplete is ignored
        // here. With empty lists and the quiet period still running, both methods return false.
        return !abort && !fail && (!depRequestList.isEmpty() 
                || !depProfileList.isEmpty());
    }
    
    /**
     * Gets the immutable List of Requests that the process state is waiting
     * for. This list will only contain Requests (which is a subset of the list
     * of Requests and Profiles that it waiting for).
     * 
     * @return immutable List of Requests that the process state is waiting for
     */
    protected List<BuildRequest> getWaitingForRequests() {
        // The list is copied under the mutex so callers can iterate it while handlers keep
        // removing entries; the returned view cannot be modified.
        synchronized (mutex) {
            return Collections.unmodifiableList(
                    new ArrayList<>(depRequestList));
        }
    }
    
    /**
     * Handles logging a message so that it is written to the database and logs
     * on the next call to commitLogMessages.
     * @see #commitLogMessages(BuildRequest)
     */
    @Override
    public void logMessage(String message) {
        // A null message is ignored. A newline is added when missing so that buffered messages
        // stay on separate lines once flushed. The debug log is written at once, while the request
        // copy waits for commitLogMessages.
        if (message != null) {
            log.debug(message);
            if (!message.endsWith("\n")) {
                message += "\n";
            }
            
            synchronized (messageLog) {
                messageLog.append(message);
            }
        }
    }
    
    /**
     * Appends the buffered text to the request, marks the request dirty so the change is stored,
     * clears the buffer and calls writeLogs even when the buffer was empty. It does not commit;
     * callers commit the unit of work afterwards.
     */
    private void commitLogMessages(BuildRequest request)
            throws PersistenceRuntimeException {
        synchronized (messageLog) {
            if (messageLog.length() > 0) {
                request.logMessage(messageLog.toString());
                request.setDirty();
                messageLog.delete(0, messageLog.length());
            }
            request.writeLogs();
        }
    }
    
    /**
     * Invokes the quiet period with the pre-processing service and sets status
     * on the request when the quiet period is complete.
     * 
     * @return flag indicating if the quiet period is complete.
     * @see BuildPreProcessingService#preProcess
     */
    boolean doQuietPeriod() {
        // Runs under the mutex, so it cannot interleave with the event handlers. The branches are
        // tested in order: notNeeded first, then preflight, then the initialized check, so a
        // not-needed request is settled even before initialization.
        synchronized (mutex) {            
            try {
                BuildRequest request = getBuildRequest();
                
                if (!abort && !fail) {
                    if (notNeeded) {
                        notNeeded(request);
                    }
                    else if (request.isPreflight()) {
                        // The preflight branch returns from inside the try. The status is not
                        // changed, no commit is made, and the logged line stays buffered until a
                        // later commitLogMessages.
                        logMessage("Build is preflight, so it will skip the" 
                            + " quiet period");
                        quietPeriodComplete = true;
                        return quietPeriodComplete;
                    } 
                    else if (!initialized) {
                        throw new IllegalStateException("Runner not "
                            + "initialized for request:\n" + request);
                    }
                    else {
                        // A request whose status is already complete has its quiet period treated
                        // as complete. The status check further down then stops both
                        // pre-processing and postQuietPeriod.
                        BuildRequestStatusEnum statusEnum = request.getStatus();
                        if (statusEnum != null && statusEnum.isComplete()) {
                            logMessage("Build request status is complete so the"
                                + " quiet period is complete");
                            quietPeriodComplete = true;
                        }
                        else if (request.getStatus() == null
                                || BuildRequestStatusEnum.DETERMINING_QUIET_PERIOD
                                        .equals(request.getStatus())
                                || BuildRequestStatusEnum.DELAYED_BUILD
                                        .equals(request.getStatus()) 
                                || BuildRequestStatusEnum.WAITING_ON_DEPENDENCY
                                        .equals(request.getStatus())) {

                            if (request.getWorkflow().isSkippingQuietPeriod()) {
                                logMessage("Build is set to skip the quiet period");
                                quietPeriodComplete = true;
                            } 
                            else {
                                request.setStatus(BuildRequestStatusEnum
                                        .DETERMINING_QUIET_PERIOD);
                            }
                            
                            // Writes merged workspace dates, the force flag and properties onto
                            // the request before the commit below, so the stored request carries
                            // them before pre-processing runs.
                            updateRequestIfMerged(request);
                        } 
                    }
                }
                else {
                    fail(request);
                }
                
                commitLogMessages(request);

                // Stores the status, merged values and log text before the asynchronous
                // pre-processing is started or postQuietPeriod reads the request again.
                UnitOfWork.getCurrent().commit();

                // While the quiet period is not complete, another asynchronous pre-processing
                // round is started. Once it is complete, postQuietPeriod performs the status
                // changes that follow the quiet period.
                if (request.getStatus() == null ||
                    !request.getStatus().isComplete()) {
                    
                    if (!quietPeriodComplete) {
                        updateWorkspaceDate(request);
                    }
                    else {
                        postQuietPeriod();
                    }
                }
            }
            catch (Throwable t) {
                log.error(t.toString(), t);
                logMessage("An unexpected Error was encountered: "
                        + t.getMessage());
                try {
                    UnitOfWork.getCurrent().cancel();
                    BuildRequest request = getBuildRequest();
                    commitLogMessages(request);
                    fail(request);
                    UnitOfWork.getCurrent().commit();
                } catch (PersistenceException e) {
                    log.error("Error persisting request quiet period failure",
                            e);
                }
            }

            return quietPeriodComplete;
        }
    }
    
    /**
     * Event that is called when the quiet period is complete. The
     * BuildPreProcessingService will not always send this event 
     * (e.g. in single server scenario).
     * 
     * @param result result of the quiet period, which should not be null if an
     * error occurred.
     */
    void quietPeriodComplete(BuildPreProcessingResult result) {
        // Lock order is the RequestContext first, then the mutex; the assertion checks the first
        // lock when assertions are enabled. A null result skips the request updates and goes
        // straight to postQuietPeriod.
        assert Thread.holdsLock(getContext()) :
            "RequestContext lock not held in ProcessState.quietPeriodComplete";

        synchronized (mutex) {
            try {
                BuildRequest request;

                if (result != null) {
                    if (result.getException() != null) {
                        log.error("Build pre-processing failed.", 
                                result.getException());
                    }

                    request = getBuildRequest();
                    
                    // A request that completed in the meantime is left alone. The finally block
                    // below still runs after this return.
                    if (request.getStatus().isComplete()) {
                        return;
                    }

                    request.setQuietPeriodDate(result.getQuietPeriodDate());
                    
                    // The source change flag is combined with or, so a change found in an earlier
                    // round is not lost when this round finds none.
                    request.setSourceChangeFlag(request.isSourceChange() 
                            || result.isSourceChangeFound());

                    logMessage(result.getLogMessage());

                    if (result.getException() != null) {
                        logMessage("Build pre-processing failed.");
                        logMessage(result.getException().toString());
                        
                        // A pre-processing exception sets both the fail flag and the FAILED
                        // status, so later steps and isDoneWaitingForDependencies also see the
                        // failure.
                        fail = true;
                        fail(request);
                    }
                    
                    commitLogMessages(request);

                    UnitOfWork.getCurrent().commit();
                }
                
                postQuietPeriod();
            }
            catch (Throwable t) {
                log.error(t.toString(), t);
                logMessage("An unexpected Error was encountered: "
                        + t.getMessage());
                try {
                    // The failure is written in a retried transaction of up to
                    // MAX_TRANSACTION_ATTEMPTS. If every attempt fails, the exception is rethrown
                    // unchecked to the caller.
                    getTransactionManager().doTransaction(
                    MAX_TRANSACTION_ATTEMPTS, new Transaction() {
                        @Override
                        public void run() throws PersistenceException {
                            BuildRequest request = getBuildRequest();
                            commitLogMessages(request);
                            fail(request);
                        }
                    });
                }
                catch (PersistenceException pe) {
                    throw new PersistenceRuntimeException(pe);
                }
            }
            finally {
                // Runs after a normal finish, an early return or a failure. If the held workspace
                // date is not newer than the stored one at whole-second precision, the quiet
                // period counts as complete; a null held date leaves the flag unchanged.
                BuildRequest request = getBuildRequest();
                
                if (getWorkspaceDate() != null
                        && request != null
                        && !isDateAfter(getWorkspaceDate(),
                            request.getWorkspaceDate())) {
                    quietPeriodComplete = true;
                }
            }
        }
    }

    /*
     * Notifies the runner that the quiet period has completed. This method is
     * intended for internal use by the runner.
     *
     * @throws PersistenceException
     */
    private void postQuietPeriod() throws PersistenceException {
        // Checks the dates again because a merged request may have brought a newer workspace date.
        // For example, a held date of 10:00:05.900 and a stored date of 10:00:05.100 both truncate
        // to 10:00:05, so the quiet period is complete.
        synchronized (mutex) {
            BuildRequest request = getBuildRequest();
    
            try {
                if (!quietPeriodComplete) {
                    Date workspaceDate = getWorkspaceDate();
                    Date requestWorkspaceDate = request.getWorkspaceDate();
                    
                    if (!isDateAfter(workspaceDate, requestWorkspaceDate)) {
                        logMessage("Quiet period is complete. Workspace date "
                                + requestWorkspaceDate + " is after "
                                + workspaceDate);
                        
                        quietPeriodComplete = true;
                    }
                    else {
                        logMessage("Quiet period is NOT complete. Workspace "
                                + "date " + requestWorkspaceDate + " is NOT "
                                + "after " + workspaceDate);
                    }
                }
    
                // A quiet-period job that did not end in SUCCESS fails the request. When the job
                // succeeded, the status is left unchanged here.
                JobTrace jobTrace = request.getJobTrace();
                if (jobTrace != null) {
                    if (!JobStatusEnum.SUCCESS.equals(jobTrace.getStatus())) {
                        logMessage("The quiet-period job (" + jobTrace.getId()
                                + ") for this request failed");
                        fail(request);
                    }
                }
                else if (!abort && !fail) {
                    // With no job trace and no failure, the request moves to
                    // WAITING_ON_DEPENDENCY, except that a RESTARTING status is kept because later
                    // steps test for it.
                    if (!BuildRequestStatusEnum.RESTARTING
                            .equals(request.getStatus())) {
                        request.setStatus(BuildRequestStatusEnum
                                .WAITING_ON_DEPENDENCY);
                    }
                }
                else {
                    // This return skips the commit below, but the finally block still flushes the
                    // logs; the FAILED status is stored by whichever commit comes next.
                    fail(request);
                    return;
                }
            }
            finally {
                commitLogMessages(request);
            }

            UnitOfWork.getCurrent().commit();
        }
    }

    /**
     * Invokes the asynchronous quiet period for this pre-processing service. 
     */
    protected void updateWorkspaceDate(BuildRequest request) 
            throws PersistenceException {
        // Picks the pre-processing service for this request and starts it with a callback built
        // from the context and this state. doQuietPeriod commits before calling this, so the
        // service sees the stored status.
        BuildPreProcessingService service
            = BuildPreProcessingServiceFactory.getInstance()
                .getBuildPreProcessingService(request);
        BuildPreProcessCallback callback = 
            new ProcessStateBuildPreProcessCallback(getContext(), this);
        service.preProcess(request, callback);
    }

    /**
     * Adds and settings from the given request to this request's build life
     * when the request is merged into this request. This is done so that the
     * settings from the merged request will be used in the build of this request.
     * 
     * @param request The build request from which to merge values.
     */
    void mergeRequest(BuildRequest request) { 
        // Only a workspace date that is strictly newer at whole-second precision replaces the held
        // date, copies the merged properties and resets the quiet period. For example, a held
        // 10:00:05 and a merged 10:00:05.700 compare equal, so the merged properties are ignored.
        // The force flag is combined regardless of the date.
        synchronized (mutex) {
            if (isDateAfter(request.getWorkspaceDate(), getWorkspaceDate())) {
                setWorkspaceDate(request.getWorkspaceDate());
                
                String[] props = request.getPropertyNames();
                for (String prop : props) {
                    PropertyValue propValue = request.getPropertyValue(prop);
                    
                    // Property values are stored as plain strings
                    setProperty(prop, propValue == null ? "" 
                            : propValue.getValue());
                }
                
                logMessage("Merging request, using workspace date of merged "
                        + "request: " + request.getWorkspaceDate());
                resetQuietPeriodCompleted();
            }
            else {
                logMessage("Merging request, ignoring older workspace date of "
                        + "merged request: " + request.getWorkspaceDate());
            }
            
            if (!isForced() && request.isForced()) {
                logMessage("Merging request, setting the force flag.");
                setForced();
            }
        }
    }
    
    protected void setWorkspaceDate(Date workspaceDate) {
        this.workspaceDate = workspaceDate;
    }
    
    public Date getWorkspaceDate() {
        return workspaceDate;
    }
 
    /**
     * Only turns the flag on; no method in this class turns it off.
     */
    protected void setForced() {
        this.forced = true;
    }
    
    public boolean isForced() {
        return forced;
    }
    
    /**
     * Updates the request if a request has been merged.
     * 
     * Updates the values below:
     *   request.workspaceDate with the ProcessState.workspaceDate
     *   request properties with the ProcessState.properties
     */
    private void updateRequestIfMerged(BuildRequest request) {
        // Copies the newer merged date, the force flag and buffered properties onto the stored
        // request. The buffer is then cleared, so each merged property is written once, and later
        // merges start empty.
        synchronized (mutex) {
            if (isDateAfter(getWorkspaceDate(), request.getWorkspaceDate())) {
                request.setWorkspaceDate(getWorkspaceDate());
            }
            
            if (isForced()) {
                request.setForcedFlag(true);
            }
            
            if (!properties.isEmpty()) {
                for (Map.Entry<Object, Object> entry
                        : properties.entrySet()) {
                    // The casts hold because entries are added only through setProperty, which
                    // stores String keys and values.
                    request.setPropertyValue((String) entry.getKey(),
                            (String) entry.getValue(), false);
                }
            }
            
            properties.clear();
        }
    }
    
    /**
     * Determines if the build needs to run. A build is to run if an earlier
     * successfully built build life was not found or if the source or
     * dependency was built respectively.
     * 
     * @param request the build life to evaluate.
     * @return true if the build is needed.
     */
    private boolean isBuildNeeded(BuildRequest request) {
        // Check for source or dependency changes
        boolean isBuildNeeded = request.isSourceChange()
                || request.isDependencyChange() || request.isForced();

        if (!isBuildNeeded) {
            // If no source or dependency changes are found, check if the server
            // is setup to build if no prior successful builds were found. 
            try {
                ServerSettings settings =
                        ServerSettingsFactory.getInstance().restore();
                
                BuildProfile profile = request.getBuildProfile();
                
                BuildConfiguration buildConfig = request.getBuildConfiguration();

                // Looks for an earlier build life with a Success process status. Finding one means
                // that, without changes, this build adds nothing.
                PriorBuildLifeCriteria criteria = 
                	new PriorBuildLifeCriteria();
                criteria.setRequiredBuildProfile(profile);
                criteria.setRequiredProcessStatus(BuildLifeProcessStatus.Success);
                criteria.setRequiredBuildConfiguration(buildConfig);
                
                boolean priorSuccesFound = 
                	BuildLifeFactory.getInstance()
                    .restorePriorMostRecent(criteria) != null;

                BuildConfigurationCriteria buildConfigCriteria =
                        BuildConfigurationCriteria.equals(buildConfig);
                boolean priorFound =
                        BuildLifeFactory.getInstance()
                        .restoreMostRecentForProfile(profile, buildConfigCriteria) != null;
                
                // The cases are checked in order. A prior success means the build is not needed.
                // No prior build life of any kind means this is the first build, so it is needed.
                // Only prior unsuccessful builds leave the choice to the server setting.
                if (priorSuccesFound) {
                    logMessage("No source or dependency changes are detected."
                        + " Build is not needed.");
                }
                else if (!priorFound) {
                    logMessage("No source or dependency changes are detected."
                        + " No prior build life of any kind was found. This"
                        + " will be the first build. Build is needed.");
                    isBuildNeeded = true;
                }
                else if (settings.isBuildIfNoPriorSuccessfulBuilds()) {
                    logMessage("No source or dependency changes are detected."
                        + " No prior successful build life was found and the "
                        + "server is set to build in this case. Build is "
                        + "needed due to no prior successful build.");
                    isBuildNeeded = true;
                }
                else {
                    logMessage("No source or dependency changes are detected."
                        + " No prior successful build life was found but the "
                        + "server is set to not build in this case. Build is "
                        + "not needed.");
                }
            }
            catch (PersistenceException e) {
                // Rethrown unchecked, so the Throwable handler in doProcess marks the request
                // failed.
                throw new PersistenceRuntimeException(e);
            }
        }
        else {
            logMessage("Build is Needed due to:"
                    + "\n\t\t    Source Change:     "
                    + request.isSourceChange()
                    + "\n\t\t    Dependency Change: "
                    + request.isDependencyChange()
                    + "\n\t\t    Build Forced:      " + request.isForced());
        }
        
        return isBuildNeeded;
    }
    
    /**
     * Runs the workflow for this BuildProfile's workflow as appropriate. Only
     * pre-launch variables are set before this method is invoked. This method
     * will handle changing request status as appropriate.
     */
    void doProcess() {
        // Part one decides whether the request fails, is not needed, or goes on, and commits that
        // result. Part two runs only when the build is still needed and launches the workflow.
        synchronized (mutex) {
            try {
                commitLogMessages(getBuildRequest());
                
                doProcessPartOne();
                
                if (!notNeeded) {
                    doProcessPartTwo();
                }
            }
            catch (Throwable t) {
                log.error(t.toString(), t);
                logMessage("An unexpected error was encountered: "
                        + t.getMessage());
                commitLogMessages(getBuildRequest());
                // Uses a retried transaction to store FAILED. If every attempt fails, the
                // exception escapes unchecked after the finally block has flushed the logs.
                try {
                    getTransactionManager().doTransaction(
                    MAX_TRANSACTION_ATTEMPTS, new Transaction() {
                        @Override
                        public void run() throws PersistenceException {
                            BuildRequest request = getBuildRequest();
                            fail(request);
                        }
                    });
                }
                catch (PersistenceException pe) {
                    throw new PersistenceRuntimeException(pe);
                }
            }
            finally {
                // Flushes log text added by either part or by the handler. No commit follows here,
                // so the text is stored by the next commit.
                commitLogMessages(getBuildRequest());
            }
        }
    }
    
    private void doProcessPartOne() throws PersistenceException { 
        synchronized (mutex) {
            BuildRequest request = getBuildRequest();
            
            // Guard order: a failure or abort fails the request; notNeeded settles it; then the
            // state must be initialized and no dependency may still be pending, otherwise an
            // IllegalStateException reaches the handler in doProcess.
            if (!abort && !fail) {
                if (notNeeded) {
                    notNeeded(request);
                }
                else if (!initialized) {
                    throw new IllegalStateException("Runner not initialized "
                            + "for request:\n" + request);
                }
                else if (isWaitingForDependencies()) {
                    throw new IllegalStateException("Runner is still waiting " 
                            + "for dependencies and can not continue:\n" 
                            + request);
                }
                else {
                    running = true;
                    
                    // Check if the dependencies changed
                    if (getProfile().getDependencyArray().length > 0 &&
                            !getProfile().isTriggerOnlyDependencies() &&
                            (priorDependencyLifes.size() != 
                                    getDependencyBuildLives().size() ||
                             !priorDependencyLifes
                                     .containsAll(getDependencyBuildLives()))) {
                        request.setDependencyChangeFlag();
                    }
                    
                    if (abort || fail) {
                        fail(request);
                    }
                    else if (!BuildRequestStatusEnum.RESTARTING
                                .equals(request.getStatus()) && 
                            !isBuildNeeded(request)) {
                        notNeeded(request);
                    }
                }
            }
            else {
                fail(request);
            }
            
            commitLogMessages(request);
            
            UnitOfWork.getCurrent().commit();
        }
    }
        
    private void doProcessPartTwo() throws PersistenceException { 
        // Parameters are filled in step one and passed to the workflow start at the end. Recover
        // or restart is set only when the request already has both a build life and a workflow
        // case.
        WorkflowExecutionParameters params = 
            new WorkflowExecutionParameters();
        
        // Step 1: create build life, if required
        //         update request status to build life created
        
        synchronized (mutex) {
            BuildRequest request = getBuildRequest();
            BuildLife buildLife = request.getBuildLife();
            WorkflowCase wcase = request.getWorkflowCase();
            
            if (!abort && !fail) {
                if (notNeeded) {
                    notNeeded(request);
                }
                else {
                    // A forced request that never got a quiet period date uses its workspace date,
                    // so the date fallback in step two still has a value.
                    if (request.isForced()
                            && request.getQuietPeriodDate() == null) {
                        request.setQuietPeriodDate(request.getWorkspaceDate());
                    }
                    
                    // With no build life yet, a new one is created, stored and linked to a new
                    // workflow case. An existing build life means a restart or recovery, which
                    // reuses its workflow case when there is one.
                    if (buildLife == null) {
                        buildLife = createBuildLife(request);
                        buildLife.store(); 
                        
                        Workflow workflow = request.getWorkflow();
                        WorkflowTemplate template = workflow.getTemplate();
                        
                        // Apply the pre-launch variables to the build life
                        String[] propNames = request.getPropertyNames();
                        for (String propName : propNames) {
                            WorkflowTemplateProperty wProp =
                                template.getProperty(propName);
                            // A property is copied when the template does not define it or allows
                            // it to be overridden, scripted or set by job execution; other
                            // template properties keep the template's value.
                            if (wProp == null
                                    || wProp.isUserMayOverride()
                                    || wProp.isScriptedValue()
                                    || wProp.isJobExecutionValue()
                            ) {
                                buildLife.setPropertyValue(propName,
                                        request.getPropertyValue(propName));
                            }
                        }
                        
                        request.setBuildLife(buildLife);
                        request.setStatus(BuildRequestStatusEnum
                            .BUILD_LIFE_CREATED);
                        
                        wcase = createWorkflowCase(request, buildLife);
                    }
                    else {
                        // A RESTARTING request restarts the existing workflow case, and any other
                        // status recovers it.
                        if (wcase != null) {
                            if (BuildRequestStatusEnum.RESTARTING
                                    .equals(request.getStatus())) {
                                params.setRestart(true);
                            }
                            else {
                                params.setRecover(true);
                            }
                        }
                        else {
                            wcase = createWorkflowCase(request, buildLife);
                        }
                        
                        request.setStatus(BuildRequestStatusEnum
                                .BUILD_LIFE_CREATED);
                    }
                }
            }
            else {
                fail(request);
            }
            
            // If the commit fails, the pending changes are cancelled, the workflow case is marked
            // ERROR with an end date in a separate commit, any second failure is ignored, and the
            // first exception is rethrown to doProcess.
            try {
                commitLogMessages(request);
                UnitOfWork.getCurrent().commit();
            }
            catch (PersistenceException e) {
                logMessage(e.getMessage());
                UnitOfWork.getCurrent().cancel();
                
                try {
                    if (wcase != null) {
                        wcase.setEndDate(new Date());
                        wcase.setStatus(WorkflowStatusEnum
                                .ERROR);
                    }
                    UnitOfWork.getCurrent().commit();
                }
                catch (PersistenceException e2) {}

                throw e;
            }
        }

        // Step 2: update dependency data
        //         start workflow case
        
        if (!abort && !fail  && !notNeeded) {
            if (!params.isRecover() && !params.isRestart()) {
                synchronized (mutex) {
                    BuildRequest request = getBuildRequest();
                    BuildLife buildLife = request.getBuildLife();
                    
                    if (!triggerOnlyDeps) {
                        for (CodestationCompatibleBuildLife element 
                                : getDependencyBuildLives()) {
                            buildLife.addDependencyBuildLife(element);
                        }
                        
                        try {
                            createDependencyPlan(buildLife);
                        }
                        catch (Exception e) {
                            // Any failure while building the dependency plan is wrapped as a
                            // PersistenceException, so doProcess fails the request.
                            throw new PersistenceException(e);
                        }
                    }
                    
                    // The actual workspace date is taken from the held date, then the quiet period
                    // date, then the request's own workspace date, in that order.
                    if (getWorkspaceDate() != null) {
                        buildLife.setActualWorkspaceDate(getWorkspaceDate());
                    }
                    else if (request.getQuietPeriodDate() != null) {
                        buildLife.setActualWorkspaceDate(
                                request.getQuietPeriodDate());
                    }
                    else {
                        buildLife.setActualWorkspaceDate(
                                request.getWorkspaceDate());
                    }
                    
                    UnitOfWork.getCurrent().commit();
                }
            }
            
            BuildRequest request = getBuildRequest();
            WorkflowCase wcase = request.getWorkflowCase();

            // The started event and the workflow start happen after the commits above, outside the
            // mutex, so handlers for this state are not blocked while the workflow starts.
            getEventService().sendEvent(
                new BuildLifeForBuildRequestStartedEvent(request));

            if (log.isInfoEnabled()) {
                log.info(toString + " starting workflow....");
            }
            
            getWorkflowService().start(wcase, params);
        }
    }
    
    /**
     * Aborts the process by setting the build request status to failed and as
     * aborted by a user.
     */
    void abort() {
        // The request is read before the mutex is taken. The status becomes FAILED and the
        // pre-processing service is told to abort, so a pending quiet period stops.
        BuildRequest request = getBuildRequest();
        
        synchronized (mutex) {
            request.setStatus(BuildRequestStatusEnum.FAILED);
            
            BuildPreProcessingService service
                = BuildPreProcessingServiceFactory.getInstance()
                    .getBuildPreProcessingService(request);
            service.abort(request);

            // The aborting user is logged only when the unit of work has one. Failing to log only
            // raises a warning and does not stop the abort.
            try {
                UnitOfWork uow = UnitOfWork.getCurrent();
                UBuildUser user = uow.getUser();
                
                if (user != null) {
                    logMessage("Aborted by User " + user + " ("
                            + user.getId() + ")");
                    commitLogMessages(request);
                }
            }
            catch (Exception e) {
                log.warn("Error logging request abort message", e);
            }

            // Set after the status change, so isFailed and isDoneWaitingForDependencies turn true
            // for all later checks. A commit failure is rethrown unchecked.
            this.abort = true;
            
            try {
                UnitOfWork.getCurrent().commit();
            } catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    
    /**
     * Handles receiving a BuildRequestFailed event.
     * 
     * @param failedRequest Request that failed.
     */
    void handleBuildRequestFailed(BuildRequest failedRequest) {
        // Acts only when the failed request or its profile was being waited on; otherwise it
        // checks whether the failed profile pushes into this one.
        assert Thread.holdsLock(getContext()) :
            "RequestContext lock not held in "
                + "ProcessState.handleBuildRequestFailed";

        synchronized (mutex) {
            if (depRequestList.remove(failedRequest)
                    || depProfileList.remove(failedRequest.getBuildProfile())) {
                BuildRequest request = getBuildRequest();

                // Check if the request matches the dependency triggers

                getContext().log("Dependency request of "
                        + getContext().requestToString(failedRequest) + " for "
                        + getContext().requestToString(request) + " failed");

                BuildProfile depProfile = failedRequest.getBuildProfile();
                Dependency dependency = depProfile2dependencyMap
                        .remove(depProfile);

                // A push dependency fails this request. A dependency set to use an existing build
                // life on failure is replaced by the most recent match, or fails if none is found.
                // Any other case, including a missing map entry, fails.
                if (dependency != null && dependency.isPushBuild()) {
                    StringBuilder message = new StringBuilder();
                    message.append("Dependent Request (").append(
                            failedRequest.getId()).append(") for ");
                    message.append(
                            getContext().profileToString(depProfile)).append(
                            " failed");
                    logMessage(message.toString());
                    fail = true;
                }
                else if (dependency != null
                        && dependency.isUsingExistingOnFail()) {
                    StringBuilder message = new StringBuilder();
                    message.append("Dependent Request (").append(
                            failedRequest.getId()).append(") for ");
                    message.append(
                            getContext().profileToString(depProfile)).append(
                            " failed but the configuration will attempt to ");
                    message.append("find an existing build life");
                    logMessage(message.toString());

                    CodestationCompatibleBuildLife existingLife =
                            findExistingDependencyBuildLife(dependency);

                    if (existingLife != null) {
                        message = new StringBuilder();
                        message.append("Using existing build life ").append(
                                getContext().profileToString(depProfile)).append(
                                " (").append(existingLife.getId()).append(
                                ") to satisfy the dependency");
                        logMessage(message.toString());

                        addDependencyBuildLife(existingLife);
                    }
                    else {
                        message = new StringBuilder();
                        message.append(
                                "Unable to find an existing build life ").append(
                                "that meets the criteria for ").append(
                                getContext().profileToString(depProfile));
                        logMessage(message.toString());
                        fail = true;
                    }
                }
                else {
                    StringBuilder message = new StringBuilder();
                    message.append("Dependent Request (").append(
                            failedRequest.getId()).append(") for ");
                    message.append(
                            getContext().profileToString(depProfile)).append(
                            " failed");
                    logMessage(message.toString());
                    fail = true;
                }

                commitLogMessages(request);

                // The process is started on failure so that the failure is recorded, or when
                // nothing else is pending.
                if (fail || isDoneWaitingForDependencies()) {
                    getContext().startProcess(request);
                }
            }
            else {
                // The failed request was not waited on directly. If the cache for its profile
                // lists this profile among those it pushes to, this request cannot be satisfied,
                // so it fails and starts at once.
                ProfileDependencyCache gate = ProfileDependencyCache.getCache(
                        failedRequest.getBuildProfile());
                Set<ProfileDependencyCache> pushedGates =
                        gate.getCachesToPush(new HashSet<>());
                if (pushedGates.contains(ProfileDependencyCache.getCache(
                        getProfile()))) {
                    StringBuilder message = new StringBuilder();
                    message.append("Dependent Request that pushes into this "
                            + "request was not successful: ").append(
                            getContext().requestToString(failedRequest));
                    logMessage(message.toString());
                    fail = true;

                    BuildRequest request = getBuildRequest();
                    commitLogMessages(request);
                    log.warn("Starting process from request failed event for "
                            + request);
                    getContext().startProcess(request);
                }
            }
        }
    }
    
    /**
     * Handles receiving a BuildRequestRestarting event
     * 
     * @param restartingRequest
     */
    boolean handleBuildRequestRestarting(final BuildRequest restartingRequest) {
        // Undoes a failure caused by a dependency when that dependency's workflow restarts. The
        // dependency is removed from both lists and from the recorded build lives, then waited on
        // again as a request, and the method returns true. An aborted request is never revived.
        assert Thread.holdsLock(getContext()) :
            "RequestContext lock not held in "
                + "ProcessState.handleBuildRequestRestarting";
        
        synchronized (mutex) {
            AnthillProject restartingProject = 
                new AnthillProject(restartingRequest.getBuildProfile());
            
            if (isFailed() && !isAborted()) {
                // Only a profile that is one of this profile's own dependencies can revive the
                // request; any other restarting request leaves the state as it is and returns
                // false.
                Dependency dep = getDependency(restartingProject);
                
                if (dep != null) {
                    logMessage("Resetting failed status because a failed "
                            + "dependent workflow is being restarted: "
                            + getContext().requestToString(restartingRequest));
                    
                    // Remove from the incomplete list to restore the state to
                    // what it wold have been if it were not terminal
                    depProfileList.remove(restartingRequest.getBuildProfile());
                    depRequestList.remove(restartingRequest);
                    removeDependencyBuildLife(
                            restartingRequest.getBuildLife());
                    
                    try {
                        BuildRequest request = getBuildRequest();
                        request.setStatus(
                                BuildRequestStatusEnum.WAITING_ON_DEPENDENCY);
                        
                        // Clearing fail before addDepRequest puts the request back into the
                        // waiting state, so isDoneWaitingForDependencies turns false again.
                        fail = false;
                     
                        // Add it back into the list of incomplete dependencies
                        addDepRequest(restartingRequest);
                        depProfile2dependencyMap.put(
                                restartingRequest.getBuildProfile(), dep);
                        
                        commitLogMessages(request);
                    
                        UnitOfWork.getCurrent().commit();

                        return true;
                    }
                    catch (PersistenceException pe) {
                        throw new PersistenceRuntimeException(pe);
                    }
                }
            }

            return false;
        }
    }    

    /**
     * Handles receiving a ProfileFailed event.
     * 
     * @param failedProfile
     */
    void handleProfileFailed(BuildProfile failedProfile) {
        // Follows handleBuildRequestFailed but uses only the profile waiting list, for pushed
        // profiles whose request could not be created.
        assert Thread.holdsLock(getContext()) :
            "RequestContext lock not held in "
                + "ProcessState.handleProfileFailed";
        
        synchronized (mutex) {
            // Check if the profile waiting for dependencies on matches the 
            // dependency triggers
            if (depProfileList.remove(failedProfile)) {
                BuildRequest request = getBuildRequest();
                
                getContext().log("Dependency of "
                        + getContext().profileToString(failedProfile) + " for "
                        + getContext().requestToString(request) + " failed");
                
                Dependency dependency =
                        depProfile2dependencyMap.remove(failedProfile);

                if (dependency != null && dependency.isPushBuild()) {
                    StringBuilder message = new StringBuilder();
                    message.append("Dependent Profile for ")
                            .append(getContext().profileToString(
                            failedProfile)).append(" failed");
                    logMessage(message.toString());

                    fail = true;
                }
                else if (dependency != null
                        && dependency.isUsingExistingOnFail()) {
                    StringBuilder message = new StringBuilder();
                    message.append("Dependent Profile for ").append(
                            getContext().profileToString(failedProfile)).append(
                            " failed but the configuration will attempt to ");
                    message.append("find an existing build life");
                    logMessage(message.toString());
                    
                    CodestationCompatibleBuildLife existingLife =
                            findExistingDependencyBuildLife(dependency);

                    if (existingLife != null) {
                        message = new StringBuilder();
                        message.append("Using existing build life ").append(
                                getContext().profileToString(failedProfile))
                                .append(" (").append(existingLife.getId())
                                .append(") to satisfy the dependency");
                        logMessage(message.toString());

                        addDependencyBuildLife(existingLife);
                    } 
                    else {
                        message = new StringBuilder();
                        message.append(
                                "Unable to find an existing build life ")
                                .append("that meets the criteria for ").append(
                                        getContext().profileToString(
                                                failedProfile));
                        logMessage(message.toString());
                        fail = true;
                    }
                }
                else {
                    StringBuilder message = new StringBuilder();
                    message.append("Dependent Profile for ").append(
                            getContext().profileToString(failedProfile))
                            .append(" failed");
                    logMessage(message.toString());
                    
                    fail = true;
                }

                commitLogMessages(request);
                
                if (fail || isDoneWaitingForDependencies()) {
                    getContext().startProcess(request);
                }
            }
            else {
                // The failed profile was not waited on. If it pushes into this profile, this
                // request fails and starts immediately.
                ProfileDependencyCache gate = ProfileDependencyCache.getCache(
                        failedProfile);
                Set<ProfileDependencyCache> pushedGates =
                        gate.getCachesToPush(new HashSet<>());
                if (pushedGates.contains(ProfileDependencyCache.getCache(
                        getProfile()))) {
                    StringBuilder message = new StringBuilder();
                    message.append("Dependent Profile that pushes into this "
                            + "request was not successful: ").append(
                            getContext().profileToString(failedProfile));
                    logMessage(message.toString());
                    fail = true;

                    BuildRequest request = getBuildRequest();
                    commitLogMessages(request);
                    log.warn("Starting process from request failed event for "
                            + request);
                    getContext().startProcess(request);
                }
            }
        }
    }
    
    /**
     * Handles receiving a WorkflowComplete event.
     * 
     * @param completeRequest
     */
    void handleWorkflowComplete(BuildRequest completeRequest) {
        // Settles a dependency whose workflow finished. An unsuccessful workflow is handled by the
        // dependency's push, pull and use-existing settings; a successful one must still meet the
        // required status and stamp.
        assert Thread.holdsLock(getContext()) :
            "RequestContext lock not held in "
                + "ProcessState.handleWorkflowComplete";

        synchronized (mutex) {
            if (depRequestList.remove(completeRequest)
                    || depProfileList.remove(completeRequest.getBuildProfile())) {
                BuildRequest request = getBuildRequest();

                BuildLife depLife = completeRequest.getBuildLife();
                if (!depLife.getOriginatingWorkflow().getStatus().isSuccess()) {
                    BuildProfile depProfile = completeRequest.getBuildProfile();

                    StringBuilder message = new StringBuilder();
                    message.append("Workflow ").append(
                            getContext().profileToString(depProfile)).append(
                            " for Dependent Request (").append(
                            completeRequest.getId()).append(
                            ") was not successful (Buildlife ").append(
                            depLife.getId()).append(")");
                    logMessage(message.toString());

                    Dependency dependency =
                            depProfile2dependencyMap.remove(depProfile);

                    // A push dependency records the failed build life before failing, so the
                    // dependency data still names what was built.
                    if (dependency != null && dependency.isPushBuild()) {
                        addDependencyBuildLife(depLife);

                        fail = true;
                    }
                    else if (dependency != null && dependency.isPullBuild()
                            && dependency.isUsingExistingOnFail()) {
                        message = new StringBuilder();
                        message.append(
                                "The dependency configuration for ").append(
                                getContext().profileToString(depProfile))
                                .append(" is set to use an existing build life "
                                        + "on failure");
                        logMessage(message.toString());
                        CodestationCompatibleBuildLife existingLife = 
                            findExistingDependencyBuildLife(dependency);

                        if (existingLife != null) {
                            message = new StringBuilder();
                            message.append("Using existing build life ").append(
                                    getContext().profileToString(depProfile))
                                    .append(" (").append(existingLife.getId())
                                    .append(") to satisfy the dependency");
                            logMessage(message.toString());

                            addDependencyBuildLife(existingLife);

                        } else {
                            message = new StringBuilder();
                            message.append("Unable to find an existing build "
                                    + "life ").append(
                                    "that meets the criteria for ").append(
                                    getContext().profileToString(depProfile));
                            logMessage(message.toString());

                            fail = true;
                        }
                    } else {
                        addDependencyBuildLife(depLife);

                        // The dependency request failed
                        fail = true;
                    }
                } 
                else {
                    BuildProfile depProfile = completeRequest.getBuildProfile();
                    Dependency dependency = depProfile2dependencyMap
                            .remove(depProfile);

                    // For example, a dependency that requires a status the build life lacks sets
                    // fail. The build life is still recorded further down.
                    if (dependency.getStatus() != null
                            && !depLife.hasStatus(dependency.getStatus())) {
                        logMessage(dependency.getTriggerType()
                                + " dependency on "
                                + getContext().profileToString(depProfile)
                                + " did not satisfy the required "
                                + "status of '" + dependency.getStatus().getName() + "' on "
                                + "build life " + depLife.getId());
                        fail = true;
                    }

                    if (dependency.isStampRequired()) {
                        LookupContext lookupContext = null;
                        LookupContext previousLookupContext = LookupContext
                                .getCurrent();
    
                        // A LookupContext for this request is bound only when none is current, and
                        // only the one bound here is unbound, so the caller's context is kept.
                        if (previousLookupContext == null) {
                            Project project = request.getProject();
                            Workflow workflow = request.getWorkflow();
                            lookupContext = new LookupContext(project, workflow,
                                    request);
                            LookupContext.bind(lookupContext);
                        }
    
                        try {
                            boolean requiredStampFound =
                                    dependency.isStampMet(depLife);
    
                            if (!requiredStampFound) {
                                logMessage(dependency.getTriggerType()
                                        + " dependency on "
                                        + getContext().profileToString(depProfile)
                                        + " which produced build life "
                                        + depLife.getId()
                                        + " did not satisfy any of the required"
                                        + " stamp patterns: "
                                        + StringUtils.join(
                                                dependency.getResolvedStampValues(),
                                                ", "));
                                fail = true;
                            }
                        }
                        finally {
                            if (lookupContext != null) {
                                LookupContext.unbind();
                            }
                        }
                    }
                    addDependencyBuildLife(depLife);
                }

                commitLogMessages(request);

                // Starts the process on the first failure or once the last pending dependency
                // resolves.
                if (fail || isDoneWaitingForDependencies()) {
                    logMessage("Finished waiting on dependencies, starting the "
                            + "process");
                    getContext().startProcess(request);
                }
            }
            else {
                // The completed request was not waited on. An unsuccessful workflow of a profile
                // that pushes into this one fails this request.
                BuildLife depLife = completeRequest.getBuildLife();
                
                if (!depLife.getOriginatingWorkflow().getStatus().isSuccess()) {
                    ProfileDependencyCache gate = ProfileDependencyCache.getCache(
                            depLife.getProfile());
                    Set<ProfileDependencyCache> pushedGates =
                            gate.getCachesToPush(new HashSet<>());
                    if (pushedGates.contains(ProfileDependencyCache.getCache(
                            getProfile()))) {
                        StringBuilder message = new StringBuilder();
                        message.append("Workflow that pushes into this request"
                                + " was not successful: ").append(
                                getContext().requestToString(completeRequest))
                                .append(", Buildlife (").append(depLife.getId())
                                .append(")");
                        logMessage(message.toString());
                        fail = true;

                        BuildRequest request = getBuildRequest();
                        commitLogMessages(request);
                        log.warn("Starting process from workflow complete event"
                            + " for " + request);
                        getContext().startProcess(request);
                    }
                }
            }
        }
    }

    /**
     * Handles receiving a BuildNotNeeded event.
     * 
     * @param notNeededRequest
     */
    void handleBuildNotNeeded(BuildRequest notNeededRequest) {
        assert Thread.holdsLock(getContext()) :
            "RequestContext lock not held in "
                + "ProcessState.handleBuildNotNeeded";
        
        synchronized(mutex) {
            if (depRequestList.remove(notNeededRequest)
                    || depProfileList.remove(notNeededRequest
                            .getBuildProfile())) {
                BuildProfile depProfile = notNeededRequest.getBuildProfile();
    
                // Check if the request is waiting for dependencies and the
                // request matches the dependency triggers
                CodestationCompatibleBuildLife buildLife = null;
                StringBuilder message = new StringBuilder();
                message.append("Dependent Request (").append(
                        notNeededRequest.getId()).append(") for ");
                message.append(getContext().profileToString(depProfile))
                        .append(" not needed");
                logMessage(message.toString());

                Dependency dependency =
                        depProfile2dependencyMap.remove(depProfile);
                // A dependency with a stamp or status requirement searches using its own criteria.
                // Otherwise the most recent completed build life of that profile with the success
                // status and the same build configuration is used.
                if (dependency != null && (dependency.isStampRequired()
                        || dependency.getStatus() != null)) {
                    buildLife = findExistingDependencyBuildLife(dependency);
                }
                else {
                    try {
                        Status successStatus = StatusFactory.getInstance()
                                .restoreSuccessStatus();
                        
                        BuildConfiguration buildConfig
                            = notNeededRequest.getBuildConfiguration();

                        BuildConfigurationCriteria buildConfigCriteria =
                                BuildConfigurationCriteria.equals(buildConfig);
                        buildLife
                            = BuildLifeFactory.getInstance()
                                .restoreMostRecentCompletedForProfileAndStatusAndStampValue(
                                        depProfile, successStatus, null,
                                        buildConfigCriteria);
                    }
                    catch (PersistenceException e) {
                        // A persistence failure goes to the exception service and leaves buildLife
                        // null, so the dependency counts as unsatisfied and the request fails.
                        ExceptionService.getInstance().handleSystemException(e);
                    }
                }
    
                if (buildLife != null) {
                    message = new StringBuilder();
    
                    message.append("Using existing build life ").append(
                            getContext().profileToString(depProfile)).append(
                            " (").append(buildLife.getId()).append(
                            ") to satisfy the dependency");
                    logMessage(message.toString());
    
                    addDependencyBuildLife(buildLife);
                }
                else {
                    message = new StringBuilder();
                    message.append("Unable to find an existing build life ").append(
                            "that meets the criteria for ").append(
                            getContext().profileToString(depProfile));
                    logMessage(message.toString());
    
                    fail = true;
                }
    
                BuildRequest request = getBuildRequest();
    
                commitLogMessages(request);
                
                if (fail || isDoneWaitingForDependencies()) {
                    getContext().startProcess(request);
                }
            }
            else {
                // A request that pushes into this one but was not needed means the expected push
                // will not arrive, so this request fails and starts.
                ProfileDependencyCache myGate = ProfileDependencyCache.getCache(
                        getProfile());
                ProfileDependencyCache notNeededGate = 
                    ProfileDependencyCache.getCache(
                            notNeededRequest.getBuildProfile());
                Set<ProfileDependencyCache> pushedGates =
                        notNeededGate.getCachesToPush(new HashSet<>());
                if (pushedGates.contains(myGate)) {
                    StringBuilder message = new StringBuilder();
                    message.append("Dependent Request that pushes into this "
                            + "request was not needed: ").append(
                            getContext().requestToString(notNeededRequest));
                    logMessage(message.toString());
                    fail = true;

                    BuildRequest request = getBuildRequest();
                    commitLogMessages(request);
                    log.warn("Starting process from build not needed event for "
                            + request);
                    getContext().startProcess(request);
                }
            }
        }
    }

    /**
     * Binds a LookupContext for this request when none is current, then dispatches on the project
     * type. A persistence error is logged and treated as not found, so the method returns null.
     */
    private CodestationCompatibleBuildLife findExistingDependencyBuildLife(Dependency dep) {
        CodestationCompatibleBuildLife buildLife = null;

        logMessage("Find existing build life for " + dep);

        LookupContext lookupContext = null;
        LookupContext currentLookupContext = LookupContext.getCurrent();
        if (currentLookupContext == null) {
            BuildRequest request = getBuildRequest();
            Project project = request.getProject();
            Workflow workflow = request.getWorkflow();
            lookupContext = new LookupContext(project, workflow, request);
            LookupContext.bind(lookupContext);
        }
        try {
            CodestationCompatibleProject depProj = dep.getDependency();
            if (depProj instanceof AnthillProject) {
                buildLife = findExistingAnthillDependencyBuildLife(dep);
            }
            else {
                buildLife = findExistingCodestationDependencyBuildLife(dep);
            }
        }
        catch (PersistenceException e) {
            log.error(e.getMessage(), e);
        }
        finally {
            if (lookupContext != null) {
                LookupContext.unbind();
            }
        }

        if (buildLife != null){
            logMessage("Using existing build life "
                    + buildLife.getLatestStampValue() + " (" + buildLife.getId() + ")");
        }
        else {
            logMessage("Existing build life not found.");
        }
        
        return buildLife;
    }

    private CodestationBuildLife findExistingCodestationDependencyBuildLife(Dependency dep)
            throws PersistenceException {
        CodestationBuildLife buildLife = null;
        CodestationProject depCSProj = (CodestationProject)dep.getDependency();
        CodestationBuildLifeFactory cblFactory = CodestationBuildLifeFactory.getInstance();

        // Without a fixed build life id, each resolved stamp is tried in order and the first match
        // wins. No stamps becomes a single null entry, so the loop still runs once.
        if (dep.getBuildLifeId() == null) {
            Status status = dep.getStatus();
            String[] stampValues = dep.getResolvedStampValues();
            if (stampValues == null || stampValues.length == 0) {
                stampValues = new String[]{null};
            }

            for (String stamp : stampValues) {
                buildLife =
                    cblFactory.restoreMostRecentForProjectAndStatusAndStampValue(
                        depCSProj, status, stamp);

                if (buildLife != null) {
                    break;
                }
            }
        }
        else {
            // A fixed build life id is used only when that build life belongs to the dependency's
            // project; otherwise the mismatch is logged and null is returned.
            CodestationBuildLife csBuildLife = cblFactory.restore(dep.getBuildLifeId());
            if (!depCSProj.equals(csBuildLife.getProject())) {
                logMessage("Build life defined in the dependency is not of the"
                    + " project specified in the dependency.");
            }
            else {
                buildLife = csBuildLife;
            }
        }
        return buildLife;
    }

    private BuildLife findExistingAnthillDependencyBuildLife(Dependency dep)
            throws PersistenceException {
        // Passes this state, which implements LoggerInterface, as the second argument of the
        // factory lookup.
        return BuildLifeFactory.getInstance()
                .restoreMostRecentCompletedForDependency(dep, this);
    }

    /**
     * Defaults a missing workspace date to now and copies it into the held date. A missing start
     * date is computed by BuildRequestStartDateLogic, which also receives this state.
     */
    private void handleRequestDates(BuildRequest request) {
        Date wkDt = request.getWorkspaceDate();
        if (wkDt == null) {
            request.setWorkspaceDate(new Date());
        }
        
        setWorkspaceDate(request.getWorkspaceDate());

        Date startDate = request.getStartDate();
        if (startDate == null) {
            BuildRequestStartDateLogic startDateLogic =
                    new BuildRequestStartDateLogic();
            request.setStartDate(startDateLogic.determineStartDate(
                    request, this));
        }
        
        commitLogMessages(request);
    }

    private void handleRecovery(BuildRequest request) {
        // The list is copied into an array first because the handlers called below remove entries
        // from depRequestList while the loop runs.
        BuildRequest[] requests = new BuildRequest[depRequestList.size()];
        depRequestList.toArray(requests);

        for (BuildRequest depRequest : requests) {
            BuildRequestStatusEnum depRequestStatus
                    = depRequest.getStatus();
            
            if (BuildRequestStatusEnum.FAILED
                    .equals(depRequestStatus)) {
            
                // Handle failed dependency requests
                handleBuildRequestFailed(depRequest);
            }
            else if (BuildRequestStatusEnum
                    .BUILD_LIFE_NOT_NEEDED
                    .equals(depRequestStatus)) {
            
                // Handle not needed dependency requests
                handleBuildNotNeeded(depRequest);
            }
            else if (BuildRequestStatusEnum
                    .BUILD_LIFE_CREATED
                    .equals(depRequestStatus)) {

                // Detect dependency requests, which are complete
                // (on recovery)
                BuildLife depLife = depRequest.getBuildLife();
                // A request that created a build life counts as finished only once the workflow
                // that produced the build life is complete.
                if (depLife != null) {
                    WorkflowCase dwc
                            = depLife.getOriginatingWorkflow();
                    
                    if (dwc.isComplete()) {
                        handleWorkflowComplete(depRequest);
                    }
                }
            }
        }
        
        commitLogMessages(request);
    }
    
    /**
     * Searches for the most recent earlier build life of this profile and build configuration. An
     * error only logs a message and leaves the prior set empty, so any current dependency build
     * life then counts as a change.
     */
    protected void loadPriorDependencies(BuildRequest request) {
        try {
            PriorBuildLifeCriteria criteria = 
            	new PriorBuildLifeCriteria();
            criteria.setPriorToBuildLife(request.getBuildLife());
            criteria.setRequiredBuildProfile(getProfile());
            criteria.setRequiredBuildConfiguration(
                    request.getBuildConfiguration());
            
            BuildLife previousLife =
                 BuildLifeFactory.getInstance()
                     .restorePriorMostRecent(criteria);

            if (previousLife != null) {
                logMessage("Storing dependencies from build life "
                        + previousLife.getId().toString()
                        + " for dependency change detection.");
                
                priorDependencyLifes.addAll(Arrays
                    .asList(previousLife.getDependencyBuildLifeArray()));
            }
            else {
                logMessage("No prior build life found for dependency change "
                        + "detection.");
            }
        } 
        catch (PersistenceException e) {
            logMessage("Error while getting the prior build life for "
                    + "dependency change detection: " + e.toString());
        }

        commitLogMessages(request);
    }

    /**
     * Returns true when any recorded dependency build life belongs to the given project;
     * handleDependency then skips that dependency.
     */
    protected boolean isDependencySatisfied(
            CodestationCompatibleProject depProj) {
        boolean isInfoEnabled = log.isInfoEnabled();
        boolean depSatisfied = false;

        for (CodestationCompatibleBuildLife depBuildLife
                : getDependencyBuildLives()) {
            if (depProj.equals(depBuildLife.getCodestationProject())) {
                if (isInfoEnabled) {
                    logMessage("Dependency already satisfied for this request. "
                            + "Nothing to do.");
                }

                depSatisfied = true;
                break;
            }
        }

        return depSatisfied;
    }
    
    /**
     * Returns true when any of the profile's dependencies targets the given project, compared with
     * equals.
     */
    protected boolean isDependentOn(CodestationCompatibleProject depProj) {
        boolean dependentOn = false;
        
        for (Dependency dep : getDependencies()) {
            if (depProj.equals(dep.getDependency())) {
                dependentOn = true;
                break;
            }
        }
        
        return dependentOn;
    }

    /**
     * Returns the first dependency whose project equals the given one, or null when none matches.
     */
    private Dependency getDependency(CodestationCompatibleProject project) {
        for (Dependency dep : getDependencies()) {
            if (project.equals(dep.getDependency())) {
                return dep;
            }
        }
        
        return null;
    }
    
    /**
     * The profile's dependency array is fetched once and cached; later changes to the profile are
     * not seen by this state.
     */
    private Dependency[] getDependencies() {
        if (dependencies == null) {
            dependencies = getProfile().getDependencyArray();
        }
        
        return dependencies;
    }
    
    /**
     * Handles finding and creating dependency requests and dependency build
     * lives for each dependency of the profile, according to its trigger type.
     * 
     * @param request the request whose dependencies are handled
     */
    private void handleDependencies(BuildRequest request) {
        // A LookupContext is bound only when none is current, and the finally block unbinds it and
        // flushes the logs even if a dependency handler throws.
        LookupContext lookupContext = null;

        if (LookupContext.getCurrent() == null) {
            lookupContext = new LookupContext(request.getProject(),
                    request.getWorkflow(), request);
            LookupContext.bind(lookupContext);
        }

        try {
            if (!fail && !abort) {
                handleRecovery(request);
            }
            
            for (Dependency dep : getDependencies()) {
                handleDependency(request, dep);
            }
        }
        finally {
            if (lookupContext != null) {
                LookupContext.unbind();
            }

            commitLogMessages(request);
        }
    }

    /**
     * Checks a request for the dependency that already exists in the context. A failed request or
     * a completed unsuccessful workflow fails this request. A finished build life must meet the
     * status and stamp, or this request becomes not needed. An unfinished request is waited on.
     */
    private void validateRequestInSameContext(BuildRequest request,
            Dependency dependency, BuildRequest depRequest) {
        boolean isInfoEnabled = log.isInfoEnabled();

        // Dependency request in this context failed
        if (BuildRequestStatusEnum.FAILED.equals(depRequest.getStatus())) {
            logMessage("Error: Dependency request in the context failed: "
                    + dependency.getDependency().getName() + ", request ("
                    + depRequest.getId() + ")");
            fail = true;
        } 
        else if (depRequest.getBuildLife() != null
                && depRequest.getBuildLife().getOriginatingWorkflow()
                        .isComplete()
                && !depRequest.getBuildLife().getOriginatingWorkflow()
                        .getStatus().isSuccess()) {
            logMessage("Error: Dependency workflow in the context failed: "
                    + dependency.getDependency().getName() + ", request ("
                    + depRequest.getId() + ")");
            fail = true;
        } 
        else if (isRequestedWorkflowDone(depRequest)) {
            boolean depNotMet = false;

            if (dependency.getStatus() != null
                    && !depRequest.getBuildLife().hasStatus(
                            dependency.getStatus())) {
                logMessage("Dependency build life in context did not satisfy"
                        + " the required status of '"
                        + dependency.getStatus().getName() + "'");
                depNotMet = true;
                logMessage("Build life " + depRequest.getBuildLife().getId()
                        + " version " + depRequest.getBuildLife().getVer());
            }

            if (dependency.isStampRequired()
                    && !dependency.isStampMet(depRequest.getBuildLife())) {
                logMessage(dependency.getTriggerType()
                        + " dependency on "
                        + getContext().profileToString(
                                depRequest.getBuildProfile())
                        + " which produced build life "
                        + depRequest.getBuildLife().getId()
                        + " did not satisfy any of the required"
                        + " stamp patterns: "
                        + StringUtils.join(dependency.getResolvedStampValues(),
                                ", "));
                depNotMet = true;
            }

            // A finished dependency that misses its status or stamp makes this request not needed
            // rather than failed.
            if (depNotMet) {
                notNeeded = true;
            } else {
                if (isInfoEnabled) {
                    logMessage("Dependency satisfied by existing request in "
                            + "the context (" + depRequest.getId() + ")");
                }

                addDependencyBuildLife(depRequest.getBuildLife());
            }
        } else {
            if (isInfoEnabled) {
                logMessage("Dependency satisfied by existing unfinished "
                        + "request in the context (" + depRequest.getId() + ")");
            }

            addDepRequest(depRequest);
            depProfile2dependencyMap.put(depRequest.getBuildProfile(),
                    dependency);
        }
    }
    
    /**
     * Returns true when the caller should look for an existing build life instead. A request or
     * failure in the context decides the dependency directly, and a profile that another request
     * in the context pushes to is waited on.
     */
    private boolean handlePushDependency(BuildRequest request, Dependency dep) {
        boolean isInfoEnabled = log.isInfoEnabled();
        boolean useExisting = false;
        
        CodestationCompatibleProject depProj = dep.getDependency();

        if (depProj instanceof AnthillProject) {
            BuildProfile depProfile =
                ((AnthillProject) depProj).getBuildProfile();
            BuildRequest depRequest = getContext().lookupRequest(depProfile);
    
            if (depRequest != null) {
                validateRequestInSameContext(request, dep, depRequest);
    
            } 
            else if (getContext().isProfileFailed(depProfile)) {
                logMessage("Error: Push dependency request in the context could"
                        + " not be created for: "
                        + getContext().profileToString(depProfile));
                fail = true;
    
            }
            else {
                // An active profile that another request in the context is pushing to is waited on
                // through depProfileList. An inactive profile, or one that nothing pushes to,
                // falls back to an existing build life.
                boolean depProfileActive = depProfile.isActive();

                if (getContext().isPushingTo(depProfile) && depProfileActive) {
                    if (isInfoEnabled) {
                        logMessage("Push dependency will be satisfied by "
                                + "other requests in the context pushing to the "
                                + "dependency.");
                    }
    
                    depProfileList.add(depProfile);
                    depProfile2dependencyMap.put(depProfile, dep);

                } 
                else if (!depProfileActive) {
                    if (isInfoEnabled) {
                        logMessage("Push dependency on inactive project or "
                                + "workflow. Will use existing.");
                    }
                    
                    useExisting = true;
    
                } 
                else {
                    useExisting = true;
                }
    
                if (isInfoEnabled && !triggerOnlyDeps) {
                    logMessage("Push dependency was not satisfied in the "
                            + "context, using an existing build life.");
                }
            }
        }
        else {
            logMessage("Error: Dependency configured to push from a "
                    + "Codestation project, please configure the dependency "
                    + "with a valid trigger setting.");
            fail = true;
        }
        
        return useExisting;
    }
    
    /**
     * Does nothing for trigger-only profiles. Otherwise it first looks for a request already in
     * the context, then for an existing build life, and fails when neither is found unless the
     * dependency is set to ignore that case.
     */
    private void handleUseExistingDependency(BuildRequest request,
            Dependency dep) {
        boolean isInfoEnabled = log.isInfoEnabled();
        
        // See if the build arrived yet
        if (!triggerOnlyDeps) {
            CodestationCompatibleProject depProj = dep.getDependency();
            BuildRequest depRequest = null;

            // The dependency might be in the context via a pull
            if (dep.isUseExisting() &&
                    dep.getDependency() instanceof AnthillProject) {
                
                BuildProfile depProfile
                    = ((AnthillProject) depProj).getBuildProfile();
                
                depRequest = getContext().lookupRequest(
                    depProfile);
                
                if (depRequest != null) {
                    logMessage("Use Existing dependency found a request in the context.");
                    
                    addDepRequest(depRequest);
                    depProfile2dependencyMap.put(
                            depProfile, dep);
                }
                else {
                    logMessage("Use Existing dependency did not find a request in the context.");
                }
            }

            // Else, if an existing build life is available, use it
            if (depRequest == null) {
                CodestationCompatibleBuildLife buildLife =
                        findExistingDependencyBuildLife(dep);

                if (buildLife == null) {
                    if (isInfoEnabled) {
                        logMessage("Use Existing dependency did not find a build life.");
                    }

                    String depName = dep.getDependency().getName();
                    if (dep.getDependency() instanceof AnthillProject) {
                        AnthillProject depProject =
                                (AnthillProject) dep.getDependency();
                        depName = getContext()
                                .profileToString(depProject.getBuildProfile());
                    }

                    logMessage("Error: Could not find an existing Build Life for"
                            + " dependency " + depName);
                    
                    if (dep.getStampValues() != null
                            && dep.getStampValues().length > 0) {
                        logMessage("  Criteria was stamp: "
                                + Arrays.toString(dep.getStampValues())
                                + " resolved to "
                                + Arrays.toString(dep.getResolvedStampValues())
                                + ".");
                    }
                    
                    if (dep.getStatus() != null) {
                        logMessage("  Criteria was status: "
                                + dep.getStatus());
                    }
                    
                    String[] labelValues = dep.getLabelValues();
                    if (labelValues != null && labelValues.length > 0) {
                        logMessage("  Criteria was label in: "
                                + Arrays.toString(labelValues));
                    }

                    // With 'Ignore If Not Found', the request continues with this dependency
                    // unsatisfied and nothing recorded for it.
                    if (dep.isIgnoreIfNotFound()) {
                        logMessage("Dependency configuration is set to "
                                + "'Ignore If Not Found', continuing.");
                    }
                    else {
                        logMessage("Failing the request due to a unsatisfied "
                                + "dependency.");
                        fail = true;
                    }
                }
                else {
                    if (buildLife instanceof BuildLife && isInfoEnabled) {
                        logMessage("Use Existing dependency is using build life ("
                                + buildLife.getId() + ")");
                    }
                    addDependencyBuildLife(buildLife);
                }
            }
        }
    }

    /**
     * Asks the context for a request for the dependency's profile and waits on it. Only this
     * product's own projects can be pulled; a Codestation project fails the request.
     */
    private void handlePullDependency(BuildRequest request,
            Dependency dep) {
        boolean isInfoEnabled = log.isInfoEnabled();
        
        CodestationCompatibleProject depProj = dep.getDependency();
        
        if (depProj instanceof AnthillProject) {
            BuildProfile depProfile
                = ((AnthillProject) depProj).getBuildProfile();
        
            // For example, a cascading-force dependency of a forced request pulls a forced
            // request; without always-force or cascade, the pulled request is not forced.
            boolean isDepForced = dep.isAlwaysForce()
                || (dep.isCascadeForce() && request.isForced());

            BuildRequest depRequest
                = getContext().pullRequest(depProfile, request.getUser(),
                    RequestSourceEnum.Dependency, request, isDepForced);
            
            if (isInfoEnabled) {
                logMessage("Pull dependency is using request ("
                        + depRequest.getId() + ")");
            }
            
            addDepRequest(depRequest);
            depProfile2dependencyMap.put(depProfile, dep);
        }
        else {
            logMessage("Error: Dependency configured to pull a Codestation"
                + " project, please configure the dependency with a valid "
                + "trigger setting.");
            fail = true;
        }
    }
    
    /**
     * Settles one profile dependency unless a build life for its project is already recorded.
     * Codestation projects are always treated as use-existing, whatever trigger type is
     * configured.
     */
    private void handleDependency(BuildRequest request,
            Dependency dep) {
        boolean isInfoEnabled = log.isInfoEnabled();
        CodestationCompatibleProject depProj = dep.getDependency();
        
        if (dep.getDependency() instanceof AnthillProject) {
            if (isInfoEnabled) {
                AnthillProject depProject = (AnthillProject)depProj;
                logMessage("\nProcessing dependency for "
                        + getContext().requestToString(request) + " on "
                        + getContext().profileToString(depProject.getBuildProfile()));
            }
        }

        // See if dependency has already been satisfied, and return
        boolean depSatisfied = isDependencySatisfied(depProj);
        if (!depSatisfied) {
            DependencyTriggerType triggerType = dep.getTriggerType();
            if (dep.getDependency() instanceof CodestationProject) {
                triggerType = DependencyTriggerType.UseExisting;
            }

            boolean useExisting = false;
            
            switch (triggerType) {
                case Push :
                    useExisting = handlePushDependency(request, dep);
                    
                    // A push that can be settled in the context, or that failed, stops here.
                    // Otherwise control falls through into UseExisting on purpose.
                    if (!useExisting || fail) {
                        break;
                    }
                    // DO NOT break if there's no other request and we can use an existing one
                    
                case UseExisting :
                    handleUseExistingDependency(request, dep);
                    break;
                    
                case Pull :
                    handlePullDependency(request, dep);
                    break;
            }
        }
    }
        
    /**
     * Returns false when the build life, its originating workflow or that workflow's status is
     * missing; otherwise it returns the status's isDone result.
     */
    private boolean isRequestedWorkflowDone(BuildRequest request) {
        BuildLife buildLife = request.getBuildLife();

        if (buildLife != null) {
            WorkflowCase workflow = buildLife.getOriginatingWorkflow();

            if (workflow != null) {
                WorkflowStatusEnum status = workflow.getStatus();

                if (status != null) {
                    return status.isDone();
                }
            }
        }

        return false;
    }

    /**
     * Adding the same request twice does nothing. A different request for a profile already in the
     * list throws IllegalStateException, so each dependency profile has at most one pending
     * request.
     */
    private void addDepRequest(BuildRequest depRequest) {
        synchronized (mutex) {
            if (!depRequestList.contains(depRequest)) {
                // do a duplicate check on the profile
                for (int i = 0; i < depRequestList.size(); i++) {
                    BuildRequest existingRequest = depRequestList.get(i);
                    
                    if (depRequest.getBuildProfile().equals(
                            existingRequest.getBuildProfile())) {
                        StringBuilder sb = new StringBuilder();

                        sb.append("Trying to add a dep request for a duplicate "
                                + "profile: ").append(
                                depRequest.getBuildProfile().toString())
                                .append(", existing request: ").append(
                                        existingRequest.getId()).append(
                                        ", attempted request: ").append(
                                        depRequest.getId());
                        throw new IllegalStateException(sb.toString());
                    }
                }

                depRequestList.add(depRequest);
            }
        }
    }
    
    boolean isAborted() {
        return abort;
    }
    
    /**
     * Sets only the stored status; the fail field is unchanged, so callers set fail themselves
     * where later checks must see it.
     */
    private void fail(BuildRequest request) {
        log.debug("Setting " + toString() + " to " + BuildRequestStatusEnum.FAILED);
        request.setStatus(BuildRequestStatusEnum.FAILED);
    }
    
    boolean isFailed() {
        return abort || fail;
    }
    
    /**
     * Sets both the flag and the stored status, so doProcess and doQuietPeriod both see the
     * not-needed result.
     */
    private void notNeeded(BuildRequest request) {
        this.notNeeded = true;
        log.debug("Setting " + toString() + " to " + BuildRequestStatusEnum.BUILD_LIFE_NOT_NEEDED);
        request.setStatus(BuildRequestStatusEnum.BUILD_LIFE_NOT_NEEDED);
    }

    @Override
    public String toString() {
        return toString;
    }
    
    /**
     * Evicts the cached copy and dereferences the handle, so each call returns a request read
     * again rather than the unit of work's earlier instance; callers re-read after commits instead
     * of keeping one.
     */
    BuildRequest getBuildRequest() throws PersistenceRuntimeException {
        BuildRequest request =
                (BuildRequest) UnitOfWork.getCurrent().getCachedObject(
                        requestHandle);

        // Evict the cached copy so that the request is read again
        UnitOfWork.getCurrent().evict(requestHandle);
        request = (BuildRequest) requestHandle.dereference();
        return request;
    }
    
    protected boolean isQuietPeriodComplete() {
        return quietPeriodComplete;
    }

    
    protected void resetQuietPeriodCompleted() {
        quietPeriodComplete = false;
    }

    /**
     * This sets a property in the future build life for this request. The
     * property will be set before the build life is launched in the
     * workflow case. This property will be placed into the build life even
     * if it does not match any of the build life template properties. It
     * should only be used before the build life is created in doProcess();
     * 
     * @param key the key of the property.
     * @param value the value of the property.
     */
    protected void setProperty(String key, String value) {
        // Stored under the mutex; updateRequestIfMerged later writes these values onto the request
        // and clears them.
        synchronized(mutex) {
            properties.setProperty(key, value);
        }
    }
    
    /**
     * Duplicates are skipped using the build life's equals, which keeps the size comparison in
     * doProcessPartOne a count of distinct build lives.
     */
    private void addDependencyBuildLife(CodestationCompatibleBuildLife depBuildLife) {
        if (!depBuildLifeList.contains(depBuildLife)) {
            depBuildLifeList.add(depBuildLife);
        }
    }
    
    private void removeDependencyBuildLife(CodestationCompatibleBuildLife depBuildLife) {
        depBuildLifeList.remove(depBuildLife);
    }
    
    /**
     * Returns the live list, not a copy; callers in this class iterate it while holding the mutex
     * or during initialization.
     */
    private List<CodestationCompatibleBuildLife> getDependencyBuildLives() {
        return depBuildLifeList;
    }
    
    protected BuildServicePersistenceHelper getPersistenceHelper() {
        return persistenceHelper;
    }
    
    /**
     * Protected factory methods so a subclass can supply its own build life, dependency plan or
     * workflow case.
     */
    protected BuildLife createBuildLife(BuildRequest request) {
        return new BuildLife(request);
    }
    
    /**
     * Fetches the dependency plan for the build life from the Codestation server, wraps it as a
     * persistent plan, attaches it and stores it. Any failure propagates to the caller.
     */
    protected PersistentDependencyPlan createDependencyPlan(BuildLife buildLife) 
            throws Exception {
        DependencyPlan plan
            = CodestationServer.getInstance().getDependencyPlan(buildLife);
        
        PersistentDependencyPlan pplan = new PersistentDependencyPlan(plan, true);

        buildLife.setDependencyPlan(pplan);
        pplan.store();

        return pplan;
    }
    
    protected WorkflowCase createWorkflowCase(BuildRequest request, BuildLife buildLife) {
        WorkflowCase wcase = new WorkflowCase(
                request, 
                request.getWorkflow(), buildLife);
        
        wcase.store();
        
        return wcase;
    }
    
    protected WorkflowService getWorkflowService() {
        return WorkflowService.getInstance();
    }

    protected EventService getEventService() {
        return EventService.getInstance();
    }

    /**
     * Drops milliseconds from both dates before comparing. For example, 12:00:01.999 against
     * 12:00:01.000 compares equal, so it is not after, and the quiet period counts as complete.
     */
    private boolean isDateAfter(Date d1, Date d2) {
        long ms1 = d1.getTime();
        long ms2 = d2.getTime();

        ms1 -= ms1 % 1000;
        ms2 -= ms2 % 1000;

        return ms1 > ms2;
    }

    protected TransactionManager getTransactionManager() {
        return txnMgr;
    }
}
