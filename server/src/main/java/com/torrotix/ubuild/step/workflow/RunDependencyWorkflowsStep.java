/*
 * Starts a named workflow in every project the current build life depends on, each run on that
 * dependency's own build life. execute collects the dependency build lives through
 * buildBuildLifeArray and looks up the workflow by name in each dependency's project. It then
 * builds one non-originating request for each workflow it found, carrying the configured
 * properties, and submits them all to the build service. With parallelWait a
 * RunMultipleWorkflowsStepEventListener is registered before submission and reports completion
 * once every request has ended. Otherwise the step completes as soon as everything is submitted.
 */
package com.torrotix.ubuild.step.workflow;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.RunDependencyWorkflowsStepConfig;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateProperty;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.DependencyHelper;
import com.torrotix.ubuild.runtime.scripting.helpers.WorkflowLookup;
import com.torrotix.ubuild.services.build.BuildService;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.StepExecutionCallback;
import com.torrotix.ubuild.step.StepExecutionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RunDependencyWorkflowsStep extends Step {
    private static final Logger log = Logger.getLogger(RunDependencyWorkflowsStep.class.getName());
    private static final long serialVersionUID = 1L;

    /**
     * Workflow name that is looked up in each dependency project; it is already passed through
     * ParameterResolver at construction.
     */
    private final String processName;
    /**
     * When true and at least one request is made, completion waits for the end event of every
     * sub-workflow instead of being reported right after submission.
     */
    private final boolean parallelWait;
    /**
     * Decides whether a dependency project that lacks the named workflow stops the step or is only
     * logged and skipped.
     */
    private final boolean failIfNotFound;
    private final boolean runOnDepHierarchy;
    
    /**
     * Property names and values, both resolved once at construction, offered to each sub-request
     * under the rules of the target workflow's template.
     */
    private Map<String, String> propertyName2Value = new HashMap<String, String>();

    public RunDependencyWorkflowsStep(RunDependencyWorkflowsStepConfig config) {
        log.debug("Constructing RunDependencyWorkflowsStep");
        
        this.processName = 
            ParameterResolver.resolve(config.getWorkflowName());
        
        String[] names = config.getPropertyNames();
        for (int i = 0; i < names.length; i++) {
            // Names and values are resolved here, when the step is built, not at execute time, so
            // every sub-request receives the same resolved values.
            String name = ParameterResolver.resolve(names[i]);
            String value = ParameterResolver.resolve(config.getProperty(names[i]));
            
            this.propertyName2Value.put(name, value);
        }
        
        this.parallelWait = config.isParallelWait();
        this.failIfNotFound = config.isFailIfNotFound();
        this.runOnDepHierarchy = config.isRunOnDepHierarchy();
    }
    
    @Override
    public void execute(StepExecutionCallback callback)
    throws StepExecutionException {
        BuildLife currentBuildLife = 
            BuildLifeLookup.getCurrent();
        Workflow currentProcess = WorkflowLookup.getCurrent();
        BuildRequest currentRequest = 
        	WorkflowLookup.getCurrentCase().getRequest();
        
        Project currentProject = 
            currentBuildLife.getProfile().getProject();

        log.debug("Collecting dependency build lives...");
        List<BuildLife> dependencyBuildLifeList = 
            buildBuildLifeArray(currentBuildLife);
        log.info("Found " + dependencyBuildLifeList.size() 
                + " dependency build lives.");
        
        // First pass: every workflow is looked up before any request is created. A lookup error, a
        // missing workflow with failIfNotFound, or an originating workflow therefore stops the
        // step before anything is submitted. Otherwise a missing workflow leaves a null slot at
        // the same index.
        Workflow[] dependencyWorkflowArray = 
            new Workflow[dependencyBuildLifeList.size()];
        for (int i = 0; i < dependencyBuildLifeList.size(); i++) {
            BuildLife dependencyBuildLife = dependencyBuildLifeList.get(i);
            Project targetProject =
                dependencyBuildLife.getProfile().getProject();
            String targetProjectName = targetProject.getName();
            
            Workflow process = null;
            try {
                process = WorkflowFactory.getInstance().restoreForProjectAndWorkflowName(
                    dependencyBuildLife.getProfile().getProject(), processName);
            } catch (PersistenceException e) {
                throw new StepExecutionException(e.getMessage(), e);
            }
            if (process == null) {
                if (failIfNotFound) {    
                    throw new StepExecutionException("Could not find a process named "
                                + processName + " in dependency project "
                                + targetProjectName);
                }
                else {
                    log.warn("Could not find a process named "
                            + processName + " in dependency project "
                            + targetProjectName);
                }
            } else if (process.getBuildProfile() != null) {
                // A workflow with a build profile is an originating process and is rejected here,
                // whatever failIfNotFound says.
                throw new StepExecutionException("Workflow named "
                            + processName + " in dependency project "
                            + targetProjectName + " was an originating process.");
            }

            dependencyWorkflowArray[i] = process;
        }

        List<BuildRequest> subRequestList = new ArrayList<BuildRequest>();
        
        // Second pass: indexes match dependencyWorkflowArray, and the null slots left by skipped
        // projects produce no request.
        for (int i = 0; i < dependencyBuildLifeList.size(); i++) {
            BuildLife dependencyBuildLife = dependencyBuildLifeList.get(i);
            Workflow process = dependencyWorkflowArray[i];
            
            if (process != null) {
                BuildRequest subrequest = 
                    BuildRequest.createNonOriginatingRequest(dependencyBuildLife, process, 
                                       currentRequest.getUser(), 
                                       RequestSourceEnum.Dependency,
                                       currentRequest);
                // Sub-requests share the parent's batch id. Priority is copied only when the
                // parent's is high; otherwise a sub-request keeps the priority
                // createNonOriginatingRequest gave it.
                subrequest.setRequestBatchId(currentRequest.getRequestBatchId());
                if (currentRequest.getPriority().isHigh()) {
                    subrequest.setPriority(currentRequest.getPriority());
                }
                
                WorkflowTemplate template = process.getTemplate();
                // Per property: if the template defines it as user-overridable, it is copied with
                // the template's secure flag. If the template defines it but it is not
                // overridable, it is dropped. If the template does not define it, it is copied as
                // non-secure. Example: given values for a and b, where the template defines a as
                // overridable and secure and lacks b, both are set, a as secure and b as not.
                for (Map.Entry<String, String> entry : propertyName2Value.entrySet()) { 
                    String propName = entry.getKey();
                    WorkflowTemplateProperty property = template.getProperty(propName);
                    if (property != null) {
                        if (property.isUserMayOverride()) {
                            subrequest.setPropertyValue(propName, entry.getValue(), property.isSecure());
                        }
                    }
                    else {
                        subrequest.setPropertyValue(propName, entry.getValue(), false);
                    }
                }
                
                subRequestList.add(subrequest);
            }
        }

        RunMultipleWorkflowsStepEventListener listener = null;
        // The listener is registered before any request is submitted, so an end event from a fast
        // sub-workflow cannot arrive before the listener exists. With no requests there is nothing
        // to wait for, and no listener is created.
        if (parallelWait && !subRequestList.isEmpty()) {
            listener = new RunMultipleWorkflowsStepEventListener(subRequestList, callback);
            EventService.getInstance().registerEventListener(listener);
        }
        for (BuildRequest subRequest : subRequestList) {
            Workflow process = subRequest.getWorkflow();
            subRequest.logMessage("Requested by Buildlife "
                       + currentBuildLife.getId() + " of Project "
                       + currentProject.getName() + " ("
                       + currentProject.getId() + "), "
                       + "Process " + currentProcess.getName() + " ("
                       + currentProcess.getId() + ")");
            
            // request a process for the dependency
            try {
                BuildService.getInstance().runWorkflow(subRequest);
            }
            catch (Exception e) {
                // On a failed submission the listener is unregistered before the step fails;
                // requests submitted earlier in this loop are not withdrawn.
                if (parallelWait) {
                    EventService.getInstance().removeEventListener(listener);
                }
                throw new StepExecutionException("Error running process '"
                            + process.getName() + "'", e);
            }
        }

        // Without waiting, or with nothing to wait for, the step is complete as soon as every
        // request has been submitted. Otherwise the listener reports completion.
        if (listener == null) {
            callback.executionComplete(JobStatusEnum.SUCCESS);
        }
    }

    /**
     * With runOnDepHierarchy unset, returns the build life's own getNonCsDependencyBuildLives list
     * as it is; otherwise copies the recursive helper's result into a new list. execute only reads
     * the returned list and indexes it identically in both of its passes.
     */
    protected List<BuildLife> buildBuildLifeArray(BuildLife buildLife) {
        List<BuildLife> result = null;
        if (!runOnDepHierarchy) {
            result = buildLife.getNonCsDependencyBuildLives();
        } else {
            result = new ArrayList<BuildLife>(DependencyHelper
                .getNonCodestationDependenciesRecursively(buildLife));
        }
        return result;
    }
}
