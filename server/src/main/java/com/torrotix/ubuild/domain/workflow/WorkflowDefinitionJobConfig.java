/*
 * Links one workflow definition to one job config and stores the settings for that node: iteration
 * plan, precondition script, agent choice, working-directory choice, workflow lock, inactive flag
 * and cleanup choice. Each referenced persistent is held twice, as a transient object and as a
 * Handle. The getters load the object lazily from the handle, and the setters compare handles and
 * call setDirty only when the handle changes. The agent filter, the agent property and the
 * agentless flag exclude one another through their setters. Turning agentless on also clears the
 * working-directory and lock settings. When job traces still use the node, delete() marks it
 * inactive instead of removing it.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.script.job.JobPreConditionScript;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Natural order is by job config name, with ties broken by persistent id, so nodes that run the
 * same job still sort in a fixed order.
 */
public class WorkflowDefinitionJobConfig extends AbstractPersistent implements Comparable<WorkflowDefinitionJobConfig> {
    private static final long serialVersionUID = -917598356200237L;

    /**
     * Only the Handle is serialized, so after deserialization the transient object is null and the
     * getter rebuilds it from the handle. The same object-plus-handle pattern is used for the job
     * config, the precondition script and the work-dir script.
     */
    protected transient WorkflowDefinition workflowDefinition;
    protected Handle workflowDefinitionHandle;

    protected transient JobConfig jobConfig;
    protected Handle jobConfigHandle;
    
    /**
     * A null plan means the node is not iterated; isIterated tests exactly this.
     */
    protected JobIterationPlan iterationPlan;

    protected transient JobPreConditionScript preconditionScript;
    protected Handle preconditionScriptHandle;

    protected AgentFilter jobAgentFilter;
    /**
     * This is the alternative to jobAgentFilter for choosing an agent. Each setter nulls the other
     * one, and both are nulled while agentless is true.
     */
    protected String agentProp;

    protected transient WorkDirScript workDirScript;
    protected Handle workDirScriptHandle;
    protected boolean parentWorkDir;
    /**
     * The setters keep sourceWorkDir true only while no work-dir script handle is set. Nothing
     * ties parentWorkDir to the script.
     */
    protected boolean sourceWorkDir;
    
    protected boolean lockForWorkflow;

    protected boolean inactive;
    protected boolean agentless;

    protected WorkflowDefinitionJobConfigCleanupEnum cleanup = WorkflowDefinitionJobConfigCleanupEnum.NEVER;

    /**
     * The workflow's acceptance check runs before any field is set, so a rejected job config
     * leaves no partly built node.
     */
    public WorkflowDefinitionJobConfig(WorkflowDefinition workflowDef, JobConfig jobConfig) {
        if (!workflowDef.isJobConfigAcceptable(jobConfig)) {
            throw new IllegalArgumentException("Job can not be used in the workflow because it is incompatable.");
        }

        setWorkflowDefinition(workflowDef);
        setJobConfig(jobConfig);
    }

    /**
     * Leaves every field at its default and only forwards isNew to the superclass.
     */
    protected WorkflowDefinitionJobConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * References are copied through their setters, so handles are recomputed and the copy is
     * marked dirty. The iteration plan and the agent filter are copied as the same instances.
     */
    public WorkflowDefinitionJobConfig(WorkflowDefinitionJobConfig copyFrom) {
        setWorkflowDefinition(copyFrom.getWorkflowDefinition());
        setJobConfig(copyFrom.getJobConfig());
        
        this.iterationPlan = copyFrom.iterationPlan;
        
        setJobPreConditionScript(copyFrom.getJobPreConditionScript());

        this.jobAgentFilter = copyFrom.jobAgentFilter;
        this.agentProp = copyFrom.agentProp;

        // setJobWorkDirScript resets sourceWorkDir to false when the handle changes, so the flag
        // is assigned directly after that call to keep the copied value.
        setJobWorkDirScript(copyFrom.getJobWorkDirScript());
        this.parentWorkDir = copyFrom.parentWorkDir;
        this.sourceWorkDir = copyFrom.sourceWorkDir;

        this.lockForWorkflow = copyFrom.lockForWorkflow;

        this.inactive = copyFrom.inactive;
        // This runs last so that, for an agentless source, its clearing of the agent, work-dir and
        // lock settings is the final state.
        setAgentless(copyFrom.agentless);
    }

    public WorkflowDefinition getWorkflowDefinition() {
        // The object is dereferenced once and then cached; with no handle the method returns null.
        if (this.workflowDefinition == null && this.workflowDefinitionHandle != null) {
            this.workflowDefinition = (WorkflowDefinition) this.workflowDefinitionHandle.dereference();
        }

        return workflowDefinition;
    }

