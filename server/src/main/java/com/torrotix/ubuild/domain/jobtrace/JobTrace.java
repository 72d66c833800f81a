/*
 * Stores one run of a job: its start and end dates, status, name, priority, agent and build
 * profile references, ordered step traces and named property values. On a stored record, step
 * traces and properties are loaded from their factories the first time they are touched, while a
 * new record starts with both empty. calculateEndStatus derives the job status from the step
 * statuses, and abort marks the job and its unfinished steps as aborted with one timestamp. delete
 * checks permissions first, then postDelete removes the log, changelog, publish and report-data
 * folders on disk. As a lock acquirer, its priority is re-read from storage when a lock is
 * requested.
 */
package com.torrotix.ubuild.domain.jobtrace;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.fileutils.FileUtils;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.integration.origami.commons.util.Duration;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.LifecycleDelete;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.paths.ChangeLogPathHelper;
import com.torrotix.ubuild.runtime.paths.LogPathHelper;
import com.torrotix.ubuild.runtime.paths.PublishPathHelper;
import com.torrotix.ubuild.runtime.paths.ReportDataPathHelper;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.services.lock.LockManagerService;
import com.torrotix.ubuild.step.Step;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * Subclasses supply the owning project and the factory used to restore properties; everything else
 * about steps, status and cleanup is shared here.
 */
