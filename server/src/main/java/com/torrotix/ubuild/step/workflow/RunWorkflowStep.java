/*
 * Runs one configured, non-originating workflow of the current project as a child of the running
 * workflow, on the current build life. execute builds the child request through createBuildRequest
 * and copies properties from the parent request according to passRequestProperties. It then adds
 * the step's own properties, commits the current unit of work and hands the request to the build
 * service. When waiting is configured, a RunWorkflowStepEventListener is registered first and
 * reports completion when the child ends; otherwise success is reported right after submission.
 * abort0 uses the stored listener and callback to stop waiting.
 */
package com.torrotix.ubuild.step.workflow;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.workflow.PassPropertiesEnum;
import com.torrotix.ubuild.domain.workflow.RunWorkflowStepConfig;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateProperty;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildRequestLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.ProjectLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.WorkflowLookup;
import com.torrotix.ubuild.services.build.BuildService;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.StepExecutionCallback;
import com.torrotix.ubuild.step.StepExecutionException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Allows a workflow to call a sub-workflow
 *
 */
public class RunWorkflowStep extends Step {
    private static final Logger log = Logger.getLogger(RunWorkflowStep.class);
    
    private static final long serialVersionUID = 1L;
    
    // the workflow that will be called by this step
    private Handle workflowHandle;
    
    // should we wait until the sub-workflow is complete before this step ends
    private boolean waitForWorkflow;
    
    // the names and values of the properties for the sub-workflow
    private Map<String, String> propertyName2Value = new HashMap<String, String>();
    
    /**
     * Selects which parent request properties the child receives. NONE copies none. ALL also
     * copies properties the template does not define. Any other setting copies only the template's
     * user-overridable properties.
     */
    private PassPropertiesEnum passRequestProperties = PassPropertiesEnum.NONE;
    
    /** The workflow listener to remove when the step is aborted. */
    private volatile RunWorkflowStepEventListener listener;

    /** The step execution callback. */
    private volatile StepExecutionCallback callback;
    
    public RunWorkflowStep() {
        // do nothing
    }
    
    /**
     * Property values are stored unresolved; ParameterResolver runs on them only during execute,
     * so they are resolved in the context of each run.
     */
    public RunWorkflowStep(RunWorkflowStepConfig stepConfig) {
        this.workflowHandle = Handle.valueOf(stepConfig.getWorkflow());
        String[] names = stepConfig.getPropertyNames();
        for (int i = 0; i < names.length; i++) {
            this.getPropertyName2Value().put(names[i], stepConfig.getProperty(names[i]));
        }
        this.waitForWorkflow = stepConfig.getWaitForWorkflow();
        this.passRequestProperties = stepConfig.getPassRequestProperties();
    }
       
    public PassPropertiesEnum getPassRequestProperties() {
        return passRequestProperties;
    }

    /**
     * Rejects null, so that the comparisons against the enum constants in
     * addCurrentRequestPropertiesToBuildRequest always have a setting to test.
     */
    public void setPassRequestProperties(PassPropertiesEnum passRequestProperties) {
        if (passRequestProperties == null) {
            throw new NullPointerException("The parameter passRequestProperties must be non-null.");
        }
        this.passRequestProperties = passRequestProperties;
    }

    public Map<String, String> getPropertyName2Value() {
        return propertyName2Value;
    }
    
    public void setPropertyName2Value(Map<String, String> propertyValue) {
        this.propertyName2Value = propertyValue;
    }

    public Workflow getWorkflow() {
        // Goes through the handle on every call; returns null when no workflow was ever set.
        return this.workflowHandle == null ? null : (Workflow) workflowHandle.dereference();
    }

    public void setWorkflow(Workflow process) {
        this.workflowHandle = Handle.valueOf(process);
    }

    public boolean isWaitForWorkflow() {
        return this.waitForWorkflow;
    }
    
    public void setWaitForWorkflow(boolean value) {
        this.waitForWorkflow = value;
    }