    public Handle getWorkflowDefinitionHandle() {
        return this.workflowDefinitionHandle;
    }

    public void setWorkflowDefinition(WorkflowDefinition workflowDefinition) {
        final Handle workflowDefinitionHandle = Handle.valueOf(workflowDefinition);

        // The comparison is by handle, not by object. Passing another in-memory instance with an
        // equal handle does not mark the node dirty and keeps the cached object.
        if (!ObjectUtil.isEqual(this.workflowDefinitionHandle, workflowDefinitionHandle)) {
            setDirty();
            this.workflowDefinition = workflowDefinition;
            this.workflowDefinitionHandle = workflowDefinitionHandle;
        }
    }

    /**
     * Return the name of the associated JobConfig.
     * @return the name of the associated JobConfig.
     */
    @Override
    public String getName() {
        return getJobConfig().getName();
    }

    public boolean isAllowedToRead() {
        // The result is true when a job config is cached or the handle dereferences to a non-null
        // object, and false when no handle is set.
        initJobConfig();
        return this.jobConfig != null;
    }

    public JobConfig getJobConfig() {
        initJobConfig();
        return jobConfig;
    }

    private void initJobConfig() {
        if (this.jobConfig == null && this.jobConfigHandle != null) {
            this.jobConfig = (JobConfig) this.jobConfigHandle.dereference();
        }
    }

    public Handle getJobConfigHandle() {
        return this.jobConfigHandle;
    }

    public void setJobConfig(JobConfig jobConfig) {
        final Handle jobConfigHandle = Handle.valueOf(jobConfig);

        if (!ObjectUtil.isEqual(this.jobConfigHandle, jobConfigHandle)) {
            setDirty();
            this.jobConfig = jobConfig;
            this.jobConfigHandle = jobConfigHandle;
        }
    }
    
    public boolean isIterated() {
        return iterationPlan != null;
    }
    
    public JobIterationPlan getJobIterationPlan() {
        return iterationPlan;
    }
    
    public void setJobIterationPlan(JobIterationPlan plan) {
        // Marks dirty on every call, even when the same plan is passed again.
        setDirty();
        this.iterationPlan = plan;
    }

    public JobPreConditionScript getJobPreConditionScript() {
        if (this.preconditionScript == null && this.preconditionScriptHandle != null) {
            this.preconditionScript =
                (JobPreConditionScript) this.preconditionScriptHandle.dereference();
        }
        return this.preconditionScript;
    }

    public Handle getJobPreConditionScriptHandle() {
        return this.preconditionScriptHandle;
    }

    public void setJobPreConditionScript(JobPreConditionScript preconditionScript) {
        final Handle preconditionScriptHandle = Handle.valueOf(preconditionScript);

        if (!ObjectUtil.isEqual(this.preconditionScriptHandle, preconditionScriptHandle)) {
            setDirty();
            this.preconditionScript = preconditionScript;
            this.preconditionScriptHandle = preconditionScriptHandle;
        }
    }

    public AgentFilter getJobAgentFilter() {
        return this.jobAgentFilter;
    }

    public void setJobAgentFilter(AgentFilter agentFilter) {
        // There are two triggers: a different filter, or the same filter while agentless. For
        // example, if agentless is true and the filter is already null, setJobAgentFilter(null)
        // still switches agentless off and marks the node dirty.
        if (!ObjectUtil.isEqual(this.jobAgentFilter, agentFilter)) {
            setDirty();
            this.jobAgentFilter = agentFilter;
            // setAgentless(false) clears nothing, so assigning the filter before this call is not
            // undone.
            setAgentless(false);
            this.agentProp = null;
        } else if (isAgentless()) {
            setDirty();
            this.jobAgentFilter = agentFilter;
            setAgentless(false);
            this.agentProp = null;

        }
    }

    public String getAgentProp() {
        return this.agentProp;
    }

    /**
     * Mirrors setJobAgentFilter: a new property, or the same one while agentless, turns agentless
     * off and drops the filter.
     */
    public void setAgentProp(String prop) {
        if (!ObjectUtil.isEqual(this.agentProp, prop)) {
            setDirty();
            this.agentProp = prop;
            setAgentless(false);
            this.jobAgentFilter = null;
        }
        else if (isAgentless()) {
            setDirty();
            this.agentProp = prop;
            setAgentless(false);
            this.jobAgentFilter = null;
        }
    }

    public boolean isAgentless() {
        return agentless;
    }

