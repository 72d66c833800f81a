/*
 * Holds the settings of a step that starts another workflow and turns them into a runnable
 * RunWorkflowStep. The target workflow is kept in one of two ways. It can be a persistent handle
 * with a transient cached object that is dereferenced on demand, or a name that is resolved
 * against the current project only when buildStep runs. Each setter calls setDirty only when the
 * value actually changes. The store lifecycle stores a cached workflow that has no unit of work at
 * most once per cycle, and postStore resets the guard.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.LifecycleStoreRestore;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.runtime.scripting.helpers.ProjectLookup;
import com.torrotix.ubuild.step.workflow.RunWorkflowStep;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RunWorkflowStepConfig
        extends StepConfig
        implements LifecycleStoreRestore {

    private static final long serialVersionUID = -8252943630448383845L;

    /**
     * Transient cache of the dereferenced workflow. It is not serialized, and getWorkflow refills
     * it from workflowHandle.
     */
    private transient Workflow workflow = null;
    protected Handle workflowHandle = null;

    /**
     * Alternative to the handle. buildStep passes it through resolve and looks it up in the
     * current project.
     */
    protected String workflowName;
    
    /**
     * Property overrides keyed by name. The built step receives a copy of them.
     */
    protected Map<String, String> name2property = new HashMap<String, String>();

    protected boolean waitForWorkflow = false;
    
    protected PassPropertiesEnum passRequestProperties = PassPropertiesEnum.NONE;
    
    /**
     * Guards store so that the workflow is stored at most once until postStore clears the flag.
     */
    private boolean stored = false;
    
    public RunWorkflowStepConfig() {
        this((Handle) null);
    }

    public RunWorkflowStepConfig(Handle workflowHandle) {
        super(null);
        this.workflow = null;
        this.workflowHandle = workflowHandle;
    }

    public RunWorkflowStepConfig(Workflow workflow) {
        super(null);
        this.workflow = workflow;
        this.workflowHandle = Handle.valueOf(workflow);
    }

    /**
     * Leaves all fields at their defaults and passes only isNew to the parent.
     */
    protected RunWorkflowStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public RunWorkflowStep buildStep() {

        RunWorkflowStep result = new RunWorkflowStep();
       
        Workflow workflow = getWorkflow();
        // The handle takes precedence over the name. The name is used only when neither the cache
        // nor the handle yields a workflow.
        if (workflow == null && getWorkflowName() != null) {
            // The name is passed through resolve before the project lookup, so the lookup and the
            // error message both use the resolved text.
            String resolvedWorkflowName = resolve(getWorkflowName());
            workflow = getCurrentProject().getWorkflow(resolvedWorkflowName);
            if (workflow == null) {
                // A missing workflow is only logged, and the step is still built with a null
                // workflow.
                log.error("No process with name '" + resolvedWorkflowName + "' found.");
            }
        }
        result.setWorkflow(workflow);

        // A new map is filled so the step does not share this config's map, and later edits here
        // do not reach the built step.
        Map<String, String> propertyName2Value = new HashMap<String, String>();
        for (String propName : this.getPropertyNames()) {
            propertyName2Value.put(propName, this.getProperty(propName));
        }
        result.setPropertyName2Value(propertyName2Value);
        result.setWaitForWorkflow(getWaitForWorkflow());
        result.setPassRequestProperties(this.getPassRequestProperties());
        
        copyCommonStepAttributes(result);

        return result;
    }
    
    public PassPropertiesEnum getPassRequestProperties() {
        return this.passRequestProperties;
    }
    
    public void setPassRequestProperties(PassPropertiesEnum passRequestProperties) {
        // Null is rejected so the field never becomes null, which the equals call below relies on.
        if (passRequestProperties == null) {
            throw new NullPointerException("The parameter passRequestProperties must not be null.");
        }
        
        if (!this.passRequestProperties.equals(passRequestProperties)) {
            setDirty();
            this.passRequestProperties = passRequestProperties;
        }
    }

    @Override
    public String getName() {
        String result = super.getName();
        if (result == null) {
            result = "Run Secondary Process";
        }
        return result;
    }

    public Workflow getWorkflow() {
        // Dereferences lazily and caches the result. A null handle with an empty cache returns
        // null.
        if (workflow == null && workflowHandle != null) {
            workflow = (Workflow) workflowHandle.dereference();
        }
        return workflow;
    }
    
    /**
     * Requires a reachable workflow. With no handle or cached workflow, getWorkflow returns null
     * and this throws NullPointerException.
     */
    public int getPropertiesSize() {
        return getWorkflow().getPropertyNames().length;
    }
    
    public boolean isOverriddenProperties() {
        return getWorkflow().isOverriddenProperties();
    }

    /**
     * A different handle drops the cache, so the next getWorkflow dereferences the new handle.
     */
    public void setWorkflow(Handle workflowHandle) {
        if (!ObjectUtil.isEqual(this.workflowHandle, workflowHandle)) {
            setDirty();
            this.workflow = null;
            this.workflowHandle = workflowHandle;
        }
    }

    /**
     * Changes are detected by comparing handles, so passing another instance of the same
     * persistent workflow does not replace the cached object.
     */
    public void setWorkflow(Workflow workflow) {
        Handle workflowHandle = Handle.valueOf(workflow);
        if (!ObjectUtil.isEqual(this.workflowHandle, workflowHandle)) {
            setDirty();
            this.workflow = workflow;
            this.workflowHandle = workflowHandle;
        }
    }
    
    /**
     * A changed name clears the handle and the cache, so buildStep then looks the workflow up by
     * this name.
     */
    public void setWorkflowName(String workflowName) {
        if (!ObjectUtil.isEqual(this.workflowName, workflowName)) {
            setDirty();
            this.workflowName = workflowName;
            this.workflow = null;
            this.workflowHandle = null;
        }
    }

    public void setProperty(String name, String value) {
        // The previous value returned by put shows whether anything changed. Putting "1" over "1"
        // leaves the config clean, while putting "2" over "1", or "1" where there was no entry,
        // marks it dirty.
        if (!ObjectUtil.isEqual(value, name2property.put(name, value))) {
            setDirty();
        }
    }
    
    public void removeProperty(String name) {
        if (name2property.remove(name) != null) {
            setDirty();
        }
    }
    
    public void clearProperties() {
        if (!name2property.isEmpty()) {
            name2property.clear();
            setDirty();
        }
    }
    
    public String getProperty(String name) {
        return name2property.get(name);
    }

    public String[] getPropertyNames() {
        String[] result = name2property.keySet().toArray(new String[0]);
        // Sorted case-insensitively, so keys b, A, c come back as A, b, c. The export and
        // getAdditionalProperties both follow this order.
        Arrays.sort(result, String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    public String getWorkflowName() {
        return workflowName;
    }
    
    public String getAdditionalProperties() {
        StringBuilder sb = new StringBuilder();
        // Produces one name=value line per property. For example, A=1 and b=2 give "A=1\nb=2\n".
        for (String propName : this.getPropertyNames()) {
            sb.append(propName)
            .append("=")
            .append(this.getProperty(propName))
            .append("\n");
        }
        return sb.toString();
    }
    
    public boolean getWaitForWorkflow() {
        return waitForWorkflow;
    }

    public void setWaitForWorkflow(boolean waitForWorkflow) {
        if (waitForWorkflow != this.waitForWorkflow) {
            setDirty();
            this.waitForWorkflow = waitForWorkflow;
        }
    }

    @Override
    public RunWorkflowStepConfig duplicate() {
        // Created through the no-arg constructor, so the copy starts with a null handle before its
        // fields are assigned directly.
        RunWorkflowStepConfig result = new RunWorkflowStepConfig();

        result.workflow = null;
        // Only the handle and the name are copied. The duplicate dereferences its own workflow when
        // first asked for it.
        result.workflowHandle = this.workflowHandle;
        result.workflowName = this.workflowName;

        result.waitForWorkflow = this.waitForWorkflow;
        result.passRequestProperties = this.passRequestProperties;
        
        String[] names = getPropertyNames();
        for (String name2 : names) {
            // Properties are copied through setProperty, so each one also marks the copy dirty.
            result.setProperty(name2, getProperty(name2));
        }

        duplicateCommonAttributes(result);

        return (result);
    }

    protected Project getCurrentProject() {
        return ProjectLookup.getCurrent();
    }

    protected String resolve(String s) {
        return ParameterResolver.resolve(s);
    }


    /* == LifecycleStoreRestore == */
    
    @Override
    public void preStore() {
    }

    @Override
    public void store() {
        super.store();

        if (!stored) {
            stored = true;
    
            // Only a workflow already held in the cache, and only one with no unit of work, is
            // stored. A workflow reachable only through its handle is not stored here.
            if (workflow != null) {
                if (workflow.getUnitOfWork() == null) {
                    getWorkflow().store();
                }
            }
        }
    }
    
    @Override
    public void postStore() {
        // Resets the guard so the next store cycle can store the workflow again.
        stored = false;
    }

    @Override
    public void postRestore() {
    }
}
