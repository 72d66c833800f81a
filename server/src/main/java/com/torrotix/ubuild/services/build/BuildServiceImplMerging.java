/*
 * Accepts build and workflow requests, tries to merge them into a running request context, and
 * otherwise stores them under a batch id and queues a new context. Four daemon threads each drain
 * one unbounded queue: runners go to a thread pool, contexts are registered and run one after
 * another, workflow requests start workflow cases, and failed, not-needed and workflow-end events
 * are routed by batch id to the context that owns them. Delayed requests become scheduler one-time
 * events that call runBuild or runWorkflow again when they fire. init must run before the queues
 * are served: it seeds the batch counter from the database, warms the dependency caches, starts
 * the threads and registers the listeners.
 */
package com.torrotix.ubuild.services.build;

import com.torrotix.integration.origami.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.integration.origami.commons.util.concurrent.PoolExecutor;
import com.torrotix.ubuild.UBuildException;
import com.torrotix.ubuild.UBuildRuntimeException;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestBuildNotNeededEvent;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestEvent;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFailedEvent;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.BuildProfileFactory;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.trigger.postprocess.PostProcessTriggerListener;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowCaseFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowEndEvent;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.event.EventListener;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.event.criteria.Criteria;
import com.torrotix.ubuild.services.exception.ExceptionService;
import com.torrotix.ubuild.services.scheduler.Scheduler;
import com.torrotix.ubuild.services.workflow.WorkflowExecutionParameters;
import com.torrotix.ubuild.services.workflow.WorkflowService;
import com.torrotix.ubuild.spring.SpringSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Requests pass into the worker threads only through the queues below, so public calls return once
 * a request is stored and queued. The live contexts are kept in requestContexts and are looked up
 * by batch id.
 */
public class BuildServiceImplMerging extends BuildService {
    
    static final Logger log = Logger.getLogger(BuildServiceImplMerging.class);
    
    /**
     * The prefix is the base class name, not this class, so the keys read are the base class name
     * followed by .minThreads, .maxThreads and .prestartThreads.
     */
    private static final String CONFIG_PROPERTY_PREFIX = BuildService.class.getName();
    /** Property used to configure the minimum thread pool size. Defaults to {@link #MIN_THREADS_DEFAULT} */
    public static final String MIN_THREADS_PROPERTY = CONFIG_PROPERTY_PREFIX + ".minThreads";
    /** Default minimum thread pool size. */
    public static final int MIN_THREADS_DEFAULT = 1;
    /** Property used to configure the maximum thread pool size. Defaults to {@link #MAX_THREADS_DEFAULT} */
    public static final String MAX_THREADS_PROPERTY = CONFIG_PROPERTY_PREFIX + ".maxThreads";
    /** Default maximum thread pool size. */
    public static final int MAX_THREADS_DEFAULT = 1000;
    /** Property used to configure whether to prestart threads. Defaults to {@link #PRESTART_THREADS_DEFAULT} */
    public static final String PRESTART_THREADS_PROPERTY = CONFIG_PROPERTY_PREFIX + ".prestartThreads";
    /** Default for prestarting threads. */
    public static final boolean PRESTART_THREADS_DEFAULT = false;
    
    /** Last used request batch id, seeded from the highest BUILD_REQUEST.BATCH_ID on init. */
    private long contextId = 0;
    
    /**
     * Set at the end of init, so a second init call does nothing.
     */
    private boolean isInitialized = false;
    /**
     * Contexts that the context thread has taken off the queue and not yet completed. Every access
     * locks on this list itself, not on the service.
     */
    private LinkedList<RequestContext> requestContexts = new LinkedList<RequestContext>();
    
    /**
     * Created in initThreads and handed request runners by the request thread, so it is null until
     * init has run.
     */
    protected PoolExecutor threadPool;
    /**
     * All four queues are unbounded. Producers add from caller threads, and each queue has exactly
     * one consumer thread that blocks in take().
     */
    private LinkedBlockingQueue<Runnable> requestQueue = new LinkedBlockingQueue<Runnable>();
    private LinkedBlockingQueue<RequestContext> contextQueue = new LinkedBlockingQueue<RequestContext>();
    private LinkedBlockingQueue<BuildRequest> workflowQueue = new LinkedBlockingQueue<BuildRequest>();
    private LinkedBlockingQueue<EventObject> eventQueue = new LinkedBlockingQueue<EventObject>();
    
    protected Thread requestProcessThread = null;
    protected Thread contextProcessThread = null;
    protected Thread workflowProcessThread = null;
    protected Thread eventProcessThread = null;
    
    /**
     * Written by the synchronized shutdown and read through the synchronized isShutdown, which is
     * how the worker threads see the change.
     */
    protected boolean isShutdown = false;
    
    /**
     * Supplies the commits and the units of work that the worker threads open around each item
     * they take.
     */
    private BuildServicePersistenceHelper persistenceHelper = new BuildServicePersistenceHelper();
    private BuildRequestEventListener requestEventListener = new BuildRequestEventListener();
    private WorkflowEndEventListener workflowEndListener = new WorkflowEndEventListener();
    private PostProcessTriggerListener postProcessTriggerListener = new PostProcessTriggerListener();
    
    @Override
    public synchronized void init() {
        if (!isInitialized) {
            // Must run before any thread or listener is active, so that getNextContextId never
            // hands out a batch id that BUILD_REQUEST already holds.
            setMaxContextId();
            
            try {
                initDependencyCaching();
            }
            catch (PersistenceException e) {
                // A storage failure while warming the caches aborts init before the threads start,
                // and isInitialized stays false, so init can be called again.
                throw new PersistenceRuntimeException(e);
            }

            // Listeners are registered only after the event thread is running. Their events just
            // land on eventQueue, so nothing is dispatched before a consumer exists.
            initThreads();
            
            getEventService().registerEventListener(requestEventListener);
            getEventService().registerEventListener(workflowEndListener);
            getEventService().registerEventListener(postProcessTriggerListener);
            
            isInitialized = true;
        }
    }
    
