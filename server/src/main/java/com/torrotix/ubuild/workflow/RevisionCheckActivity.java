package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.locking.ResourceRequest;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.agentfilter.agentpool.AgentPoolFilter;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.template.PreProcessConfig;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.services.agent.RequiredAgentOfflineException;
import com.torrotix.ubuild.services.jobs.AgentFilterAgentSelector;
import com.torrotix.ubuild.services.jobs.AgentSelector;
import com.torrotix.ubuild.services.jobs.FixedAgentSelector;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Job for the source pre-processing.
 */
public class RevisionCheckActivity
    extends JobTraceActivity
    implements UBuildWorkflowExecutionContextFactory {
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(RevisionCheckActivity.class);

    /**
     * Job trace property set to "true" or "false" when the activity completes; the value comes
     * from determineRevisionFoundResult.
     */
    public static final String JOB_PROP_REVISION_FOUND = "revision.found";

    protected static final String AGENT_REQUIRED = "agent.required";

    /**
     * The quiet period.
     */
    protected static final String QUIET_PERIOD = "quiet.period";

    /**
     * The time the job starts performing the revision check.
     */
    protected static final String CHECK_START_TIME = "check.start.time";

    /**
     * Shared date logic. The runtime start, end and latest change times live on the workflow
     * context, not in this activity's properties.
     */
    private RevisionCheckDateUtility dateUtility;

    /**
     * Constructor.
     */
    public RevisionCheckActivity(String name, UBuildWorkflowExecutionContextFactory contextFactory,
                                 AgentResourceRequestFactory agentResourceRequestFactory, BuildRequest buildRequest,
                                 Date revisionCheckStartDate, long quietPeriod, boolean agentRequired,
                                 RevisionCheckDateUtility dateUtility) {

        // Every setting is stored as a string activity property, so the getters below parse it
        // back. A null start date leaves its property absent.
        super(name, contextFactory, agentResourceRequestFactory);
        this.dateUtility = dateUtility;
        setAgentRequired(agentRequired);
        setQuietPeriod(quietPeriod);
        setBuildRequestId(buildRequest.getId());
        setRevisionCheckStartDate(revisionCheckStartDate);
    }

    @Override
    public ExecutionStatus execute(UBuildWorkflowExecutionContext workflowContext)
            throws Exception {

        Date revisionCheckStartDate = getRevisionCheckStartDate();
        // Seed the runtime start time from the configured start date only while it is still unset
        // (0), so a start time already moved earlier on a previous pass is kept.
        if (revisionCheckStartDate != null && dateUtility.getCheckStartTime(workflowContext) == 0) {
            dateUtility.setCheckStartTime(workflowContext, revisionCheckStartDate.getTime());
        }

        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();

        ExecutionStatus status = null;
        try {
            // True means a continuation will re-enter execute at the end time, so the check does
            // not run now. False means any remaining wait of 20 s or less has already been slept.
            if (sleepOrScheduleContinuationUntilRevisionCheckEndTime(workflowContext)) {
                status = ExecutionStatus.EXECUTING;
            }
            else {
                // Must run before the children start, because the step config activities read the
                // runtime start time written here.
                dateUtility.determineAndSetStartTimeForRevisionCheckExecution(workflowContext, getQuietPeriod());
                status = executeRevisionCheck(workflowContext);
            }
            uow.commit();
        }
        finally {
            uow.close();
        }

        return status;
    }

    /**
     * Acquires an agent if one is required, otherwise starts the child activities.
     */
    protected ExecutionStatus executeRevisionCheck(UBuildWorkflowExecutionContext workflowContext)
            throws Exception {

        // The trace is loaded or created before binding, because the lookup context is built from
        // it.
        JobTrace jobTrace = getOrCreateJobTrace(workflowContext);

        LookupContext.bind(new LookupContext(jobTrace));
        ExecutionStatus status = ExecutionStatus.EXECUTING;
        try {
            // Resource manager logic for agent selection, acquisition, and release.
            if (isAgentRequired() &&
                    (workflowContext.getAgentId() == null)) {
                // With no agent on the context yet, only a resource request is made and the status
                // stays EXECUTING. Children start only on a later pass that finds an agent id. The
                // agent selector reads the lookup context bound above.
                BuildRequest buildRequest = getBuildRequest();
                AgentSelector agentSelector = getAgentSelectorForRequest(buildRequest);
                String workDir = getResolvedWorkDir(jobTrace);
                ResourceRequest request =
                    getAgentResourceRequestFactory().createResourceRequest(workflowContext,
                                                                           agentSelector, workDir);
                acquireAgent(workflowContext, request, jobTrace, jobTrace);
                // waiting for agent acquisition
                status = ExecutionStatus.EXECUTING;
            }
            // The required agents are acquired, proceed to child activities.
            else {
                // RUNNING is committed before any child starts.
                jobTrace.setStatus(JobStatusEnum.RUNNING);
                UnitOfWork.getCurrent().commit();
                workflowContext.setJobTraceId(jobTrace.getId());

                status = createChildExecutionContextsAndExecuteFirst(workflowContext);
            }
        }
        finally {
            // Unbind even on failure, so the lookup context does not stay bound to this thread.
            LookupContext.unbind();
        }

        return status;
    }

    /**
     * Get the job trace for this activity or create a job trace. If this activity needs to resume
     * but there is no job trace, one should be created.
     *
     * @throws PersistenceException if there is a database problem.
     */
    protected JobTrace getOrCreateJobTrace(UBuildWorkflowExecutionContext workflowContext)
            throws PersistenceException, RequiredAgentOfflineException {

        JobTrace jobTrace = workflowContext.getJobTrace();

        // A trace is created only when the context has none. It is stored and committed at once so
        // its id can be recorded on the context.
        if (jobTrace == null) {
            BuildRequest buildRequest = getBuildRequest();

            BuildProfile buildProfile = buildRequest.getBuildProfile();
            Handle buildProfileHandle = Handle.valueOf(buildProfile);
            Handle requesterHandle = Handle.valueOf(buildRequest);
            RequestSourceEnum requestSource = buildRequest.getRequestSource();

            jobTrace = new VanillaJobTrace(buildProfileHandle, null, null, requesterHandle, requestSource, getName());
            jobTrace.store();
            UnitOfWork.getCurrent().commit();

            workflowContext.setJobTraceId(jobTrace.getId());
        }

        return jobTrace;
    }

    /**
     * Executed each time a child finishes.
     *
     * @param workflowContext the context of the activity that finished.
     */
    @Override
    protected void lastChildClosed(UBuildWorkflowExecutionContext workflowContext) {
        // next revision check not needed unless we detect one is necessary
        boolean isCompleted = true;
        JobStatusEnum completedStatus = null;
        ExecutionContext executionContext = workflowContext.getExecutionContext();
        try {
            BuildRequest buildRequest = getBuildRequest();
            BuildProfile buildProfile = buildRequest.getBuildProfile();

            // check for additional changes
            long largestTimeOfNextRevisionCheck = 0;
            // getTimeOfNextRevisionCheck also records the newest change time. A source therefore
            // counts only when its change is newer than every one seen before it. Others return
            // -1, which never beats the starting 0. Example: a change at 10:00:00 with a 60000 ms
            // quiet period gives 10:01:00.
            for (SourceConfig sourceConfig : buildProfile.getSourceConfigs()) {
                String propName = sourceConfig.getLatestChangeTimePropertyName();
                long timeOfNextRevisionCheck =
                    dateUtility.getTimeOfNextRevisionCheck(workflowContext, propName, getQuietPeriod());
                if (timeOfNextRevisionCheck > largestTimeOfNextRevisionCheck) {
                    largestTimeOfNextRevisionCheck = timeOfNextRevisionCheck;
                }
            }

            // A later time means changes arrived inside the quiet period, so the end time is
            // pushed out and the children run again. An unset end time reads as the current time.
            if (largestTimeOfNextRevisionCheck > dateUtility.getCheckEndTime(workflowContext)) {
                isCompleted = false;

                dateUtility.setCheckEndTime(workflowContext, largestTimeOfNextRevisionCheck);
                // don't execute now if we can schedule a continuation
                if (!sleepOrScheduleContinuationUntilRevisionCheckEndTime(workflowContext)) {
                    isCompleted = ExecutionStatus.CLOSED.equals(
                                        createChildExecutionContextsAndExecuteFirst(workflowContext));
                }
            }
        }
        catch (Exception e) {
            // Any failure still completes the job and closes the activity, with the job marked
            // FAILED and the execution FAULTING.
            log.error("Failed to execute the sequence's child activity.", e);
            isCompleted = true;
            completedStatus = JobStatusEnum.FAILED;
            executionContext.setExecutionStatus(ExecutionStatus.FAULTING);
        }

        if (isCompleted) {
            log.info("Revision Check activity complete");
            setRevisionFoundResult(workflowContext);
            // completedStatus stays null on the normal path.
            workflowContext.completeJob(completedStatus);
            workflowContext.getExecutionContext().closeActivity();
        }
        else {
            log.info("Revision Check activity NOT complete");
        }
    }

    protected void setRevisionFoundResult(UBuildWorkflowExecutionContext workflowContext) {
        // Joins the current unit of work if one exists. Only a unit of work created here is closed
        // here.
        boolean createdUow = false;
        UnitOfWork uow = null;
        try {
            if (UnitOfWork.hasCurrent()) {
                uow = UnitOfWork.getCurrent();
            }
            else {
                uow = UnitOfWork.create(UBuildUserFactory.getSystemUser());
                createdUow = true;
            }
            JobTrace jobTrace = workflowContext.getJobTrace();

            boolean revisionFound = determineRevisionFoundResult(workflowContext, jobTrace);

            jobTrace.setProperty(JOB_PROP_REVISION_FOUND, String.valueOf(revisionFound));

            uow.commit();
        }
        catch (Exception e) {
            // Failures are logged and rolled back but not rethrown, so the caller still completes
            // the job without the property.
            log.error("Error setting the source change pre-processing result on the job", e);

            if (uow != null) {
                try {
                    uow.cancel();
                }
                catch (PersistenceException pe) {
                    log.error(
                        "Persistence action failed to rollback " + "while handling a internal fault in job "
                            + workflowContext.getJobTraceId(), pe);
                }
            }

            return;
        }
        finally {
            if (createdUow) {
                uow.close();
            }
        }
    }

    private boolean determineRevisionFoundResult(UBuildWorkflowExecutionContext workflowContext,
                                                 JobTrace jobTrace) {
        // False when no start date was configured. True as soon as any source's recorded latest
        // change time is strictly after the configured start date; the runtime start time is not
        // used. Blank values are skipped, and a non-numeric value throws NumberFormatException,
        // which reaches the caller's catch.
        boolean revisionFound = false;

        Date startDate = getRevisionCheckStartDate();
        if (startDate != null ) {
            long startDateTime = startDate.getTime();
            BuildRequest buildRequest = getBuildRequest();
            BuildProfile buildProfile = buildRequest.getBuildProfile();
            for (SourceConfig sourceConfig : buildProfile.getSourceConfigs()) {
                String latestChangeTimePropName = sourceConfig.getLatestChangeTimePropertyName();
                String latestChangeTimePropValue = jobTrace.getProperty(latestChangeTimePropName);
                if (StringUtils.isNotBlank(latestChangeTimePropValue)) {
                    long latestChangeTime = Long.valueOf(latestChangeTimePropValue);
                    if (latestChangeTime > startDateTime) {
                        log.info("Source change found after the start date. Marking the request as having a source change.");
                        revisionFound = true;
                        break;
                    }
                }
            }
        }

        return revisionFound;
    }

    /**
     * Child executes may be delayed.
     *
     * @param workflowContext the parent's context.
     * @return whether or not a child activity is executing.
     */
    protected ExecutionStatus createChildExecutionContextsAndExecuteFirst(UBuildWorkflowExecutionContext workflowContext)
        throws Exception {

        // Contexts are created for every enabled child, but only the first is started here. With
        // no enabled children the result stays CLOSED.
        ExecutionStatus status = ExecutionStatus.CLOSED;
        for (Activity childActivity : getEnabledChildren()) {
            ExecutionContext childContext = createChildExecutionContext(workflowContext, childActivity, null);
            if (status.equals(ExecutionStatus.CLOSED)) {
                childContext.executeActivityAsync();
                status = ExecutionStatus.EXECUTING;
            }
        }
        return status;
    }

    /**
     * Create an execution context for a child activity.
     *
     * @param workflowContext the agent and job for the activity.
     * @param childActivity the child activity related to the returned context.
     * @param agentId the agent ID to use for the child activity.
     * @return the new execution context.
     * @throws Exception
     */
    protected ExecutionContext createChildExecutionContext(UBuildWorkflowExecutionContext workflowContext,
                                                           Activity childActivity, Long agentId)
                                                               throws Exception {
        ExecutionContext childContext = workflowContext.getExecutionContext().createChild(childActivity);

        // The wrapper exists only to set the agent id on the child context; the callers here pass
        // null.
        UBuildWorkflowExecutionContext childWorkflowContext = new UBuildWorkflowExecutionContext(childContext);
        childWorkflowContext.setAgentId(agentId);

        return childContext;
    }

    /**
     * Check if an agent is required to run this job.
     *
     * @return true if an agent is required to run the job, false if not.
     */
    protected boolean isAgentRequired() {
        // An unset property reads as false.
        return Boolean.valueOf(getProperty(AGENT_REQUIRED));
    }

    /**
     * Set a flag indicating if an agent is required to run this job.
     *
     * @param agentRequired true if an agent is required to run the job, false if not.
     */
    protected void setAgentRequired(boolean agentRequired) {
        setProperty(AGENT_REQUIRED, String.valueOf(agentRequired));
    }

    /**
     * Set the build request ID.
     *
     * @param requestId the build request ID.
     */
    protected void setBuildRequestId(Long requestId) {
        setProperty("request.id", String.valueOf(requestId));
    }

    /**
     * @return the build request ID.
     */
    protected Long getBuildRequestId() {
        return new Long(getProperty("request.id"));
    }

    /**
     * @return the build request.
     */
    protected BuildRequest getBuildRequest() {
        // Restored on every call rather than cached. The checked persistence error is rethrown
        // unchecked.
        try {
            Long buildRequestId = getBuildRequestId();
            BuildRequest buildRequest = BuildRequestFactory.getInstance().restore(buildRequestId);
            return buildRequest;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Set the quiet period.
     *
     * @param quietPeriod the quiet period.
     */
    protected void setQuietPeriod(long quietPeriod) {
        setProperty(QUIET_PERIOD, String.valueOf(quietPeriod));
    }

    /**
     * @return the quiet period.
     */
    protected long getQuietPeriod() {
        String value = getProperty(QUIET_PERIOD);
        // An unset property reads as 0. The value is added to millisecond timestamps, so it is in
        // milliseconds.
        return (value == null) ? 0 : Long.valueOf(value).longValue();
    }

    /**
     * Get the revision check start date. This is the date of which the source will check for
     * changes between. This is set during the creation of the revision check job.
     *
     * @return the start date of the quiet period, or null if this has not been set.
     */
    protected Date getRevisionCheckStartDate() {
        Date revisionCheckStartDate = null;

        // The key matches the runtime start time key in RevisionCheckDateUtility, but this reads
        // the activity property, not the runtime property.
        String revisionCheckStartDateStr = getProperty(CHECK_START_TIME);
        if (revisionCheckStartDateStr != null) {
            revisionCheckStartDate = new Date(Long.valueOf(revisionCheckStartDateStr));
        }

        return revisionCheckStartDate;
    }

    /**
     * Set the revision check start date.
     *
     * @param revisionCheckStartDate the revision check start date.
     */
    protected void setRevisionCheckStartDate(Date revisionCheckStartDate) {
        // A null date is not stored, so the getter then returns null.
        if (revisionCheckStartDate != null) {
            setProperty(CHECK_START_TIME, String.valueOf(revisionCheckStartDate.getTime()));
        }
    }

    protected AgentSelector getAgentSelectorForRequest(BuildRequest buildRequest)
        throws RequiredAgentOfflineException {

        AgentSelector agentSelector = null;

        // A request whose trace already has an agent is pinned to that agent.
        JobTrace existingJobTrace = buildRequest.getJobTrace();
        if (existingJobTrace != null && existingJobTrace.getAgent() != null) {
            agentSelector = new FixedAgentSelector(new Agent[] { existingJobTrace.getAgent() }, true);
        }
        else {
            BuildProfile profile = buildRequest.getBuildProfile();
            Project project = profile.getProject();
            ProjectTemplate template = project.getTemplate();
            PreProcessConfig preProcessConfig = template.getPreProcessConfig();
            AgentFilter filter = preProcessConfig.getAgentFilter();

            // Try to get the agent filter from the agent prop, if it's specified in the project
            // template.
            if (filter == null) {
                // Fallback: the agent property, after parameter resolution, names an agent pool. A
                // failed pool lookup is ignored here and ends in the exception below.
                String agentProp = preProcessConfig.getAgentProp();
                if (agentProp != null) {
                    agentProp = ParameterResolver.resolve(agentProp);
                    AgentPool agentPool = null;
                    try {
                        agentPool = AgentPoolFactory.getInstance().restoreForName(agentProp);
                    }
                    catch (PersistenceException e) {
                        // it's ok if this doesn't resolve to an agent pool. Move on and throw the
                        // error below.
                    }
                    if (agentPool != null) {
                        filter = new AgentPoolFilter(agentPool);
                    }
                    else {
                        log.error("Error getting Agent.  Agent property could not be resolved.");
                    }
                }
            }
            // Throw an error if there still is no filter.
            if (filter == null) {
                throw new RequiredAgentOfflineException("No agent filter for change log quiet period on project "
                        + profile.getProject().getName());
            }

            // LookupContext.getCurrent() relies on the binding made in executeRevisionCheck.
            agentSelector = new AgentFilterAgentSelector(filter, LookupContext.getCurrent(), null);
        }

        return agentSelector;
    }

    protected boolean sleepOrScheduleContinuationUntilRevisionCheckEndTime(UBuildWorkflowExecutionContext workflowContext)
                                                     throws Exception {
        boolean continuationCreated = false;
        long endTime = dateUtility.getCheckEndTime(workflowContext);
        long sleepTime = endTime - System.currentTimeMillis();
        // With more than 20 s left, a one-time event is scheduled at the end time to resume
        // execute, and the thread is freed. The scheduling is queued as post-commit work. Example:
        // 90 s left schedules; 15 s left sleeps 15 s; a past end time does not wait.
        if (sleepTime > 20000) {
            log.info("Continuing in " + sleepTime + " ms");

            // sleep as a continuation until the next revision needs to be checked
            Continuation continuation = workflowContext.createContinuation("execute");

            // One event name per build request.
            final String eventName = new RevisionCheckScheduleEventName().nameForRequest(getBuildRequest());
            ScheduleOneTimeEventContinuationRunnable runnable =
                new ScheduleOneTimeEventContinuationRunnable(eventName, continuation, new Date(endTime),
                             "Error sleeping until next revision check");
            workflowContext.getExecutionContext().queuePostCommitWork(runnable);

            continuationCreated = true;
        }

        // sleep in memory
        else {
            if (sleepTime > 0) {
                log.info("Sleeping for " + sleepTime + " ms");
                try {
                    // If interrupted, the error is logged and false is still returned, so the
                    // check runs without finishing the wait.
                    Thread.sleep(sleepTime);
                }
                catch (InterruptedException e) {
                    log.error("Quiet period interrupted while waiting to perform the next revision check.");
                    Thread.currentThread().interrupt();
                }
            }
        }
        return continuationCreated;
    }
}
