/*
 * A persistent, permission-checked job definition that holds a name, a description, hidden and
 * active flags, and an ordered list of step configurations. The step list is loaded lazily by
 * initStepList: a new job gets an empty list, and a stored job has its steps restored through
 * StepConfigFactory. Setters call setDirty only when a value really changes. The add, remove and
 * move methods keep each step's sequence number in line with its list position. Authority checks
 * guard creation, editing, deletion and duplication, and store saves the job before any new steps.
 */
package com.torrotix.ubuild.domain.jobconfig;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.script.PostProcessScript;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScript;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.domain.step.StepConfigFactory;
import com.torrotix.ubuild.domain.workdir.WithWorkDirScript;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

public class JobConfig extends AbstractSecuredPersistent {
    private static final long serialVersionUID = 1L;

    public static final Logger log = Logger.getLogger(JobConfig.class);
    
    /**
     * Chooses which active steps getRunnableStepConfigArray returns.
     */
    public enum RunMode {
        NORMAL, PREFLIGHT
    }

    /**
     * Edit permission is checked against this particular job as a resource, while the create
     * checks below are global and take no job.
     */
    public static boolean hasWritePermission(JobConfig job) {
        return Authority.getInstance().hasPermission(job, UBuildAction.JOB_EDIT);
    }
    
    public static void assertWritePermission(JobConfig job) {
        Authority.getInstance().assertPermission(job, UBuildAction.JOB_EDIT);
    }
    
    public static boolean hasCreatePermission() {
        return Authority.getInstance().hasPermission(UBuildAction.JOB_CREATE);
    }
    
    public static void assertCreatePermission() {
        Authority.getInstance().assertPermission(UBuildAction.JOB_CREATE);
    }
    
    protected String name;
    protected String description;
    protected boolean hidden = false;
    /**
     * Only delete sets this to false, when a workflow definition still refers to the job.
     */
    protected boolean active = true;
    
    /**
     * Null means the steps have not been loaded yet; every use goes through initStepList first.
     */
    private List<StepConfig> stepList = null;
    
    /**
     * The JOB_CREATE assertion runs before any security resource or name is set, so a caller
     * without that permission gets an exception and an uninitialized object is never returned.
     */
    public JobConfig(String name) {
        super(name);
        Authority.getInstance().assertPermission(UBuildAction.JOB_CREATE);
        
        initSecurityResource(name);
        setName(name);
    }

    /**
     * Builds a job with no permission check and no security resource; name stays null until
     * setName is called.
     */
    protected JobConfig() {
    }
    