    protected void initThreads() {
        // Integer.getInteger reads system properties and falls back to the default when the
        // property is absent or not a number.
        int minThreads = Integer.getInteger(MIN_THREADS_PROPERTY, MIN_THREADS_DEFAULT);
        int maxThreads = Integer.getInteger(MAX_THREADS_PROPERTY, MAX_THREADS_DEFAULT);
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case,
        // so an absent property gives the false default.
        boolean prestartThreads = Boolean.getBoolean(PRESTART_THREADS_PROPERTY);
        NamedThreadFactory factory = new NamedThreadFactory("BuildServiceThread-Request",
                NamedThreadFactory.ThreadMode.DAEMON);
        threadPool = new PoolExecutor(minThreads,
                                      maxThreads,
                                      60,
                                      TimeUnit.SECONDS,
                                      factory);
        if (prestartThreads) {
            // When enabled, the minimum number of pool threads is started now rather than on first
            // use.
            threadPool.prestartAllCoreThreads();
        }
        // Each loop runs on its own daemon thread, so these threads never keep the JVM alive on
        // their own.
        requestProcessThread = new Thread(new RequestProcessor(), "BuildServiceThread-Requests");
        requestProcessThread.setDaemon(true);
        requestProcessThread.start();
        contextProcessThread = new Thread(new ContextProcessor(), "BuildServiceThread-Builds");
        contextProcessThread.setDaemon(true);
        contextProcessThread.start();
        workflowProcessThread = new Thread(new WorkflowProcessor(), "BuildServiceThread-Workflows");
        workflowProcessThread.setDaemon(true);
        workflowProcessThread.start();
        eventProcessThread = new Thread(new EventProcessor(), "BuildServiceThread-Events");
        eventProcessThread.setDaemon(true);
        eventProcessThread.start();
    }

    protected EventService getEventService() {
        return EventService.getInstance();
    }
    
    /**
     * Warm up the dependency cache of all build profiles.
     * 
     * @throws PersistenceException 
     */
    protected void initDependencyCaching() throws PersistenceException {
        
        // Every stored profile is visited, and disconnected ones are logged rather than skipped
        // silently.
        BuildProfile[] profiles = BuildProfileFactory.getInstance().restoreAll();
        
        //
        // Warm up all the caches for each profile, reporting disconnected profiles.
        //
        for (BuildProfile profile : profiles) {
            if (profile.getProjectNamedHandle() != null && profile.getWorkflowNamedHandle() != null) {
                // The returned cache is not kept. The call is made for its effect of building the
                // profile's cache now instead of on the first request.
                ProfileDependencyCache.getCache(profile);
            }
            else {
                
                // A profile lacking a project or a workflow is only reported, so one bad row does
                // not stop startup.
                log.error("A disconnected Build Profile exists in the database that either does not have "
                    + "a Project of a Workflow [" + profile.getId() + "]");
            }
        }
        

    }

    @Override
    public synchronized void shutdown() {
        
        // unregister the event listeners
        getEventService().removeEventListener(requestEventListener);
        // Removing the listeners first stops new failure, not-needed and workflow-end events from
        // entering eventQueue while the contexts wind down.
        getEventService().removeEventListener(workflowEndListener);
        getEventService().removeEventListener(postProcessTriggerListener);
        
        // notify each request context to shutdown
        synchronized(requestContexts) {
            // The list is held locked while each context is told to shut down, so the context
            // thread cannot add or complete a context during the loop.
            for (int i = 0; i < requestContexts.size(); i++) {
                RequestContext context = requestContexts.get(i);
                context.shutdown();
            }
        }
        // tell the thread pool to shutdown
        threadPool.shutdown();
        // The flag is set last. A worker blocked in take() only sees it after its next item
        // arrives; the context, workflow and event threads then skip that item, and each loop
        // ends.
        isShutdown = true;
    }
    
    /** @return true if this service has been shutdown */
    public synchronized boolean isShutdown() {
        return isShutdown;
    }
    
    /**
     * Only originating requests (those with a build profile) are accepted. Preflight requests
     * first trim the user's older preflight build lives, then the request is either delayed or run
     * as a batch of one.
     */
    @Override
    public void runBuild(BuildRequest request) 
    throws UBuildRuntimeException, PersistenceRuntimeException {
        
        if (request.getBuildProfile() == null) {
            throw new IllegalStateException("Request not for an originating workflow, use runWorkflow() instead.");
        }
        
        try {
            if (request.isPreflight()) {
                // The limit is per user. Only preflight build lives of the same requester on the
                // workflow's profile count toward it.
                int maxBuilds = request.getWorkflow().getMaxUserPreflightBuilds();
                
                Workflow workflow = request.getWorkflow();
                BuildLifeFactory factory = BuildLifeFactory.getInstance();
                BuildLife[] buildLives = factory.restoreAllForProfile(workflow.getBuildProfile());
                
                List<BuildLife> preflightBuildLives = new ArrayList<BuildLife>();
                UBuildUser requester = request.getUser(); 
                
                for (BuildLife buildLife : buildLives) {
                    if (buildLife.isPreflight() && buildLife.getUser().equals(requester)) {
                        preflightBuildLives.add(buildLife);
                    }
                }
                
                // Trimming starts once the count reaches the limit, so that the new build still
                // fits.
                if (maxBuilds <= preflightBuildLives.size()) {
                    // Ascending id order puts the oldest build lives first, and those are the ones
                    // deleted.
                    Collections.sort(preflightBuildLives, new Comparator<BuildLife>() {
                        public int compare(BuildLife bl1, BuildLife bl2) {
                            return bl1.getId().compareTo(bl2.getId());
                        }
                    });
                    
                    // Deleting size - max + 1 leaves max - 1 old builds, plus the new one. For
                    // example, with a limit of 3 and 5 existing builds, 3 are deleted, 2 remain
                    // and the new build makes 3; with exactly 3 existing, 1 is deleted.
                    int remove = preflightBuildLives.size() - maxBuilds + 1;
                    
                    for (int i = 0; i < remove; i++) {
                        BuildLife buildLife = preflightBuildLives.get(i);
                        buildLife.delete();
                    }
                }
            }
        }
        catch (PersistenceException pe) {
            throw new PersistenceRuntimeException(pe);
        }
        
        // A request whose delay date lies in the future is scheduled instead; when the scheduler
        // fires, it calls runBuild again.
        if (isDelayedRequest(request)) {
            delayRequest(request, true);
        }
        else {
            runBuilds(new BuildRequest[] { request });
        }
    }
    