    public void execute(StepExecutionCallback callback) 
    throws StepExecutionException {
        Workflow workflow = getWorkflow();
        if (workflow == null) {
            throw new StepExecutionException("Unable to find workflow to run.");
        }
        
        // Stored together with listener so that abort0 can report ABORTED through the same
        // callback.
        this.callback = callback;
        Project currentProject = ProjectLookup.getCurrent();
        // Parent properties are applied before the step's own ones, so for a name set by both, the
        // step's value is the last one set.
        BuildRequest workflowRequest = createBuildRequest(currentProject);

        // get the property values from this, pass those down
        addCurrentRequestPropertiesToBuildRequest(workflowRequest);
        
        // add the properties in the step to the sub-workflow
        addAdditionalPropertiesToBuildRequest(workflowRequest);
        
        // Commits the current unit of work's pending changes before the child request is
        // submitted; a persistence failure surfaces as PersistenceRuntimeException, not
        // StepExecutionException.
        commitCurrentUnitOfWork();
        
        try {
            // wait for the sub-workflow to complete
            if (isWaitForWorkflow()) {
                // Registered before submission so that a child which finishes quickly cannot end
                // before the listener exists.
                this.listener = new RunWorkflowStepEventListener(workflowRequest, callback);
                EventService.getInstance().registerEventListener(listener);
            }

            BuildService.getInstance().runWorkflow(workflowRequest);
            
            // Without waiting, success means only that the request was submitted, not that the
            // child workflow succeeded.
            if (!isWaitForWorkflow()) {
                callback.executionComplete(JobStatusEnum.SUCCESS);
            }
        } 
        catch (Exception e) {
            // Clearing the field leaves abort0 nothing to unregister after a failed submission.
            if (isWaitForWorkflow() && listener != null) {
                EventService.getInstance().removeEventListener(listener);
                this.listener = null;
            }
            throw new StepExecutionException("Error running workflow '" 
                                                  + workflow.getName() + "'", e);
        }
    }

    protected void abort0() {
        // Acts only after execute has registered a wait listener; in non-waiting mode listener
        // stays null, so aborting does nothing here.
        if (listener != null && callback != null) {
            EventService.getInstance().removeEventListener(listener);
            callback.executionComplete(JobStatusEnum.ABORTED);
        }
    }

    /**
     * For each of the property value pairs from the parent request, add those to
     * the generated request, depending on the property propagation setting.
     * <br>
     * This method will apply parameters scripting to all request property values
     * before creating the corresponding build property values on the build request.
     * 
     * @param buildRequest The build request to add the properties to.
     */
    protected void addCurrentRequestPropertiesToBuildRequest(
            BuildRequest buildRequest) {
        // Example: the parent has properties x and y, and the template defines x as overridable
        // and lacks y. With ALL both are copied; with another non-NONE setting only x is. A
        // template property that may not be overridden is never copied. Copied values are resolved
        // again and keep the parent's secure flag.
        if (PassPropertiesEnum.NONE.equals(getPassRequestProperties())) {
            if (log.isDebugEnabled()) {
                log.debug("Not cascading request properties from the current build request"
                        + " to the child build request.");
            }
        }
        else {
            BuildRequest currentBuildRequest = BuildRequestLookup.getCurrent();
            String[] currentPropertyNames = currentBuildRequest.getPropertyNames();
            WorkflowTemplate template = getWorkflow().getTemplate();
            
            for (String currentPropertyName : currentPropertyNames) {
                WorkflowTemplateProperty workflowProperty = template.getProperty(currentPropertyName);
                if (((workflowProperty == null)
                        && PassPropertiesEnum.ALL.equals(getPassRequestProperties()))
                        || ((workflowProperty != null)
                                && workflowProperty.isUserMayOverride())) {
                    PropertyValue currentPropertyValue = 
                        currentBuildRequest.getPropertyValue(currentPropertyName);
                    String value = currentPropertyValue.getValue();
                    // resolve all parameters
                    value = ParameterResolver.resolve(value);
                    buildRequest.setPropertyValue(
                            currentPropertyName, value, currentPropertyValue.isSecure());     
                }
            }
            
        }
    }
    