public abstract class JobTrace
extends AbstractPersistent
implements LifecycleDelete, LockAcquirer, PropertyValueHolder<PropertyValue> {

    private static final long serialVersionUID = -521665629925775737L;
    
    private static final Logger log = Logger.getLogger(JobTrace.class);
    
    /**
     * Not serialized; only the handle below is persisted, and getBuildProfile fills this cache
     * from it on first use.
     */
    private transient BuildProfile buildProfile = null;
    protected Handle buildProfileHandle = null;
    private Date startDate = null;
    private Date endDate = null;
    private JobStatusEnum status = null;
    
    /**
     * Stays null until initStepTraceArray runs; createStepTrace and removeStep keep each step's
     * sequence equal to its position in this list.
     */
    protected transient List<StepTrace> stepList;


    /**
     * Stays null until initProperties runs; for a stored trace the filling is left to the
     * factory's lazy restore call.
     */
    protected PersistentMap<String, PropertyValue> name2property = null;

    /**
     * Set only through setAgent; getAgent does not keep what it dereferences, so while this is
     * null each call dereferences the handle again.
     */
    private Agent agent = null;
    protected Handle agentHandle = null;
    protected String name = null;
    /**
     * NORMAL unless changed, and getAcquirePriority also falls back to NORMAL when this is null.
     */
    protected WorkflowPriorityEnum priority = WorkflowPriorityEnum.NORMAL;
    
    
    /**
     * The flag goes to AbstractPersistent, and isNew() later decides whether steps and properties
     * are restored from storage or start empty.
     */
    protected JobTrace(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @param buildProfileHandle
     * @param agentHandle
     */
    protected JobTrace(Handle buildProfileHandle, Handle agentHandle) {
        this(true);
        this.buildProfileHandle = buildProfileHandle;
        this.agentHandle = agentHandle;
    }

    /**
     * @return a copy of the start date
     */
    public Date getStartDate() {
        // Returns a clone so callers cannot change the stored date through the returned object.
        return startDate == null ? null : (Date) startDate.clone();
    }
    
    
    public void setStartDate(Date startDate) {
        setDirty();
        // Marks the record dirty even when the date is unchanged, unlike setStatus and setName,
        // which compare first.
        this.startDate = startDate == null ? null : (Date) startDate.clone();
    }
    
    
    /**
     * @return a copy of end date.
     */
    public Date getEndDate() {
        return endDate == null ? null : (Date) endDate.clone();
    }
    
    
    public void setEndDate(Date endDate) {
        setDirty();
        this.endDate = endDate == null ? null : (Date) endDate.clone();
    }
    
    
    /**
     * @return status
     */
    public JobStatusEnum getStatus() {
        return status;
    }
    
    
    public void setStatus(JobStatusEnum status) {
        // Setting the same status again leaves the record clean, so repeated updates cause no
        // extra writes.
        if (!ObjectUtil.isEqual(this.status, status)) {
            setDirty();
            this.status = status;
        }
    }

    
    /**
     * @return true if this job has a status that is done.
     */
    public boolean isDone() {
        // A trace with no status yet counts as not done.
        return getStatus() != null && getStatus().isDone();
    }
    
    
    /**
     * @return true if this job has finished successfully.
     */
    public boolean isSuccess() {
        return getStatus() != null && getStatus().isSuccess();
    }

    /**
     * @return name
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }

    /**
     * @return project for this job trace.
     */
    public abstract Project getProject();

    /**
     * @return buildProfile
     */
    public BuildProfile getBuildProfile() {
        // Dereferences the handle only once; later calls return the cached profile until the
        // object is reloaded.
        if (this.buildProfile == null && buildProfileHandle != null) {
            this.buildProfile = (BuildProfile) buildProfileHandle.dereference();
        }
        return this.buildProfile;
    }
    
    
    public Handle getBuildProfileHandle() {
        return buildProfileHandle;
    }
    
    
    /**
     * @return agent
     */
    public Agent getAgent() {
        Agent agent = this.agent;
        if (agent == null && agentHandle != null) {
            agent = (Agent) agentHandle.dereference();
        }
        
        return agent;
    }
    
    public void setAgent(Agent agent) {
        setDirty();
        this.agent = agent;
        // The handle is updated together with the object, so the persisted reference matches the
        // cached agent.
        this.agentHandle = Handle.valueOf(agent);
    }
    
    
    /**
     * @return the duration from start to end date, or null if the job has not started yet.
     */
    public Duration getDuration() {
        // The end date is passed through as is, so a running job with no end date still yields a
        // Duration.
        if (getStartDate() != null) {
            return new Duration(getStartDate(), getEndDate());
        }
        
        return null;
    }
    
    
    /**
     * For retrieval purposes only
     */
    protected abstract JobTraceFactory getJobTraceFactory();
    
    
    /**
     * Init array from database, if necessary.
     */
    protected void initStepTraceArray() {
        // Restores only once per object; a new trace has nothing stored, so it starts with an
        // empty list.
        if (stepList == null) {
            stepList = new ArrayList<StepTrace>();
            if (!isNew()) {
                try {
                    Collections.addAll(stepList, StepTraceFactory.getInstance().restoreStepTraceArrayForJobTrace(this));
                }
                catch (PersistenceException e) {
                    // Wraps the checked exception so that getters such as getStepTraceArray need
                    // not declare it.
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    
    /**
     * Create and store a single StepTrace for the specified step in this job trace.
     * 
     * @param step
     * @param name
     * @return the new step trace
     */
    public StepTrace createStepTrace(Step step, String name) {
        initStepTraceArray();
        
        // The sequence is the current list size, so the first step gets 0 and the third gets 2,
        // which keeps sequence equal to position.
        StepTrace stepTrace = new StepTrace(this, name, Integer.valueOf(stepList.size()), 
                step.isIgnoreMyFailures(),
                step.isParallelExecution());
        
        // Stored before being added to the list, so if storing throws, the in-memory list is left
        // unchanged.
        stepTrace.store();

        // save off the step trace
        stepList.add(stepTrace);
        
        return stepTrace;
    }
    
    
    /**
     * Returns an array of steptraces
     */
    public StepTrace[] getStepTraceArray() {
        initStepTraceArray();
        StepTrace[] result = new StepTrace[stepList.size()];
        stepList.toArray(result);
        return result;
    }


    /**
     * Remove the step at the given index, adjusting the sequence of following steps.
     * 
     * @param index
     */
    public void removeStep(int index) {
        initStepTraceArray();
        // decrement sequence of all steps after the given index.
        for (int i = index + 1; i < stepList.size(); i++) {
            stepList.get(i).setSeq(i - 1);
        }

        // remove target step from the array.
        StepTrace stepTrace = stepList.remove(index);

        // delete the step trace from persistence
        stepTrace.delete();
        // The job is marked dirty because its step list changed, in addition to deleting the step
        // itself.
        setDirty();
    }

    /**
     * Returns a steptrace by name.
     */
    public StepTrace findStepTrace(String name) {
    
        StepTrace result = null;
        if (name != null) {
            // A null name returns null without loading the steps; otherwise the first step with an
            // equal name wins.
            StepTrace[] stepArray = getStepTraceArray();
            
            for (StepTrace element : stepArray) {
                if (name.equals(element.getName())) {
                    result = element;
                    break;
                }
            }
        }
    
        return result;
    }
    
    
    /**
     * Returns a single step trace by its index in this Job Trace.
     * @param index
     * @return the step trace at the index
     */
    public StepTrace getStepTraceByIndex(Integer index) {
        StepTrace[] stepTraces = getStepTraceArray();
        // Only the upper bound is checked, so an index past the end gives null rather than an
        // exception.
        if (stepTraces != null && index < stepTraces.length) {
            return stepTraces[index];
        }
        else {
            return null;
        }
    }
    
    /**
     * return The step trace for the given sequence value.
     * @param seq
     */
    public StepTrace getStepTraceForSequence(Integer seq) {
        StepTrace result = null;
        StepTrace[] steps = getStepTraceArray();
        
        // Linear scan that returns the first step whose sequence matches, or null if none does.
        for (StepTrace step : steps) {
            if (step.getSeq() == seq) {
                result = step;
                break;
            }
        }

        return result;
    }

    
    /**
     * Reviews the status of the steps and sets the job status accordingly.
     */
    public void calculateEndStatus() {
        // only recalculate if there is no status yet or the job is still running
        if (status == null || status.equals(JobStatusEnum.RUNNING)) {
            
            // Recalculated only while the status is null or RUNNING, so a finished or aborted job
            // keeps its status; the job counts as SUCCESS unless a step says otherwise.
            JobStatusEnum result = JobStatusEnum.SUCCESS;
            if (log.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("determining status for job ").append(this.getId()).append(":");
                for (StepTrace stepTrace : getStepTraceArray()) {
                    sb.append("\n\t").append(stepTrace.getSeq())
                        .append(" - ").append(stepTrace.getName())
                        .append(" - ").append(stepTrace.getStatus());
                }
                log.debug(sb);
            }
            
            // Steps are checked in list order, and the first non-ignored FAILED, or any ABORTED or
            // TIMED_OUT step, decides the result and ends the scan. SUCCESS_WARN stays unless a
            // later step overrides it. For example, [SUCCESS_WARN, FAILED] gives FAILED, while
            // [FAILED with ignore set, SUCCESS_WARN] gives SUCCESS_WARN. ABORTED and TIMED_OUT win
            // even when the step ignores its failures.
            for (StepTrace stepTrace : getStepTraceArray()) {
                if (!stepTrace.isIgnoreMyFailures() &&
                        stepTrace.getStatus() == JobStatusEnum.FAILED) {
                    log.info("Setting job to " + JobStatusEnum.FAILED + " because step "
                            + stepTrace.getName() + " failed.");
                    result = JobStatusEnum.FAILED;
                    break;
                }
                else if (stepTrace.getStatus() == JobStatusEnum.ABORTED) {
                    log.info("Setting job to " + JobStatusEnum.ABORTED + " because step "
                            + stepTrace.getName() + " aborted.");
                    result = JobStatusEnum.ABORTED;
                    break;
                }
                else if (stepTrace.getStatus() == JobStatusEnum.TIMED_OUT) {
                    log.info("Setting job to " + JobStatusEnum.TIMED_OUT + " because step "
                            + stepTrace.getName() + " timed out.");
                    result = JobStatusEnum.TIMED_OUT;
                    break;
                }
                else if (stepTrace.getStatus() == JobStatusEnum.SUCCESS_WARN) {
                    result = JobStatusEnum.SUCCESS_WARN;
                }

                // else keep the current status.
            }
          
            if (log.isDebugEnabled()) {
                log.debug("Setting job " + getId() + " to status " + result);
            }

            // Goes through setStatus, so the record is dirtied only if the result differs from the
            // current status.
            setStatus(result);
        }
    }
    

    /**
     * Loads the properties lazily on first use.
     */
    protected void initProperties() {
        // A new trace gets an empty map; a stored one asks the subclass factory to restore its
        // properties.
        if (name2property == null) {
            if (isNew()) {
                name2property = new PersistentHashMap<String, PropertyValue>();
            }
            else {
                try {
                    getJobTraceFactory().lazyRestorePropertiesForJobTrace(this);
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    @Override
    public void setPropertyValue(String name, String value, boolean secure) {
        setPropertyValue(name, new PropertyValue(value, secure));
    }

    public void setProperty(String name, String value) {
        setPropertyValue(name, new PropertyValue(value, false));
    }
    
    @Override
    public void setPropertyValue(String name, PropertyValue value) {
        // Blank names such as "  " are rejected as well as null and empty ones.
        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException("Property names can not be empty or null");
        }
        
        // Calling getPropertyValue first runs initProperties, so getPropertyMap below returns the
        // loaded map and not null.
        PropertyValue oldValue = getPropertyValue(name);
        if (!ObjectUtil.isEqual(value, oldValue)) {
            setDirty();
            // A null value, or a value whose string is null, removes the entry; so
            // setProperty(name, null) deletes the property.
            if (value == null || value.getValue() == null) {
                getPropertyMap().remove(name);
            }
            else {
                getPropertyMap().put(name, value);
            }
        }
    }

    /**
     * callback for subclasses.
     * @return name2property map
     */
    protected PersistentMap<String, PropertyValue> getPropertyMap() {
        // Subclasses may override this to redirect writes; reads in this class still go to
        // name2property directly.
        return name2property;
    }

    
    /**
     * @param name
     * @return value of property or null if it's not set.
     */
    public String getProperty(String name) {
        String result = null;
        initProperties();
        
        // An unknown name gives null, the same result as a property stored with no value.
        PropertyValue propValue = name2property.get(name);
        if (propValue != null) {
            result = propValue.getValue();
        }
        
        return result;
    }

    @Override
    public PropertyValue getPropertyValue(String name) {
        initProperties();

        return name2property.get(name);
    }

    /**
     * @param name
     * @return if this job trace has the property set
     */
    public boolean hasProperty(String name) {
        initProperties();
        return name2property.containsKey(name);
    }

    
    /**
     * @return sorted array of names of properties set for this job trace.
     */
    @Override
    public String[] getPropertyNames() {
        // Returns a sorted copy of the names, so changing the array does not affect the map.
        initProperties();
        Set<String> keySet = name2property.keySet();
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        Arrays.sort(result);
        return result;
    }

    public int getAcquirePriority() {
        // The in-memory priority is the fallback, or NORMAL's id when no priority is set.
        int priority = getPriority() == null ? WorkflowPriorityEnum.NORMAL.getId() : getPriority().getId();
        
        UnitOfWork uow = null;
        try {
            // A system unit of work is opened only when none is current, and only the one opened
            // here is closed in finally.
            if (!UnitOfWork.hasCurrent()) {
                uow = UnitOfWork.createSystemUnitOfWork();
            }
            
            // Re-reads the stored trace by id, so lock ordering uses the persisted priority rather
            // than this object's possibly stale copy. Any exception falls back to the in-memory
            // value and is logged without a stack trace.
            priority = JobTraceFactory.getBaseInstance().restore(getId()).getPriority().getId();
        }
        catch (Exception e) {
            // suppress stacktrace logging.
            log.error("Unable to restore job trace to retrieve lock acquisition priority: " + e.toString());
            return priority;
        }
        finally {
            if (uow != null) {
                uow.close();
            }
        }
        
        return priority;
    }
    
    public WorkflowPriorityEnum getPriority(){
        return priority;
    }
    
    public void setPriority(WorkflowPriorityEnum priority){
        if (!ObjectUtils.equals(this.priority, priority)) {
            setDirty();
            this.priority = priority;
        }
    }
    
    @Override
    public Persistent[] getPreCommitPersistentArray() {
        // Adds the cached agent and build profile, when loaded, so they are committed before this
        // trace; null entries are skipped.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getPreCommitPersistentArray());
        helper.addIfNotNull(this.agent);
        helper.addIfNotNull(this.buildProfile);
        return helper.getArray();
    }
    

    /**
     * No work is needed before deletion; all file cleanup happens in postDelete.
     */
    @Override
    public void preDelete() {
    }
    
    /**
     * Delete this JobTrace after checking the required permissions.
     */
    @Override
    public void delete() {
        // If the trace has a project, PROJECT_EDIT on it is required; the global
        // DELETE_RUNTIME_HISTORY permission is then asserted as well, and both checks run before
        // super.delete.
        Project project =  this.getProject();
        if (project != null && !Authority.getInstance().hasPermission(project, UBuildAction.PROJECT_EDIT)) {
            throw new UnableToDeleteException(TranslateMessage.translate("JobTraceDeleteException", project.getName()));
        }
        Authority.getInstance().assertPermission(UBuildAction.DELETE_RUNTIME_HISTORY);
        super.delete();
    }
    
    @Override
    public void postDelete() {
        // Each path helper returns a script that ParameterResolver must resolve before it becomes
        // a real file path.
        LogPathHelper logPathHelper = LogPathHelper.getInstance();
        String baseLogPathScript = logPathHelper.getJobTraceBaseLogPath(this);
        String logPathStr = ParameterResolver.resolve(baseLogPathScript);
        File logPath      = new File(logPathStr);
        
        // Removes the files directly in the log folder, then any subfolder whose name starts with
        // "step"; other subfolders are kept.
        if (logPath.exists()) {
            // delete build logs
            FileUtils.deleteDirectoryFiles(logPath);
            
            // delete published logs
            File[] logPathFiles = logPath.listFiles();
            for (File logPathFile : logPathFiles) {
                if (logPathFile.isDirectory() && logPathFile.getName().startsWith("step")) {
                    FileUtils.deleteFile(logPathFile);
                }
            }
        }
        
        ChangeLogPathHelper changelogPathHelper = ChangeLogPathHelper.getInstance();
        String baseChangeLogPathScript = changelogPathHelper.getServerChangeLogDirPath(this);
        String changelogPathStr = ParameterResolver.resolve(baseChangeLogPathScript);
        File changelogPath      = new File(changelogPathStr);
        
        // The changelog, publish and report-data locations are each removed whole, and only if
        // they exist.
        if (changelogPath.exists()) {
            // delete changelogs
            FileUtils.deleteFile(changelogPath);
        }

        PublishPathHelper publishPathHelper = PublishPathHelper.getInstance();
        String basePublishPathScript = publishPathHelper.getBasePublishPath(this);
        String publishPathStr = ParameterResolver.resolve(basePublishPathScript);
        File publishPath      = new File(publishPathStr);
        
        if (publishPath.exists()) {
            // delete artifact links
            FileUtils.deleteFile(publishPath);
        }


        ReportDataPathHelper reportDataPathHelper = ReportDataPathHelper.getInstance();
        String rawReportsDataPath = reportDataPathHelper.getBaseReportDataPath(this);
        File reportsDataDir = new File(ParameterResolver.resolve(rawReportsDataPath));
        
        if (reportsDataDir.exists()) {
            // delete report data cache 
            FileUtils.deleteFile(reportsDataDir);
        }
    }


    /**
     * Abort this JobTrace and its steps, if not already completed.
     */
    public void abort() {
        // Jobs already done are left untouched; a job with no status counts as unfinished.
        if (getStatus() == null || !getStatus().isDone()) {
            // One timestamp is used for the job and all its steps, so their end dates match
            // exactly.
            Date abortedDate = new Date();

            setStatus(JobStatusEnum.ABORTED);
            
            // Abort all steps that are not done yet
            for (StepTrace stepTrace : getStepTraceArray()) {
                if (stepTrace.getStatus() == null || !stepTrace.getStatus().isDone()) {
                    stepTrace.setStatus(JobStatusEnum.ABORTED);
                    // A step that never started gets the abort time as both start and end, so its
                    // duration is zero.
                    if (stepTrace.getStartDate() == null) {
                        stepTrace.setStartDate(abortedDate);
                    }
                    stepTrace.setEndDate(abortedDate);
                }
            }
            
            // The job start date is filled in only when missing, so a job that was running keeps
            // its real start.
            if (getStartDate() == null) {
                setStartDate(abortedDate);
            }
            setEndDate(abortedDate);
        }
    }


    public void releaseLocks() {
        // Releases every lock the lock manager holds for this trace as acquirer.
        for (Lock lock : LockManagerService.getLockManager().getAllLocksForLockAcquirer(this)) {
            lock.release();
        }
    }


    @Override
    public boolean hasPropertyValue(String name) {
        // Counts as set only when a stored value exists; this also triggers the lazy property
        // load.
        return getPropertyValue(name) != null;
    }


    @Override
    public void removePropertyValue(String name) {
        // Passing null to setPropertyValue removes the entry and marks the record dirty only if
        // one existed.
        setPropertyValue(name, (PropertyValue)null);
    }
}