    /**
     * Synchronized on the service, so grouping, merging and batch-id assignment for one call never
     * interleave with another call, a restart or event handling.
     */
    @Override
    public synchronized void runBuilds(BuildRequest[] requests) 
    throws UBuildRuntimeException, PersistenceRuntimeException {

        // assert permissions and set workspace date
        Date currentTime = new Date();
        // A permission failure throws on the first bad request, before any grouping or storing
        // happens for the batch.
        for (BuildRequest request : requests) {
            
            // authority
            assertRequestPermissions(request);
            
            // separate
            request.separateFromCurrentUnitOfWork();
            
            // workspace date
            if (request.getWorkspaceDate() == null) {
                // All requests of one call that lack a workspace date get the same instant, so a
                // batch shares one workspace date.
                request.setWorkspaceDate(currentTime);
            }
        }
        
        log.info("Got " + requests.length + " requests");
        
        // group requests
        BuildRequestGrouper requestGrouper = new BuildRequestGrouper();
        // Grouping is done by BuildRequestGrouper; each resulting group is then either merged as a
        // whole or run as its own batch.
        List<BuildRequestGroup> requestGroups = requestGrouper.groupRequests(requests);
        
        log.info("Separated into " + requestGroups.size() + " groups");

        // try to merge each group, and if unable, create a context for it
        for (BuildRequestGroup requestGroup : requestGroups) {
            BuildRequest[] groupRequests = requestGroup.getRequests();
            // If a live context accepts the group, nothing is stored or queued here; that context
            // now carries the requests.
            if (!mergeBuildRequests(groupRequests)) {
                
                // get the next context id
                Long maxBatchLong = groupRequests[0].getRequestBatchId();
                if (maxBatchLong == null) {
                    maxBatchLong = getNextContextId();
                }
    
                // must store to persistence for bookkeeping
                for (BuildRequest groupRequest : groupRequests) {
                    // Requests are stored and committed before the context is built, so the batch
                    // is persisted even if queueing never happens.
                    groupRequest.store();
                }
                
                // store the new batch set
                getPersistenceHelper().commitCurrentUnitOfWork();
                
                log.info("Running " + groupRequests.length + " requests as batch " + maxBatchLong);
                // One request in RESTARTING state is enough to mark the whole batch as a restart,
                // which is why the loop stops at the first one found.
                boolean containsRestart = false;
                for (BuildRequest groupRequest : groupRequests) {
                    
                    try {
                        WorkflowCase processInstance = groupRequest.getWorkflowCase();
                        if (processInstance != null && processInstance.getStatus() == WorkflowStatusEnum.RESTARTING) {
                            // if at least one of the workflows is restarting we want to restart all the workflows together
                            containsRestart = true;
                            break;
                        }
                    }
                    catch (PersistenceException e) {
                        throw new PersistenceRuntimeException(e);
                    }
            
                }
                
                // let the context run the builds
                RequestContext context = createRequestContext(groupRequests, maxBatchLong, containsRestart);
                // A second commit follows creating the context and comes before the requests are
                // separated from the current unit of work.
                getPersistenceHelper().commitCurrentUnitOfWork();
            
                // separate from the current unit of work
                for (BuildRequest groupRequest : groupRequests) {
                    groupRequest.separateFromCurrentUnitOfWork();
                }
                
                // During an administrative lock the context is not queued. The requests remain
                // stored, and nothing in this method queues them later.
                if (!isServerInAdministrativeLock()) {
                    // enqueue this context to be processed
                    getContextQueue().add(context);
                }   
            }   
        }
    }
    
    /**
     * Not synchronized. It is for non-originating workflows: preflight build lives are rejected,
     * and the request is either delayed or given a batch id and put on workflowQueue.
     */
    @Override
    public void runWorkflow(BuildRequest request) 
    throws UBuildRuntimeException, PersistenceRuntimeException {
        
        assertRequestPermissions(request);
        if (isPreflightRequest(request)) {
            throw new IllegalArgumentException("Unable to run Secondary Processes on a PreFlight BuildLife");
        }

        if (isDelayedRequest(request)) {
            // delayRequest commits once itself; the second commit saves anything changed after
            // that, before the request is detached.
            delayRequest(request, false);
            getPersistenceHelper().commitCurrentUnitOfWork();
            request.separateFromCurrentUnitOfWork();
        }
        else {
            Long maxBatchLong = request.getRequestBatchId();
            // A request without a batch id gets a fresh one from the counter, which is committed
            // along with the request.
            if (maxBatchLong == null) {
                request.setRequestBatchId(getNextContextId());
            }
            // The commit and the detach happen before queueing, because the workflow thread later
            // works on the request inside its own unit of work.
            getPersistenceHelper().commitCurrentUnitOfWork();
            request.separateFromCurrentUnitOfWork();
            if (!isServerInAdministrativeLock()) {
                // enqueue this request to be processed
                getWorkflowQueue().add(request);
            }
            
        }
    }
    
    @Override
    protected void execute(BuildServiceRunner runner) {
        // Runners are queued rather than run on the caller's thread; the request thread hands each
        // one to the pool in arrival order.
        getRequestQueue().add(runner);
    }
    