    /**
     * For each of the property value pairs defined on this step, add those to
     * the generated request.
     * <br>
     * This method will apply parameters scripting to all overridden property values
     * before creating the corresponding build property values on the build request.
     * 
     * @param buildRequest The build request to add the properties to.
     */
    protected void addAdditionalPropertiesToBuildRequest(
            BuildRequest buildRequest) {
        // Null values are skipped both before and after resolution, and every value set here is
        // marked non-secure, whatever the template says.
        for (String name : getPropertyName2Value().keySet()) {
            if (getPropertyName2Value().get(name) != null) {
                String value = ParameterResolver.resolve(getPropertyName2Value().get(name));
                if (value != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Adding '" + name + "'='" + value 
                                + "' to sub-request for workflow '" + getWorkflow().getName()
                                + "' for project '" + getWorkflow().getProject().getName() + "'.");
                    }
                    buildRequest.setPropertyValue(
                        name, value, false);
                }
            }
        }
    }
    
    protected BuildRequest createBuildRequest(Project currentProject) 
    throws StepExecutionException {
        BuildRequest result = null;

        BuildLife currentBuildLife = 
            BuildLifeLookup.getCurrent();
        Workflow currentWorkflow = WorkflowLookup.getCurrent();
        BuildRequest currentRequest = 
            BuildRequestLookup.getCurrent();
        
        if (getWorkflow() == null) {
            throw new StepExecutionException("No workflow specified");
        }
        // The workflow must belong to the current project, looked up by its id, and must have no
        // build profile, since a workflow that has one is an originating workflow.
        if (currentProject.getWorkflow(getWorkflow().getId()) ==  null) {
            throw new StepExecutionException("Invalid workflow specified.");
        }
        
        // sanity check:  is this Workflow not an originating workflow? 
        if (getWorkflow().getBuildProfile() != null) {
            throw new StepExecutionException("Workflow named "
                        + getWorkflow().getName() + " in project "
                        + currentProject.getName() + " was an originating workflow.");
        }
        
        
        // Create a new build request
        result = createBuildRequest(currentBuildLife, currentRequest);

        // Log the fact that we requested this message
        result.logMessage("Requested by Buildlife "
                   + currentBuildLife.getId() + " of Project "
                   + currentProject.getName() + " ("
                   + currentProject.getId() + "), "
                   + "Workflow " + currentWorkflow.getName() + " ("
                   + currentWorkflow.getId() + ")");
        
        return result;
    }

    /**
     * Example: a waiting step for workflow Deploy in project App with id 7 yields "Run Workflow
     * Deploy of Project App (7)"; without waiting, the first word is "Request".
     */
    protected String buildCommandName(Project currentProject) {
        String result = null;

        result = (isWaitForWorkflow() ? "Run " : "Request ") 
                + "Workflow " + getWorkflow().getName()
                + " of Project " + currentProject.getName() 
                + " (" + currentProject.getId() + ")";

        return result;
    }
    
    protected BuildRequest createBuildRequest(BuildLife currentBuildLife, 
            BuildRequest currentRequest) {
        // The child is tied to the current build life and the parent request, with source
        // Dependency and the parent's user. It shares the parent's batch id and takes the parent's
        // priority only when that priority is high.
        BuildRequest result = 
            BuildRequest.createNonOriginatingRequest(currentBuildLife, getWorkflow(), 
                                   currentRequest.getUser(), 
                                   RequestSourceEnum.Dependency,
                                   currentRequest);
        
        result.setRequestBatchId(currentRequest.getRequestBatchId());
        if (currentRequest.getPriority().isHigh()) {
            result.setPriority(currentRequest.getPriority());
        }
        
        return result;
    }

    protected void commitCurrentUnitOfWork() {
        try {
            // Wraps the checked PersistenceException in an unchecked one, so callers need not
            // declare it.
            UnitOfWork.getCurrent().commit();
        }
        catch (PersistenceException pe) {
            throw new PersistenceRuntimeException(pe);
        }
    }
}