    public void setAgentless(boolean agentless) {
        if (this.agentless != agentless) {
            setDirty();
            this.agentless = agentless;
            // Settings are cleared only when turning agentless on. Turning it off restores
            // nothing.
            if (agentless) {
                this.jobAgentFilter = null;
                this.agentProp = null;
                // Clearing the script through its setter also resets sourceWorkDir when a script
                // handle was set.
                setJobWorkDirScript(null);
                setJobLockForWorkflow(false);
                setJobUsingParentWorkDir(false);
                setJobUsingSourceWorkDirScript(false);
            }
        }
    }

    public WorkDirScript getJobWorkDirScript() {
        if (this.workDirScript == null && this.workDirScriptHandle != null) {
            this.workDirScript = (WorkDirScript) this.workDirScriptHandle.dereference();
        }
        return this.workDirScript;
    }

    public void setJobWorkDirScript(WorkDirScript script) {
        final Handle workDirScriptHandle = Handle.valueOf(script);

        if (!ObjectUtil.isEqual(this.workDirScriptHandle, workDirScriptHandle)) {
            setDirty();
            // Choosing a script, or clearing one, switches off the source work-dir option;
            // parentWorkDir is left as it is.
            setJobUsingSourceWorkDirScript(false);
            this.workDirScript = script;
            this.workDirScriptHandle = workDirScriptHandle;
        }
    }

    public boolean isJobUsingSourceWorkDirScript() {
        return this.sourceWorkDir;
    }

    public void setJobUsingSourceWorkDirScript(boolean useSourceWorkDirScript) {
        if (this.sourceWorkDir != useSourceWorkDirScript) {
            setDirty();
            // The script is cleared before the flag is set to true. That clearing calls back into
            // this setter with false, which does nothing while the flag is still false. Setting
            // the flag first would let that callback reset it.
            if (useSourceWorkDirScript) {
                setJobWorkDirScript(null);
                this.sourceWorkDir = true;
            }
            else {
                this.sourceWorkDir = false;
            }
        }
    }

    public boolean isJobUsingParentWorkDir() {
        return this.parentWorkDir;
    }

    public void setJobUsingParentWorkDir(boolean useParentWorkDir) {
        if (this.parentWorkDir != useParentWorkDir) {
            setDirty();
            this.parentWorkDir = useParentWorkDir;
        }
    }

    public boolean isJobLockForWorkflow() {
        return lockForWorkflow;
    }

    public void setJobLockForWorkflow(boolean lockForWorkflow) {
        if (this.lockForWorkflow != lockForWorkflow) {
            setDirty();
            this.lockForWorkflow = lockForWorkflow;
        }
    }

    public boolean isInactive() {
        return inactive;
    }

    public void setInactive(boolean inactive) {
        if (this.inactive != inactive) {
            setDirty();
            this.inactive = inactive;
        }
    }

    @Override
    public void delete() {
        // Asks the factory whether any job trace refers to this node's id. If so, the node is only
        // marked inactive so the traces keep a valid reference. Otherwise it is really deleted.
        boolean inUse = false;

        try {
            inUse = WorkflowDefinitionJobConfigFactory.getInstance().checkJobTracesUsingWorkflowDefinitionJobConfig(this);
            if (inUse) {
                setInactive(true);
            }
            else {
                super.delete();
            }
        }
        catch (PersistenceException e) {
            // Persistence failures from the check or the delete are rethrown as
            // UnableToDeleteException, with a translated message that carries the node's name.
            throw new UnableToDeleteException(TranslateMessage.translate("UnableToDeleteException", getName()), e);
        }
    }

    @Override
    public Persistent[] getPreCommitPersistentArray() {
        // Adds the superclass's persistents and then only the referenced objects already cached in
        // the transient fields. Nothing is dereferenced here, so references that were never loaded
        // are left out.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getPreCommitPersistentArray());

        helper.addIfNotNull(jobConfig);
        helper.addIfNotNull(preconditionScript);
        helper.addIfNotNull(workDirScript);
        helper.addIfNotNull(workflowDefinition);

        return helper.getArray();
    }

    public void setCleanupChoice(WorkflowDefinitionJobConfigCleanupEnum cleanup) {
        // The enum is compared by identity, which is enough for enum constants. The node is marked
        // dirty only on a real change.
        if (this.cleanup != cleanup) {
            this.cleanup = cleanup;
            setDirty();
        }
    }

    public WorkflowDefinitionJobConfigCleanupEnum getCleanupChoice() {
        return this.cleanup;
    }

    @Override
    public int compareTo(WorkflowDefinitionJobConfig config) {
        // ObjectUtils.compare puts a null name before any non-null name. For example, two nodes
        // running job "build" with ids 5 and 9 compare equal on name, and id 5 sorts first.
        int result = ObjectUtils.compare(this.getJobConfig().getName(), config.getJobConfig().getName());
        if (result == 0) {
            result = ObjectUtils.compare(this.getId(), config.getId());
        }
        return result;
    }
}