    /**
     * Runs on the workflow thread inside a unit of work that thread opened. The request state is
     * committed first, then the workflow case, and only then does the workflow start.
     */
    protected void startWorkflowExecution(BuildRequest request) {
        WorkflowCase wcase = null;
        // One timestamp serves as both the start date and the workspace date, so the two match
        // exactly.
        Date currentTime = newDate();

        request.setStatus(BuildRequestStatusEnum.STARTED_WORKFLOW);
        request.setStartDate(currentTime);
        request.setWorkspaceDate(currentTime);
        // Committed before the case is created, so the request already shows STARTED_WORKFLOW if
        // creating the case fails.
        request.store();
        
        // store the new state of the build request
        getPersistenceHelper().commitCurrentUnitOfWork();
                
        evaluateRequestPriority(request);
        
        // create the process instance
        wcase = createWorkflowCaseAndStore(request);
        // The case must be committed before it is detached and handed to the workflow service.
        getPersistenceHelper().commitCurrentUnitOfWork();
        
        // start the process
        String workflowName = wcase.getProjectAndWorkflowName(); 
        wcase.separateFromCurrentUnitOfWork();
        
        WorkflowService workflowService = getWorkflowService();
        workflowService.start(workflowName, wcase);
    }

    /**
     * Evaluate the request's priority if it is still at the normal level.
     * 
     * @param request
     */
    protected void evaluateRequestPriority(BuildRequest request) {
        // Only a normal priority is recomputed; any other priority set on the request is kept as
        // it is.
        if (request.getPriority().isNormal()) {
            request.evaluatePriority();
        }
    }
    
    protected Date newDate() {
        return new Date();
    }

    protected WorkflowService getWorkflowService() {
        return WorkflowService.getInstance();
    }

    /**
     * The case is built from the request's workflow and build life and stored, but the caller does
     * the commit.
     */
    protected WorkflowCase createWorkflowCaseAndStore(BuildRequest request) {
        WorkflowCase result = null;
        
        result = new WorkflowCase(request,
                                  request.getWorkflow(),
                                  request.getBuildLife());
        result.store();
        
        return result;
    }
    
    /**
     * There are three routes. A live context that owns the batch aborts the request itself; a
     * delayed request has its scheduler event removed and is marked failed; any other unfinished
     * request is marked failed directly. Requests that are already complete are left untouched.
     */
    @Override
    public void abortBuildRequest(BuildRequest request) 
    throws UBuildRuntimeException, PersistenceRuntimeException {
        
        assertRequestPermissions(request);
        
        RequestContext context = getContext(request);
        if (context != null) {
            // let the context abort the request
            context.abortRequest(request);
        }
        else if (isDelayedRequest(request)) {
            // remove the scheduled delayed request
            try {
                // The event is removed by the same name that delayRequest registered it under. If
                // removal throws, the status is not changed.
                Scheduler.getInstance().removeOneTimeEvent(getNameForDelayedRequest(request));
                
                request.setStatus(BuildRequestStatusEnum.FAILED);
                
                // set logging message
                try {
                    // The abort message is written only when the current unit of work has a user,
                    // and failures in commit are passed to ExceptionService instead of being
                    // thrown to the caller.
                    UnitOfWork uow = UnitOfWork.getCurrent();
                    UBuildUser user = uow.getUser();
                    if(user != null) {
                        request.logMessage("Aborted by User " + user + " (" + user.getId() + ")");
                    }
                    uow.commit();
                }
                catch(Exception e) {
                    ExceptionService exceptionService = ExceptionService.getInstance();
                    exceptionService.handleSystemException(e);
                }
            }
            catch (UBuildException e) {
                ExceptionService.getInstance().handleSystemException(e);
            }
        }
        else if (request.getStatus() == null || !request.getStatus().isComplete()) {
            // if we can't find the context, just abort the request
            request.setStatus(BuildRequestStatusEnum.FAILED);
            
            // cleanup from the run
            JobTrace trace = request.getJobTrace();
            // When a job trace exists, it is aborted and its locks are released, so the stopped
            // run does not keep holding them.
            if (trace != null) {
                trace.abort();
                trace.releaseLocks();
            }
            
            // set logging message
            try {
                UnitOfWork uow = UnitOfWork.getCurrent();
                UBuildUser user = uow.getUser();
                if(user != null) {
                    request.logMessage("Aborted by User " + user + " (" + user.getId() + ")");
                }
                uow.commit();
            }
            catch(Exception e) {
                ExceptionService exceptionService = ExceptionService.getInstance();
                exceptionService.handleSystemException(e);
            }
        }
        // else, the request is already complete
    }

