/*
 * Records one run of a workflow for a build request and build life, and acts as the persistent
 * owner of the job traces produced by that run. The workflow, request and build life are held as
 * Handles and dereferenced on first use. The trace list is loaded from BuildLifeJobTraceFactory on
 * demand and cached. postStore drops the cached request and trace list so the next access reloads
 * them. Deletion runs in three steps: preDelete snapshots the traces and request, delete checks
 * permissions and status before removing the case and its request, and postDelete removes the log
 * directory and forwards postDelete to the snapshot.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.fileutils.FileUtils;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.integration.origami.commons.util.Duration;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTraceFactory;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.LifecycleDelete;
import com.torrotix.ubuild.domain.persistent.LifecycleStoreRestore;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.paths.LogPathHelper;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.services.build.BuildService;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

public class WorkflowCase
    extends AbstractPersistent
    implements LifecycleDelete, LifecycleStoreRestore, LockAcquirer  {

    private static final Logger log = Logger.getLogger(WorkflowCase.class);
    
    private static final long serialVersionUID = -6262477115708003357L;

    /**
     * Lazily filled from workflowHandle by getWorkflow; a non-null value is also reported in
     * getPreCommitPersistentArray.
     */
    private Workflow workflow = null;
    
    protected Handle workflowHandle = null;

    protected BuildLife buildLife;

    protected Handle buildLifeHandle = null;

    /**
     * Transient cache of the request behind requestHandle; postStore resets it to null.
     */
    private transient BuildRequest request = null;
    
    protected Handle requestHandle = null;
    
    /**
     * Null means not loaded yet; loadJobTraceList fills it and postStore resets it.
     */
    private List<WorkflowDefinitionJobTrace> jobTraceList;

    protected Date startDate;
    
    protected Date endDate;

    protected WorkflowStatusEnum status;

    /**
     * When set, a later change of status to COMPLETE is stored as COMPLETE_WARN instead.
     */
    private boolean warned;

    protected boolean preflight;

    protected WorkflowPriorityEnum priority = WorkflowPriorityEnum.NORMAL;

    /**
     * Filled by preDelete and read by postDelete after the case itself is gone; transient, so it
     * is never persisted.
     */
    private transient List<LifecycleDelete> postDeleteList = new ArrayList<LifecycleDelete>();

    protected WorkflowCase() {
    }

    protected WorkflowCase(boolean isNew) {
        setNew(isNew);
    }

    /**
     * request must be non-null, since its priority and preflight flag are copied here and its
     * handle is taken; a later change to the request's priority does not reach this case.
     */
    public WorkflowCase(BuildRequest request, 
                        Workflow workflow,
                        BuildLife buildLife) {
        setNew();

        this.request = request;
        this.workflow = workflow;
        this.buildLife = buildLife;

        this.workflowHandle = Handle.valueOf(workflow);
        this.requestHandle = Handle.valueOf(request);
        this.buildLifeHandle = Handle.valueOf(buildLife);

        this.priority = request.getPriority();

        this.preflight = request.isPreflight();
    }

    /**
     * Builds a name for this workflow in a format friendly for displaying to
     * the user. The name includes the project name, project id, workflow name,
     * workflow id, and workflow case id, if they exist.  If the project or
     * workflow do not exist, "[Unknown project]" or "[Unknown workflow]" are
     * used in their place, so this should never return null.
     *
     * @returns A user-friendly name for this workflow. This will never be
     * null.
     */
    public String getProjectAndWorkflowName() {
        Workflow workflow = getWorkflow();
        String workflowName = (workflow != null) ? workflow.getName() : "[Unknown workflow]";
        Long workflowId = (workflow != null) ? workflow.getId() : null;
        String workflowIdStr = (workflowId != null) ? " (id=" + workflowId + ")" : "";

        Project project = getProject();
        String projectName = (project != null) ? project.getName() : "[Unknown project]";
        Long projectId = (project != null) ? project.getId() : null;
        String projectIdStr = (projectId != null) ? " (id=" + projectId + ")" : "";

        Long workflowCaseId = getId();
        String workflowCaseIdStr = (workflowCaseId != null) ? " (caseId=" + workflowCaseId + ")" : "";

        // For example, project "Core" id 3, workflow "Build" id 7 and case id 42 give "Core (id=3)
        // - Build (id=7) (caseId=42)". An unsaved case without a workflow gives "[Unknown project]
        // - [Unknown workflow]", because the project is only reachable through the workflow.
        return projectName + projectIdStr + " - " + workflowName + workflowIdStr + workflowCaseIdStr;
    }

    @Override
    public String getName() {
        // Unlike getProjectAndWorkflowName, this returns null when there is no workflow.
        String name = null;
        if (getWorkflow() != null) {
            name = getWorkflow().getName();
        }
        return name;
    }

    public Workflow getWorkflow() {
        if (this.workflow == null && this.workflowHandle != null) {
            this.workflow = (Workflow) this.workflowHandle.dereference();
        }
        return this.workflow;
    }

    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
    }

    public Project getProject() {
        Project project = null;
        if (getWorkflow() != null) {
            project = getWorkflow().getProject();
        }
        return project;
    }

    /**
     * Reads through buildLifeHandle on every call rather than the buildLife field, and returns
     * null when no handle is set.
     */
    public BuildLife getBuildLife() {
        BuildLife buildLife = null;
        if (buildLifeHandle != null) {
            buildLife = (BuildLife) buildLifeHandle.dereference();
        }
        return buildLife;
    }

    protected void setBuildLife(BuildLife buildLife) {
        // Only the handle is replaced; the buildLife field keeps its old value.
        this.buildLifeHandle = Handle.valueOf(buildLife);
    }

    /**
     * Synchronized so concurrent callers do not both build the list. Once created, even empty, the
     * list is reused until postStore clears it. Without a build life handle it stays empty and the
     * factory is not asked.
     */
    protected synchronized void loadJobTraceList() {
        if (jobTraceList == null) {
            jobTraceList = new ArrayList<WorkflowDefinitionJobTrace>();
            if (buildLifeHandle != null) {
                try {
                    BuildLifeJobTrace[] array = BuildLifeJobTraceFactory.getInstance()
                            .restoreAllForWorkflowCase(this);
                    Collections.addAll(jobTraceList, array);
                }
                catch (PersistenceException e) {
                    // Wrapped because the public getters that call this declare no checked
                    // exception.
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }

    public JobTrace[] getJobTraceArray() {
        return getJobTraceList().toArray(new JobTrace[0]);
    }

    public JobTrace[] getJobTraceArrayForConfig(WorkflowDefinitionJobConfig workflowDefinitionJobConfig) 
            throws PersistenceException {
        // Queries the factory directly on every call and bypasses the cached list. The result is
        // null, not empty, when the case has no build life handle.
        JobTrace[] jobTraceArray = null;
        if (buildLifeHandle != null) {
            jobTraceArray = BuildLifeJobTraceFactory.getInstance()
                    .restoreAllForWorkflowCaseAndJobConfig(this.getId(), workflowDefinitionJobConfig.getId());
        }
        return jobTraceArray;
    }

    public List<JobTrace> getJobTraceList() {
        loadJobTraceList();
        // A copy is returned so callers cannot change the cached list.
        return new ArrayList<JobTrace>(jobTraceList);
    }

    /**
     * Get the {@link WorkflowDefinitionJobTrace}s from a 
     * {@link WorkflowDefinitionJobConfig}
     * 
     * @param wdJobConfig a {@link WorkflowDefinitionJobConfig}
     * @return A List of {@link WorkflowDefinitionJobTrace}s
     */
    public List<WorkflowDefinitionJobTrace> getJobTraceListForWorkflowDefinitionJobConfig(
            WorkflowDefinitionJobConfig wdJobConfig) {
        
        List<WorkflowDefinitionJobTrace> matchingList = new ArrayList<WorkflowDefinitionJobTrace>();
        List<JobTrace> jobTraceList = getJobTraceList();
        for (JobTrace jobTrace : jobTraceList) {
            if (jobTrace instanceof WorkflowDefinitionJobTrace) {
                WorkflowDefinitionJobTrace wdJobTrace = (WorkflowDefinitionJobTrace) jobTrace;
                // wdJobConfig must be non-null, since equals is called on it; traces of other
                // types are skipped.
                if (wdJobConfig.equals(wdJobTrace.getWorkflowDefinitionJobConfig())) {
                    matchingList.add(wdJobTrace);
                }
            }
        }
        return matchingList;
    }

    /**
     * A SUCCESS_WARN trace also counts as success, so this can be true together with hadJobWarned.
     */
    public boolean hadJobSuccess() {
        for (JobTrace jobTrace : getJobTraceList()) {
            if (JobStatusEnum.SUCCESS.equals(jobTrace.getStatus()) ||
                JobStatusEnum.SUCCESS_WARN.equals(jobTrace.getStatus())) {
                return true;
            }
        }
        return false;
    }

    public boolean hadJobWarned() {
        for (JobTrace jobTrace : getJobTraceList()) {
            if (JobStatusEnum.SUCCESS_WARN.equals(jobTrace.getStatus())) {
                return true;
            }
        }
        return false;
    }

    public boolean hadJobFailed() {
        for (JobTrace jobTrace : getJobTraceList()) {
            if (JobStatusEnum.FAILED.equals(jobTrace.getStatus())) {
                return true;
            }
        }
        return false;
    }

    public boolean hadJobAbortedOrTimedOut() {
        for (JobTrace jobTrace : getJobTraceList()) {
            if (JobStatusEnum.ABORTED.equals(jobTrace.getStatus())
                    || JobStatusEnum.TIMED_OUT.equals(jobTrace.getStatus())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Persistent[] getPreCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();

        // Only references that have already been materialized are included; an unloaded workflow
        // or request adds nothing.
        helper.addIfNotNull(workflow);
        helper.addIfNotNull(buildLife);
        helper.addIfNotNull(request);

        return helper.getArray();
    }

    @Override
    public Persistent[] getPostCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();

        // Job traces go into the post-commit array, and only if the list was loaded.
        helper.addIfNotNull(jobTraceList);

        return helper.getArray();
    }

    public Date getStartDate() {
        // Dates are cloned both in and out so that later changes by callers cannot alter this case
        // without marking it dirty.
        return this.startDate == null ? null : (Date) this.startDate.clone();
    }
    
    public void setStartDate(Date startDate) {
        // Setting an equal value does not mark the case dirty.
        if (!ObjectUtil.isEqual(this.startDate, startDate)) {
            this.startDate = startDate == null ? null : (Date) startDate.clone();
            setDirty();
        } 
    }
    
    public Date getEndDate() {
        return this.endDate == null ? null : (Date) this.endDate.clone();
    }
    
    public void setEndDate(Date endDate) {
        if (!ObjectUtil.isEqual(this.endDate, endDate)) {
            this.endDate = endDate == null ? null : (Date) endDate.clone();
            setDirty();
        } 
    }

    public Duration getDuration() {
        if (getStartDate() != null) {
            // Start date alone decides; a null end date is still passed to Duration.
            return new Duration(getStartDate(), getEndDate());
        }

        return null;
    }

    public WorkflowStatusEnum getStatus() {
        return status;
    }

    public boolean isComplete() {
        return (status != null && status.isDone());
    }

    public boolean isSuccess() {
        return status != null && status.isSuccess();
    }

    public boolean isAborted() {
        return WorkflowStatusEnum.ABORTED.equals(status);
    }

    public boolean isSuspended() {
        return WorkflowStatusEnum.SUSPENDED.equals(status);
    }

    public void setStatus(WorkflowStatusEnum status) {
        if (!ObjectUtil.isEqual(this.status, status)) {
            // The comparison uses the requested status, so calling setStatus(COMPLETE) when the
            // case already holds COMPLETE_WARN marks it dirty again and keeps COMPLETE_WARN.
            setDirty();
            // if we're set to COMPLETE and we're warning...
            if (warned && WorkflowStatusEnum.COMPLETE.equals(status)) {
                // this will be ..._WARN
                this.status = WorkflowStatusEnum.COMPLETE_WARN;
            } else {
                this.status = status;
            }
        }
    }

    /**
     * Sets the warn flag, which will cause the status to 
     * be set to _WARN instead of COMPLETE if the status is ever
     * changed to COMPLETE
     */
    public void markWarn() {
        // This does not rewrite a status that is already COMPLETE; only a later
        // setStatus(COMPLETE) is affected.
        markWarn(true);
    }
    
    public void markWarn(boolean warn) {
        if (warned != warn) {
            setDirty();
            warned = warn;
        }
    }

    public void setRequest(BuildRequest request) {
        // Compared by handle, so passing another object for the same stored request does nothing.
        Handle requestHandle = Handle.valueOf(request);
        if (!ObjectUtil.isEqual(this.requestHandle, requestHandle)) {
            setDirty();
            this.request = request;
            this.requestHandle = requestHandle;
            // A null request clears the handle but leaves the preflight flag as it was.
            if (request != null) {
                setPreflight(request.isPreflight());
            }
        }
    }

    public BuildRequest getRequest() {
        if (request == null && requestHandle != null) {
            this.request = (BuildRequest) requestHandle.dereference();
        }
        return this.request;
    }
    
    public Handle getRequestHandle() {
        return requestHandle;
    }

    @Override
    public void delete() {
        // The case's own preflight flag decides the checks, so a case without a request can be
        // deleted too. Preflight cases skip the project edit check.
        Project project = getProject();
        if (project != null 
                && !Authority.getInstance().hasPermission(project, UBuildAction.PROJECT_EDIT) 
                && !isPreflight()) {
            throw new UnableToDeleteException(TranslateMessage.translate("WorkflowCaseDelete", project.getName()));
        }

        // A null status passes this check; only a non-null status that is not done blocks
        // deletion.
        WorkflowStatusEnum status = getStatus();
        
        if (status != null && !status.isDone()) {
            throw new UnableToDeleteException(TranslateMessage.translate("WorkflowCaseDeleteNotDoneException", status.getName()));
        }
        
        // Preflight cases skip both the project edit check and the runtime history permission, so
        // their deletion is gated only by status.
        if (!isPreflight()) {
            Authority.getInstance().assertPermission(UBuildAction.DELETE_RUNTIME_HISTORY);
        }
        // The request is deleted only after the case itself, using the request loaded or cached by
        // getRequest.
        super.delete();
        
        // delete the request as well
        if (getRequest() != null) {
            getRequest().delete();
        }
    }

    @Override
    public void preDelete() {
        // A new list on every call, so a repeated preDelete does not collect duplicate children.
        postDeleteList = new ArrayList<LifecycleDelete>();
    
        // Traces are gathered here, while the case still exists and the factory can find them by
        // case.
        JobTrace[] jobTraceArray = getJobTraceArray();

        for (JobTrace element : jobTraceArray) {
            postDeleteList.add(element);
        }

        if (getRequest() != null) {
            postDeleteList.add(getRequest());
        }
    }

    @Override
    public void postDelete() {
        // delete log files
        LogPathHelper logPathHelper = LogPathHelper.getInstance();
        // The directory path is a script that must be resolved before it can name a real file.
        String baseLogPathScript = logPathHelper.getWorkflowCaseLogDirPath(this);
        String logPathStr = ParameterResolver.resolve(baseLogPathScript);
        File logPath = new File(logPathStr);
        if (logPath.exists()) {
            FileUtils.deleteFile(logPath);
        }

        // Children run in the order preDelete gathered them: job traces first, then the request.
        for (LifecycleDelete child : this.postDeleteList) {
            child.postDelete();
        }
    }

    @Override
    public void preStore() {
    }

    @Override
    public void postStore() {
        // Cached request and traces are dropped so the next access rereads them through the handle
        // and the factory; the workflow field is kept.
        this.request = null;
        this.jobTraceList = null;
    }

    @Override
    public void postRestore() {
    }

    
    /**
     * Both checks must pass: run permission on this case's workflow, and the global abort
     * permission.
     */
    public void assertAbortOrSuspendPermission() {
        Authority.getInstance().assertPermission(workflowHandle, UBuildAction.WORKFLOW_RUN);
        Authority.getInstance().assertPermission(UBuildAction.WORKFLOW_ABORT);
    }
    
    public boolean getAbortOrSuspendPermission() {
        boolean hasPermission = false;
        
        try {
            hasPermission = Authority.getInstance().hasPermission(workflowHandle, UBuildAction.WORKFLOW_RUN)
                    && Authority.getInstance().hasPermission(UBuildAction.WORKFLOW_ABORT);
        } 
        catch (Exception e) {
            // ignore
        }
        
        return hasPermission;
    }
    
    public void assertPrioritizationPermission() {
        Authority.getInstance().assertPermission(workflowHandle, UBuildAction.WORKFLOW_RUN);
        Authority.getInstance().assertPermission(UBuildAction.WORKFLOW_PRIORITIZE);
    }
    
    public boolean getPrioritizationPermission() {
        boolean hasPermission = false;
    
        try {
            hasPermission = Authority.getInstance().hasPermission(workflowHandle, UBuildAction.WORKFLOW_RUN)
                    && Authority.getInstance().hasPermission(UBuildAction.WORKFLOW_PRIORITIZE);
        } 
        catch (Exception e) {
            // ignore
        }
        
        return hasPermission;
    }


    public int getAcquirePriority() {
        // The in-memory priority, or NORMAL if unset, is the fallback when the stored case cannot
        // be read.
        int priority = getPriority() == null ? WorkflowPriorityEnum.NORMAL.getId() : getPriority().getId();
        UnitOfWork uow = null;
        try {
            // A system unit of work is opened only if none is current, and the finally block
            // closes only the one opened here.
            if (!UnitOfWork.hasCurrent()) {
                uow = UnitOfWork.createSystemUnitOfWork();
            }

            // Reads the priority as stored rather than this object's field, so a priority changed
            // elsewhere after this object was loaded is picked up here. If the case was never
            // stored, the error is logged and the in-memory value is used.
            priority = WorkflowCaseFactory.getInstance().restore(getId()).getPriority().getId();
        } 
        catch (Exception e) {
            log.error("Unable to restore workflow instance to retrieve lock acquisition priority: " + e.toString());
            // The finally block still runs after this return, so an opened unit of work is closed.
            return priority;
        }
        finally {
            if (uow != null) {
                uow.close();
            }
        }

        return priority;
    }

    public WorkflowPriorityEnum getPriority() {
        return priority;
    }

    public void setPriority(WorkflowPriorityEnum priority) {
        // The case is marked dirty only when the value changes; null is handled by
        // ObjectUtils.equals.
        if (!ObjectUtils.equals(this.priority, priority)) {
            setDirty();
            this.priority = priority;
        }
    }

    public boolean isRestartable() {
        // An incomplete case is never restartable, and BuildService is not asked in that case.
        return isComplete()
                && BuildService.getInstance().isWorkflowRestartable(getRequest());
    }

    public boolean isPreflight() {
        return preflight;
    }

   public void setPreflight(boolean preflight) {
       if (this.preflight != preflight) {
           setDirty();
           this.preflight = preflight;
       }
    }

    public JobConfig.RunMode getRunMode() {
        // PREFLIGHT or NORMAL follows directly from the case's own preflight flag, not from the
        // request.
        return isPreflight() ? JobConfig.RunMode.PREFLIGHT : JobConfig.RunMode.NORMAL;
    }
}