    /**
     * Null or blank names fail Validate.isTrue with an IllegalArgumentException. The stored name
     * is trimmed, so " Build " becomes "Build". Setting " Build " when the name is already "Build"
     * marks nothing dirty and leaves the resource name alone.
     */
    public void setName(String name) {
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        String trimmedName = name.trim();
        
        if (!ObjectUtil.isEqual(this.name, trimmedName)) {
            setDirty();
            
            this.name = trimmedName;
            updateResourceName();
        }
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    public void setDescription(String description) {
        // The null-safe comparison means repeating the current value, including null, does not
        // dirty the job.
        if (!ObjectUtils.equals(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }
    
    public String getDescription() {
        return description;
    }
    
    public boolean isHidden() {
        return hidden;
    }
    
    public void setHidden(boolean hidden) {
        if (this.hidden != hidden) {
            setDirty();
            this.hidden = hidden;
        }
    }
    
    /**
     * Checked persistence failures are rethrown unchecked, so callers of this boolean getter need
     * no try block.
     */
    public boolean isInUse() {
        try {
            return JobConfigFactory.getInstance()
                    .checkWorkflowDefinitionJobConfigsUsingJobConfig(this);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    /**
     * Only steps that implement WithWorkDirScript and have a non-null script count. The set
     * collapses steps that share a script into one entry, and the array follows HashSet order, not
     * step order.
     */
    public WorkDirScript[] getWorkDirScripts() {
        Set<WorkDirScript> workDirs = new HashSet<WorkDirScript>();
        
        for (StepConfig step : getStepConfigArray()) {
            if (step instanceof WithWorkDirScript) {
                WithWorkDirScript scriptedStep = (WithWorkDirScript) step;
                if (scriptedStep.getWorkDirScript() != null) {
                    workDirs.add(scriptedStep.getWorkDirScript());
                }
            }
        }

        WorkDirScript[] configs = new WorkDirScript[workDirs.size()];
        workDirs.toArray(configs);
        return configs;
    }

    
    public boolean isActive() {
        return active;
    }
    
    @Override
    public void delete() throws UnableToDeleteException {
        // A job that was never stored skips every reference and permission check below.
        if (isNew()) {
            super.delete();
            return;
        }

        // A missing permission is reported as UnableToDeleteException, not as a security
        // exception.
        if (!Authority.getInstance().hasPermission(this, UBuildAction.JOB_EDIT)) {
            throw new UnableToDeleteException("Security Exception: User not " 
                    + "authorized to perform delete on this Job.");
        }
        
        boolean delete = true;
        try {
            StringBuilder message = new StringBuilder();
            
            String[] projectNames = JobConfigFactory.getInstance()
                    .getProjectNamesUsingJobConfig(this);
            if (projectNames.length > 0) {
                message.append(TranslateMessage.translate(
                        "InUseByProjects") + " ");
                // At most ten names are listed. With 12 projects, the message holds the first ten
                // names, then "...".
                for (int i = 0; i < Math.min(projectNames.length, 10); i++) {
                    if (i > 0) {
                        message.append(", ");
                    }
                    message.append(projectNames[i]);
                }
                if (projectNames.length > 10) {
                    message.append("...");
                }
            }
            
            String[] workflowDefNames = JobConfigFactory.getInstance()
                    .getAllWorkflowNamesUsingJobConfig(this);
            if (workflowDefNames.length > 0) {
                // Joins the project part and the workflow part when both are present.
                if (message.length() > 0) {
                    message.append(" and ");
                }
                message.append(TranslateMessage.translate(
                        "InUseByWorkflowDef") + " ");
                for (int i = 0; i < Math.min(workflowDefNames.length, 10); i++) {
                    if (i > 0) {
                        message.append(", ");
                    }
                    message.append(workflowDefNames[i]);
                }
                if (workflowDefNames.length > 10) {
                    message.append("...");
                }
            }
            
            // Any referencing project or workflow aborts the delete. The translated header with
            // the job name comes first, then the collected list.
            if (message.length() > 0) {
                throw new UnableToDeleteException(
                        TranslateMessage.translate("UnableToDeleteException",
                                getName()) + message.toString());
            }

            // Reached only when no workflow names were found above. The job is then soft-deleted:
            // it is marked inactive and dirty, and its steps are kept.
            if (JobConfigFactory.getInstance()
                    .checkWorkflowDefinitionJobConfigsUsingJobConfig(this)) {
                delete = false;
                active = false;
                setDirty();
            }
            
            if (delete) {
                // Steps are deleted before the job itself.
                for (StepConfig step : getStepConfigArray()) {
                    step.delete();
                }
                super.delete();
            }
        }
        catch (PersistenceException e) {
            throw new UnableToDeleteException(TranslateMessage.translate("UnableToDeleteException",
                    getName()), e);
        }
    }
    
    /**
     * Gathers distinct non-null post-process scripts across all steps. Array order follows the
     * set, not the steps.
     */
    protected PostProcessScript[] getPostProcessScripts() {
        Set<PostProcessScript> ppscriptSet = new HashSet<PostProcessScript>();
        for (StepConfig step : getStepConfigArray()) {
            if (step.getPostProcessScript() != null) {
                ppscriptSet.add(step.getPostProcessScript());
            }
        }

        PostProcessScript[] ppscripts = new PostProcessScript[ppscriptSet.size()];
        ppscriptSet.toArray(ppscripts);
        return ppscripts;
    }    

    /**
     * Works like getPostProcessScripts, but for step precondition scripts.
     */
    protected StepPreConditionScript[] getStepPreConditionScripts() {
        Set<StepPreConditionScript> scriptSet = new HashSet<StepPreConditionScript>();
        for (StepConfig step : getStepConfigArray()) {
        	if(step.getPreConditionScript() != null) {
        		scriptSet.add(step.getPreConditionScript());
        	}
        }
        
        StepPreConditionScript[] scriptArray = new StepPreConditionScript[scriptSet.size()];
        scriptSet.toArray(scriptArray);
        return scriptArray;
    }
    
    /**
     * Adds the loaded steps so they are handled after the job commits. If the list was never
     * loaded it is null, and addIfNotNull skips it.
     */
    @Override
    public Persistent[] getPostCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getPostCommitPersistentArray());
        helper.addIfNotNull(stepList);
        return helper.getArray();
    }
    
    
    /**
     * The index may equal the size, which appends. A step already in the list, by equals, is
     * ignored silently. After insertion the whole list is renumbered: inserting X at 1 into [A,B]
     * gives A=0, X=1, B=2.
     */
    public void addStep(int index, StepConfig step) {
        initStepList();
        
        if (index < 0 || index > stepList.size()) {
            throw new IllegalArgumentException("Invalid step index specified: " + index);
        }

        if (!stepList.contains(step)) {
            setDirty();
            
            stepList.add(index, step);
            step.setJobConfig(this);
            // renumber every step so sequences match list positions
            for (int i = 0; i < stepList.size(); i++) {
                stepList.get(i).setSeq(i);
            }
        }
    }

    
    /**
     * Appends without renumbering. The new step's seq is the new size minus one, so three steps
     * give it seq 2.
     */
    public void addStep(StepConfig step) {
        initStepList();
        
        if (!stepList.contains(step)) {
            setDirty();

            stepList.add(step);
            step.setJobConfig(this);
            step.setSeq(stepList.size() - 1);
        }
    }

    
    /**
     * An index out of range throws from ArrayList.remove before any delete happens. The removed
     * step is deleted, and only the steps after it are renumbered: removing index 1 from [A,B,C]
     * sets C to 1.
     */
    public void removeStep(int index) {
        initStepList();
        setDirty();

        StepConfig config = stepList.remove(index);

        if (config != null) {
            config.delete();
        }

        for (int i = index; i < stepList.size(); i++) {
            stepList.get(i).setSeq(i);
        }
    }
    
    
    /**
     * If the step is not in the list, index is -1, nothing is deleted, and the loop renumbers from
     * 0. The job is still marked dirty.
     */
    public void removeStep(StepConfig config) {
        initStepList();
        setDirty();

        int index = stepList.indexOf(config);
        if (stepList.remove(config)) {
            config.delete();
        }

        // Math.max keeps the loop start at 0 when indexOf returned -1.
        for (int i = Math.max(index, 0); i < stepList.size(); i++) {
            stepList.get(i).setSeq(i);
        }
    }

    
    /**
     * Swaps the step at index with the one above it, first swapping their sequence numbers and
     * then their list slots. Index 0 or an index past the end does nothing.
     */
    public void moveStepUp(int index) {
        initStepList();

        if (index > 0 && stepList.size() > index) {
            setDirty();
            StepConfig above = stepList.get(index - 1);
            StepConfig below = stepList.get(index);

            above.setSeq(index);
            below.setSeq(index - 1);

            stepList.add(index - 1, stepList.remove(index));
        }
    }
    
    
    /**
     * Moving index i down is the same as moving index i+1 up. For the last step that index is out
     * of range, so nothing happens.
     */
    public void moveStepDown(int index) {
        moveStepUp(index + 1);
    }
    
    
    /**
     * Moves a step through repeated adjacent swaps. From 3 to 1 calls moveStepUp(3) and then
     * moveStepUp(2). From 1 to 3 calls moveStepDown(1) and then moveStepDown(2). Any index out of
     * range ignores the whole call.
     */
    public void moveStep(int curIndex, int newIndex) {
        initStepList();

        if (curIndex == newIndex) {
            return;
        }

        if (curIndex >= 0 && newIndex >= 0 && stepList.size() > curIndex
                && stepList.size() > newIndex) {
            if (curIndex > newIndex) {
                for (int i = 0; i < curIndex - newIndex; i++) {
                    moveStepUp(curIndex - i);
                }
            }
            else {
                for (int i = 0; i < newIndex - curIndex; i++) {
                    moveStepDown(curIndex + i);
                }
            }
        }
    }
    
    
    /**
     * Compares by identity, unlike addStep, whose contains check uses equals. The loop scans every
     * step and does not stop at the first match.
     */
    public boolean hasStepConfig(StepConfig stepConfig) {
        initStepList();

        boolean answer = false;
        for (StepConfig curSC : stepList) {
            if (curSC == stepConfig) {
                answer = true;
            }
        }

        return answer;
    }
    
    
    /**
     * Returns a new array, so changes to the array do not reach the internal list.
     */
    public synchronized StepConfig[] getStepConfigArray() {
        initStepList();

        StepConfig[] result = new StepConfig[stepList.size()];
        stepList.toArray(result);
        return result;
    }
    
    
    /**
     * Get all stepConfigs that are set to active.
     */
    public synchronized StepConfig[] getActiveStepConfigArray() {
        initStepList();

        List<StepConfig> activeStepList = new ArrayList<StepConfig>();
        for (StepConfig stepConfig : stepList) {
            if (stepConfig.isActive()) {
                activeStepList.add(stepConfig);
            }
        }

        return activeStepList.toArray(new StepConfig[activeStepList.size()]);
    }
    
    
    /**
     * Get all active stepConfigs that run in the given mode: in normal mode those
     * not set to run in preflight only, in preflight mode those set to run in preflight.
     */
    public synchronized StepConfig[] getRunnableStepConfigArray(RunMode runMode) {
    	if (log.isDebugEnabled()){
    		log.debug("Getting step configs for mode " + runMode);
    	}
        List<StepConfig> result = new ArrayList<StepConfig>();

        initStepList();
        
        for (StepConfig stepConfig : stepList) {
            boolean runnable = stepConfig.isActive() && (
                (runMode == RunMode.NORMAL && !stepConfig.isRunInPreflightOnly()) ||
                (runMode == RunMode.PREFLIGHT && stepConfig.isRunInPreflight()));
            
            if (log.isDebugEnabled()) {
            	log.debug("Step " + stepConfig);
            	log.debug("   active? " + stepConfig.isActive());
            	log.debug("   runInPreflight? " + stepConfig.isRunInPreflight());
            	log.debug("   runInPreflightOnly? " + stepConfig.isRunInPreflightOnly());
            	log.debug("   runnable? " + runnable);
            }
            
            if (runnable) {
                result.add(stepConfig);
            }
        }

        return result.toArray(new StepConfig[result.size()]);
    }

    
    @Override
    public String toString() {
        return getName();
    }


    /**
     * The job is stored first. Only steps not yet stored are saved here, and nothing is saved when
     * the step list was never loaded.
     */
    @Override
    public void store() {
        super.store();
        
        if (stepList != null) {
            for (StepConfig config : stepList) {
                if (config.isNew()) {
                    config.store();
                }
            }
        }
    }


    @Override
    public SecurityResourceType getResourceType() {
        return UBuildResourceType.TYPE_JOB.getResourceType();
    }


    /**
     * Needs JOB_CREATE on this job, and the constructor also asserts the global JOB_CREATE. The
     * copy gets the description, the hidden flag (assigned directly, without dirtying), and
     * duplicates of every step in order. Active is not copied, so it starts true. The copy is
     * stored before the permissions are copied, and a failure there becomes an unchecked
     * RuntimeException.
     */
    public JobConfig duplicate(String dupeName) {
        Authority.getInstance().assertPermission(this, UBuildAction.JOB_CREATE);
        
        JobConfig result = null;
        if (log.isTraceEnabled()) {
            log.trace("Begin duplicate");
        }
        
        try {
            result = new JobConfig(dupeName);
            result.setDescription(this.getDescription());
            result.hidden = hidden;
            
            if (log.isTraceEnabled()) {
                log.trace("Begin duplicate stepconfigs");
            }
            try {
                StepConfig[] stepConfigs = this.getStepConfigArray();
                for (StepConfig stepConfig : stepConfigs) {
                    result.addStep(stepConfig.duplicate());
                }
            }
            finally { 
                if (log.isTraceEnabled()) {
                    log.trace("End duplicate stepconfigs");
                }
            }

            if (log.isTraceEnabled()) {
                log.trace("Begin store");
            }
            try {
                result.store();
            }
            finally {
               log.trace("End store");
            }
            
            if (log.isTraceEnabled()) {
                log.trace("Begin duplicate permissions");
            }
            try {
                this.getSecurityResource().copySecurityToResource(result.getSecurityResource());
            }
            catch (com.torrotix.security.SecurityException e) {
               throw new RuntimeException("Error copying security during job copy.", e);
            }
            
        }
        finally {
            if (log.isTraceEnabled()) {
                log.trace("End duplicate");
            }
        }
        
        return result;
    }


    /**
     * Restores the steps only once. A stored job that fails to load throws unchecked and leaves
     * stepList null, so the next call tries again.
     */
    private void initStepList() {
        if (stepList == null) {
            if (isNew()) {
                stepList = new ArrayList<StepConfig>();
            }
            else {
                try {
                    StepConfigFactory factory = StepConfigFactory.getInstance();
                    StepConfig[] result = factory.restoreAllForJobConfig(this);
                    
                    // Wrapped in an ArrayList because the list from Arrays.asList has a fixed
                    // size, and the add and remove calls on stepList would otherwise fail.
                    stepList = new ArrayList<StepConfig>(Arrays.asList(result));
                }
                catch (PersistenceException error) {
                    throw new PersistenceRuntimeException(error);
                }
            }
        }
    }

}