    /**
     * Restarts a whole originating request. If a live context owns the batch, that context
     * restarts it. Otherwise the batch is rebuilt from storage and sent back through runBuild.
     */
    @Override
    public synchronized void restartBuild(BuildRequest request, WorkflowRestartConfig restartConfig) 
    throws UBuildRuntimeException, PersistenceRuntimeException {

        // The lock is checked before permissions, so callers get the lock message even when they
        // also lack permission.
        if (isServerInAdministrativeLock()) {
            throw new UBuildRuntimeException("Unable to restart a workflow during an administrative lock of the server. "
                + "Please try again when the server is unlocked.");
        }
        
        assertRequestPermissions(request);
        // Besides WORKFLOW_RUN on the workflow, restarting needs the WORKFLOW_RESTART permission.
        Authority.getInstance().assertPermission(UBuildAction.WORKFLOW_RESTART);
        
        try {
            WorkflowCase wcase = WorkflowCaseFactory.getInstance().restoreForBuildRequest(request);
            // Only requests that produced a workflow case can be restarted.
            if (wcase == null) {
                throw new IllegalArgumentException("Unable to restart request because it did not produce a workflow");
            }
            
            RequestContext context = getContext(request);
            if (context != null) {
                context.restart(request, restartConfig);
            }
            else {
                log.info("Restarting request " + request.getId());
                request.setStatus(BuildRequestStatusEnum.RESTARTING);
                request.logMessage("Restarting workflow by user " + UnitOfWork.getCurrent().getUser().getName());
                request.setDirty();
                // Marking the case RESTARTING is what lets runBuilds flag the rebuilt batch as a
                // restart.
                wcase.setStatus(WorkflowStatusEnum.RESTARTING);
                
                if (restartConfig != null) {
                    restartConfig.updateWorkflowForRestart(wcase);
                }
                
                // Every stored request of the same batch is loaded, so the restarted batch keeps
                // the same batch id.
                BuildRequest[] requests = BuildRequestFactory.getInstance().restoreAllForContext(
                    request.getRequestBatchId());
                
                // if any of the failed requests for the same context contain the same build profile
                // than the one that initially requested the restart, remove it.
                Set<BuildProfile> pushedProfiles = new HashSet<BuildProfile>();
                // getProfilesToPush fills the set with the profiles linked to the restarting
                // request's profile in its dependency cache.
                ProfileDependencyCache.getCache(request.getBuildProfile()).getProfilesToPush(pushedProfiles);
                
                List<BuildRequest> requestList = new ArrayList<BuildRequest>();
                for (BuildRequest contextRequest : requests) {
                    // Only failed requests whose profile is in that set are deleted. Requests with
                    // any other status, or with other profiles, stay in the batch.
                    if ((BuildRequestStatusEnum.FAILED.equals(contextRequest.getStatus())) &&
                        pushedProfiles.contains(contextRequest.getBuildProfile())) {
                        
                        // toss the request
                        contextRequest.delete();
                    }
                    else {
                        requestList.add(contextRequest);
                    }
                }
                
                // save the changes
                getPersistenceHelper().commitCurrentUnitOfWork();
                
                requests = requestList.toArray(new BuildRequest[requestList.size()]);
                    
                context = createRequestContext(requests, request.getRequestBatchId(), true);
                
                // separate everything from the current unit of work
                wcase.separateFromCurrentUnitOfWork();
                for (BuildRequest request2 : requests) {
                    request2.separateFromCurrentUnitOfWork();
                }
                
                // Goes through BuildService.getInstance(), so runBuild runs on whichever instance
                // is registered. It reuses the stored batch id and treats the batch as a restart.
                runRestartedBuildRequest(request);
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    /**
     * Restarts only the workflow case of a request whose status is STARTED_WORKFLOW. The case is
     * marked RESTARTING, committed, and started again in recovery mode.
     */
    @Override
    public synchronized void restartWorkflow(BuildRequest request, WorkflowRestartConfig restartConfig) 
    throws UBuildRuntimeException, PersistenceRuntimeException {
        
        if (isServerInAdministrativeLock()) {
            throw new UBuildRuntimeException("Unable to restart a workflow during an administrative lock of the server. "
                + "Please try again when the server is unlocked.");
        }
        
        assertRequestPermissions(request);
        Authority.getInstance().assertPermission(UBuildAction.WORKFLOW_RESTART);
        
        if (!BuildRequestStatusEnum.STARTED_WORKFLOW.equals(request.getStatus())) {
            throw new IllegalArgumentException("Unable to restart request because it does not have status '" 
                + BuildRequestStatusEnum.STARTED_WORKFLOW.getName() + "'");
        }
        
        try {
            WorkflowCase wcase = WorkflowCaseFactory.getInstance().restoreForBuildRequest(request);
            if (wcase == null) {
                throw new IllegalArgumentException("Unable to restart request because it did not produce a workflow");
            }
            
            request.logMessage("Restarting workflow for user " 
                + UnitOfWork.getCurrent().getUser().getName());
            request.setDirty();
            wcase.setStatus(WorkflowStatusEnum.RESTARTING);
            
            if (restartConfig != null) {
                restartConfig.updateWorkflowForRestart(wcase);
            }
            
            // The new case status and the restart config changes are committed before the workflow
            // service starts the case.
            getPersistenceHelper().commitCurrentUnitOfWork();
            runRestartedWorkflowCase(wcase);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    /**
     * Any failure is logged, not thrown. The request is marked FAILED and committed in the unit of
     * work that was current at the start of the call.
     */
    private void runRestartedBuildRequest(BuildRequest request) {
        UnitOfWork uow = UnitOfWork.getCurrent();
        try {
            BuildService.getInstance().runBuild(request);
        }
        catch (Exception e) {
            log.error("Error restarting request: " + request, e);
            if (request != null) {
                request.setStatus(BuildRequestStatusEnum.FAILED);
                // A failed request gets a start date if it had none, so it never shows as failed
                // without ever having started.
                if (request.getStartDate() == null) {
                    request.setStartDate(new Date());
                }
            }
            try {
                uow.commit();
            }
            catch (PersistenceException pe) {
                // If the commit fails, the unit of work is cancelled, and errors from the cancel
                // are dropped.
                try {
                    uow.cancel();
                }
                catch (Exception ee) {
                    // ignore
                }
            }
        }
    }
    
    private void runRestartedWorkflowCase(WorkflowCase wcase) {
        WorkflowExecutionParameters params = new WorkflowExecutionParameters();
        // The case is started in recovery mode and may be rescheduled, with an offset of 2
        // minutes.
        params.setRecover(true);
        params.setReschedulable(true);
        params.setRescheduleMinutesOffset(2);
        getWorkflowService().start(wcase.getProjectAndWorkflowName(), wcase, params);
    }
    
    /**
     * The parameter hides the contextId field. It is matched against the snapshot of live
     * contexts, and a null id matches none of them.
     */
    @Override
    public boolean isContextRunning(Long contextId) {
        for (RequestContext context : getContexts()) {
            if (context.getId().equals(contextId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A request whose batch has no live context counts as restartable; otherwise its context
     * decides.
     */
    @Override
    public boolean isWorkflowRestartable(BuildRequest request) {
        boolean result = true;
        
        RequestContext context = getContext(request);
        if (context != null) {
            result = context.isRestartable(request);
        }
        
        return result;
    }
    
    /**
     * A copy taken under the list lock, so callers can iterate without holding the lock while
     * contexts are added or removed.
     */
    public RequestContext[] getContexts() {
        RequestContext[] contextArray = null;
        synchronized (requestContexts) {
            contextArray = requestContexts.toArray(new RequestContext[requestContexts.size()]);
        }
        
        return contextArray;
    }
    
    /**
     * Called by the context thread before the context runs, which makes the context visible to
     * getContext while it is running.
     */
    void addContext(RequestContext context) {
        synchronized (requestContexts) {
            requestContexts.add(context);
        }
    }
    
    /**
     * Removal and shutdown happen under one lock, so no lookup can find a context that is halfway
     * through being completed.
     */
    void completeContext(RequestContext context) {
        synchronized(requestContexts) {
            requestContexts.remove(context);
            context.shutdown();
        }
    }
    
    /**
     * A linear search for the first live context whose id equals the request's batch id. It
     * returns null when the batch id is null or no context is live.
     */
    RequestContext getContext(BuildRequest request) {
        RequestContext requestContext = null;
        
        synchronized(requestContexts) {
            for (int i = 0; requestContext == null && i < requestContexts.size(); i++) {
                RequestContext context = requestContexts.get(i);
                if (context.getId().equals(request.getRequestBatchId())) {
                    requestContext = context;
                    break;
                }
            }
            
            return requestContext;
        }
    }

    /**
     * The scheduler key for a delayed request. Both delayRequest and abortBuildRequest use it, so
     * the two must build the same name.
     */
    String getNameForDelayedRequest(BuildRequest request) {
        return "BuildRequest-" + request.getId();
    }
    
    /**
     * Returns the live list, not a copy, so callers must lock on it the same way this class does.
     */
    protected List<RequestContext> getRequestContexts() {
        return requestContexts;
    }
    
    /**
     * A null request or workflow is rejected. Task-sourced requests are checked with hasPermission
     * and a built exception; other sources are checked with assertPermission. Both check
     * WORKFLOW_RUN on the workflow.
     */
    void assertRequestPermissions(BuildRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("The parameter request must be non-null.");
        }
        
        Workflow workflow = request.getWorkflow();
        if (workflow == null) {
            throw new IllegalArgumentException("The workflow must be non-null.");
        }
        
        if (RequestSourceEnum.Task.equals(request.getRequestSource())) {
            // tasks use a special level of permission to launch workflows
            if (!getAuthority().hasPermission(workflow, UBuildAction.WORKFLOW_RUN)) {
                throw AuthorizationRuntimeException.createExceptionForCurrentUser(
                    UBuildAction.WORKFLOW_RUN, workflow.getName());
            }
        }
        else {
            getAuthority().assertPermission(workflow, UBuildAction.WORKFLOW_RUN);
        }
    }
    
    protected Authority getAuthority() {
        return Authority.getInstance();
    }

    /**
     * Seeds the batch counter. On an empty table, MAX returns SQL NULL and getLong turns it into
     * 0, so the first id handed out is 1. A table whose highest id is 41 makes the next id 42.
     */
    protected void setMaxContextId() {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            DataSource dataSource = (DataSource) SpringSupport.getInstance().getBean("baseDataSource");
            conn = dataSource.getConnection();
    
            stmt = conn.prepareStatement("SELECT MAX(BATCH_ID) AS MAX_BATCH_ID FROM BUILD_REQUEST");
    
            rs = stmt.executeQuery();
            if (rs.next()) {
                contextId = rs.getLong("MAX_BATCH_ID");
            }
        }
        catch(Exception e) {
            // Any failure, including a missing data source bean, becomes a runtime exception and
            // stops init.
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        finally{
            // Resources are closed in reverse order of opening, and close errors are dropped so
            // that every resource still gets closed.
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception e) {} // ignore
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception e) {} // ignore
            }
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception e) {} // ignore
            }
        }
    }

    /**
     * A request without a build life is never treated as preflight.
     */
    protected boolean isPreflightRequest(BuildRequest request) {
        boolean result = false;
        
        BuildLife buildLife = request.getBuildLife();
        if (buildLife != null) {
            result = buildLife.isPreflight();
        }
        
        return result;
    }
    
    protected boolean isDelayedRequest(BuildRequest request) {
        Date delayUntilDate = request.getDelayUntilDate();
        // The delay date must lie strictly after now; a date that is null, in the past or equal to
        // now means run at once.
        return delayUntilDate != null && delayUntilDate.after(new Date());
    }
    
    /**
     * Marks the request DELAYED_BUILD and commits before scheduling. When the one-time event
     * fires, it reloads the request in a new unit of work and calls runBuild or runWorkflow, as
     * chosen by runBuild.
     */
    protected void delayRequest(BuildRequest request, final boolean runBuild) {
        log.debug("Delaying request of " + request.getName() + " to " + request.getDelayUntilDate());
        
        request.setStatus(BuildRequestStatusEnum.DELAYED_BUILD);
        request.setStartDate(new Date());
        // The workspace date is set to the delay date, not the current time; when the event fires,
        // it is set again.
        request.setWorkspaceDate(request.getDelayUntilDate());
        
        // The delayed status is committed first, so it is stored before the scheduler holds the
        // event.
        getPersistenceHelper().commitCurrentUnitOfWork();
        
        try {
            String eventName = getNameForDelayedRequest(request);
            Scheduler.getInstance().addOneTimeEvent(eventName, new Runnable() {
                // The task keeps a handle, not the request object, and dereferences it in its own
                // unit of work when it fires. If the request no longer exists, nothing runs.
                private Handle requestHandle = Handle.valueOf(request);
                private boolean doRunBuild = runBuild;
                
                public void run() {
                    
                    if (log.isInfoEnabled()) {
                        log.info("Running delayed request " + requestHandle);
                    }
                    
                    BuildRequest request = null;
                    UnitOfWork uow = null;
                    try {
                        uow = getPersistenceHelper().createUnitOfWork();
                        request = (BuildRequest) requestHandle.dereference();
                        if (request != null) {
                            request.setWorkspaceDate(request.getDelayUntilDate());
                            if (doRunBuild) {
                                runBuild(request);
                            } else {
                                runWorkflow(request);
                            }
                        }
                        uow.commit();
                    }
                    catch (PersistenceException pe) {
                        log.error(pe.getMessage(), pe);
                    }
                    catch (Exception e) {
                        log.error(e.getMessage(), e);
                        if (uow != null && request != null) {
                            try {
                                request.setStatus(BuildRequestStatusEnum.FAILED);
                                uow.commit();
                            }
                            catch (PersistenceException pe2) {
                                log.error(pe2.getMessage(), pe2);
                            }
                        }
                    }
                    finally {
                        // The unit of work created for the scheduled run is always closed, whether
                        // the run succeeds or fails.
                        if (uow != null) {
                            uow.close();
                        }
                    }
                }
            },
            request.getDelayUntilDate());
        }
        catch (UBuildException e) {
            throw new UBuildRuntimeException("Unable to schedule delayed request", e);
        }
    }
    
    /**
     * Merging is tried only for batches that isEligibleForMerge accepts; otherwise the caller
     * creates a new context.
     */
    protected boolean mergeBuildRequests(BuildRequest[] requests) {
        boolean merged = false;
        
        if (isEligibleForMerge(requests)) {
            merged = mergeBuildRequestsIntoRequestContext(requests);
        }
        
        return merged;
    }
    
    /**
     * Contexts are offered the batch in list order, and the first one whose mergeRequests accepts
     * it wins.
     */
    protected synchronized boolean mergeBuildRequestsIntoRequestContext(BuildRequest[] requests) {
        boolean merged = false;
        
        RequestContext[] contextArray = getContexts();

        // try to merge into an existing context
        for (int i = 0; !merged && i < contextArray.length; i++) {
            if (contextArray[i].mergeRequests(requests)) {
                merged = true;
                break;
            }
        }

        return merged;
    }
    
    /**
     * The first request's source decides. Repository requests follow isMergingRequests, scheduled
     * requests always qualify, manual requests qualify only if none is preflight and
     * isMergingManualRequests is set, and every other source never merges.
     */
    private boolean isEligibleForMerge(BuildRequest[] requests) {
        boolean attemptMerge = false;
        RequestSourceEnum requestSource = requests[0].getRequestSource();
        if (RequestSourceEnum.Repository.equals(requestSource)) {
            attemptMerge = isMergingRequests();
        } else if (RequestSourceEnum.Scheduled.equals(requestSource)) {
            attemptMerge = true;
        } else if (RequestSourceEnum.Manual.equals(requestSource)) {
            boolean isPreflight = false;
            for (BuildRequest request : requests) {
                if (request.isPreflight()) {
                    isPreflight = true;
                    break;
                }
            }
            attemptMerge = !isPreflight && isMergingManualRequests();
        }
        return attemptMerge;
    }
    
    /**
     * Runs on the event thread. Only originating requests (those with a build profile) are routed,
     * to the context found by batch id; if no context is found, the event is only logged.
     */
    synchronized void handleBuildRequestFailedEvent(BuildRequestFailedEvent event) {
        BuildRequest request = event.getBuildRequest();
        if (request.getBuildProfile() != null) {
            RequestContext context = getContext(request);
            if (context != null) {
                context.markAsFailed(request);
            }
            else {
                log.error("Unable to find a context for failed request "
                    + request.getProject().getName() + " - " + request.getWorkflow().getName() 
                    + " (" + request.getId() + ")");
            }
        }
    }
    
    /**
     * Same routing as for failures, but the context is told that a build life was not needed.
     */
    synchronized void handleBuildRequestBuildNotNeededEvent(BuildRequestBuildNotNeededEvent event) {
        BuildRequest request = event.getBuildRequest();
        if (request.getBuildProfile() != null) {
            RequestContext context = getContext(request);
            if (context != null) {
                context.handleBuildLifeNotNeeded(request);
            }
            else {
                log.error("Unable to find a context for build not needed request "
                    + request.getProject().getName() + " - " + request.getWorkflow().getName() 
                    + " (" + request.getId() + ")");
            }
        }
    }
    
    synchronized void handleWorkflowEndEvent(WorkflowEndEvent event) {
        // Only ends of originating workflows mark a request complete in its context; ends of other
        // workflows are ignored here.
        if (event.getSource().getWorkflow().isOriginating()) {
            BuildRequest request = event.getBuildRequest();
            RequestContext context = getContext(request);
            if (context != null) {
                context.markAsCompleted(request);
            }
            else {
                log.error("Unable to find a context for completed request "
                    + request.getProject().getName() + " - " + request.getWorkflow().getName() 
                    + " (" + request.getId() + ")");
            }
        }
    }
    
    protected LinkedBlockingQueue<Runnable> getRequestQueue() {
        return requestQueue;
    }
    
    protected LinkedBlockingQueue<RequestContext> getContextQueue() {
        return contextQueue;
    }
    
    protected LinkedBlockingQueue<BuildRequest> getWorkflowQueue() {
        return workflowQueue;
    }

    protected LinkedBlockingQueue<EventObject> getEventQueue() {
        return eventQueue;
    }
    
    /**
     * Synchronized pre-increment, so concurrent callers get distinct ids above the seeded maximum.
     */
    protected synchronized long getNextContextId() {
        return ++contextId;
    }
    
    protected RequestContext createRequestContext(BuildRequest[] requests, Long id, boolean restart) {
        // The context receives this service together with the batch id and the restart flag.
        return new RequestContext(this, requests, id, restart);
    }
    
    protected BuildServicePersistenceHelper getPersistenceHelper() {
        return persistenceHelper;
    }

    /**
     * Concatenates the debug strings of a snapshot of the live contexts; it is empty when none is
     * running.
     */
    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();

        RequestContext[] contexts = getContexts();
        if (contexts != null) {
            for (RequestContext context : contexts) {
                sb.append(context.toDebugString());
            }
        }

        return sb.toString();
    }

    /**
     * Listener for events of interest.
     */
    protected class BuildRequestEventListener implements EventListener {
        
        /**
         * Only failed and not-needed events are queued, and other build request events are
         * dropped. All handling happens later on the event thread, inside its own unit of work.
         */
        public synchronized void handleEvent(EventObject event) {
            if (event instanceof BuildRequestFailedEvent) {
                getEventQueue().add(event);
            } 
            else if (event instanceof BuildRequestBuildNotNeededEvent) {
                getEventQueue().add(event);
            }
        }
        
        public Class<?> getEventClass() {
            // Listens to the BuildRequestEvent class; with null criteria, the type checks in
            // handleEvent do the filtering.
            return BuildRequestEvent.class;
        }
        
        public Criteria[] getCriteria() {
            return null;
        }
    }

    /**
     * Listener for events of interest.
     */
    protected class WorkflowEndEventListener implements EventListener {
        /**
         * Only queues the event; the context is updated later on the event thread.
         */
        public synchronized void handleEvent(EventObject event) {
            if (event instanceof WorkflowEndEvent) {
                getEventQueue().add(event);
            }
        }
        
        public Class<?> getEventClass() {
            return WorkflowEndEvent.class;
        }
        
        public Criteria[] getCriteria() {
            return null;
        }
    }


    /**
     * Return whether the server is in an administrative lock or not.
     * 
     * @return true if in lock, false otherwise. Will also return false if the server settings could not be
     * restored, but will log a warning.
     */
    protected boolean isServerInAdministrativeLock() {
        
        boolean inLock = false;
        
        try {
            // Read from storage on every call, so a lock takes effect at the next request without
            // a restart.
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            inLock = settings.isServerInAdministrativeLock();
        }
        catch (PersistenceException e) {
            log.warn("Unable to restore server setting to determine if server is in administrative lock.", e);
        }
        
        return inLock;
    }
    
    /**
     * Run to process requests, managing them in a queue.
     */
    private class RequestProcessor implements Runnable {
        /**
         * A runner goes to the pool as soon as it is taken. Any Throwable, including a pool
         * rejection, is logged, and the loop goes on.
         */
        public void run() {
            while (!isShutdown()) {
                Runnable runnable = null;
                
                try {
                    runnable = getRequestQueue().take();
                    threadPool.execute(runnable);
                }
                catch (Throwable t) {
                    log.error(t.getMessage(), t);
                }
            }
        }
    }

    /**
     * Run to process contexts, managing them in a queue.
     */
    private class ContextProcessor implements Runnable {
        public void run() {
            while (!isShutdown()) {
                RequestContext context = null;
                
                try {
                    context = getContextQueue().take();
                    // Registered before running, so aborts, restarts and events that arrive during
                    // the run can find this context by batch id.
                    addContext(context);
                    
                    // The shutdown check after take lets a context taken during shutdown be
                    // registered but not run.
                    if (!isShutdown()) {
                        UnitOfWork uow = null;
                        try {
                            uow = getPersistenceHelper().createUnitOfWork();
                            // Exceptions from the run are logged here and the context is
                            // completed. The unit of work opened for the run is always closed.
                            context.run();
                        }
                        catch (Exception e) {
                            // A failed run removes and shuts down the context. After a normal
                            // return, the context stays registered and is not removed here.
                            completeContext(context);
                            log.error("Error running build requests in context.", e);
                        }
                        finally {
                            if (uow != null) {
                                uow.close();
                            }
                        }
                    }
                }
                catch (Throwable t) {
                    // Even an Error thrown outside the inner block completes the context, so a
                    // broken context does not stay in the live list.
                    if (context != null) {
                        completeContext(context);
                    }
                    log.error(t.getMessage(), t);
                }
            }
        }
    }

    /**
     * Run to process workflow requests, managing them in a queue.
     */
    private class WorkflowProcessor implements Runnable {
        public void run() {
            while (!isShutdown()) {
                BuildRequest request = null;
                
                try {
                    request = getWorkflowQueue().take();
                    
                    if (!isShutdown()) {
                        UnitOfWork uow = null;
                        try {
                            uow = getPersistenceHelper().createUnitOfWork();
                            // Each request starts in its own unit of work, which is always closed.
                            // A failure is only logged, and the request's status is not changed
                            // here.
                            startWorkflowExecution(request);
                        }
                        catch (Exception e) {
                            log.error("Error starting workflow execution.", e);
                        }
                        finally {
                            if (uow != null) {
                                uow.close();
                            }
                        }
                    }
                }
                catch (Throwable t) {
                    log.error(t.getMessage(), t);
                }
            }
        }
    }

    /**
     * Run to process queued build request and workflow end events.
     */
    private class EventProcessor implements Runnable {
        public void run() {
            while (!isShutdown()) {
                EventObject event = null;
                
                try {
                    event = getEventQueue().take();
                    
                    if (!isShutdown()) {
                        UnitOfWork uow = null;
                        // Every event is handled in a fresh unit of work, which is closed whatever
                        // the outcome.
                        try {
                            uow = getPersistenceHelper().createUnitOfWork();
                            
                            if (event instanceof BuildRequestFailedEvent) {
                                BuildRequestFailedEvent buildRequestFailedEvent = (BuildRequestFailedEvent) event;
                                handleBuildRequestFailedEvent(buildRequestFailedEvent);
                            }
                            else if (event instanceof BuildRequestBuildNotNeededEvent) {
                                BuildRequestBuildNotNeededEvent notNeededEvent = (BuildRequestBuildNotNeededEvent) event;
                                handleBuildRequestBuildNotNeededEvent(notNeededEvent);
                            }
                            else if (event instanceof WorkflowEndEvent) {
                                WorkflowEndEvent workflowEndEvent = (WorkflowEndEvent) event;
                                handleWorkflowEndEvent(workflowEndEvent);
                            }
                            else {
                                log.error("Unrecognized event type found on event queue. Ignoring event of type: " 
                                    + event.getClass());
                            }
                        }
                        catch (Exception e) {
                            log.error("Error processing event in BuildService", e);
                        }
                        finally {
                            if (uow != null) {
                                uow.close();
                            }
                        }
                    }
                }
                catch (Throwable t) {
                    log.error(t.getMessage(), t);
                }
            }
        }
    }

    @Override
    public Collection<BuildRequest> getWaitingForRequests(BuildRequest request) {
        
        RequestContext context = getContext(request);
        // The process state is taken from the live context that owns the request's batch, and its
        // waiting-for requests are returned.
        ProcessState state = context.getProcessState(request);

        return state.getWaitingForRequests();
    }
}
