/*
 * Serves a GET request that describes one step of a workflow job as XML. It restores the job trace
 * named by the "jobId" route attribute and resolves "stepIndex" either as the literal "current" or
 * as a zero-based number. It then gathers the project, workflows, build request and job config
 * around that trace and hands them to StepInfoSaxRepresentation, which writes the document when
 * the response is sent. A job or step that cannot be found comes back as a translated plain-text
 * message, and any exception becomes its own text in the response body.
 */
package com.torrotix.ubuild.web.restlet.job.step;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.JobTraceFactory;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;

import org.apache.log4j.Logger;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;

public class StepInfoResource 
extends UBuildServerResource {
    //**********************************************************************************************
    // VARIABLES
    //**********************************************************************************************
    
    private static final Logger log = 
        Logger.getLogger(StepInfoResource.class);
    
    
    //**********************************************************************************************
    // PUBLIC METHODS
    //**********************************************************************************************
    
    @Get
    public Representation getStepInfo() {
        // jobId must parse as a long: Long.valueOf throws NumberFormatException on anything else,
        // and the catch below turns that into the response text.
        String jobId = getRequestAttribute("jobId");
        String stepIndex = getRequestAttribute("stepIndex");
        Representation result;
        
        try {
            JobTrace jobTrace = 
                JobTraceFactory.getBaseInstance().restore(Long.valueOf(jobId));
            WorkflowDefinitionJobTrace workflowJobTrace = (WorkflowDefinitionJobTrace) jobTrace;
            if (jobTrace == null) {
                return new StringRepresentation(TranslateMessage.translate("JobNotFoundForIdError", jobId));
            }
            
            // get the step traces
            StepTrace[] stepTraces = jobTrace.getStepTraceArray();
            // Checked before the index is resolved so an empty job gets its own message; otherwise
            // "current" would yield -1 and fall into the index error instead.
            if (stepTraces.length == 0) {
                return new StringRepresentation(TranslateMessage.translate("StepsNotFoundForJobException", jobId));
            }
            
            // get the index of the requested step
            int index;
            // "current" picks the last step trace, e.g. with 4 steps the index is 3; any other
            // value must be a decimal integer or parseInt throws into the catch.
            if ("current".equals(stepIndex)) {
                index = stepTraces.length - 1;
            }
            else {
                index = Integer.parseInt(stepIndex);
            }
            
            // verify the requested step index is valid
            if ((index < 0) || (index > (stepTraces.length - 1))) {
                // Valid indexes run from 0 to length - 1, so with 4 steps "4" or "-1" ends here;
                // the message argument joins the raw step index and job id with "|".
                return new StringRepresentation(TranslateMessage.translate("StepIndexNotFoundForJobException", stepIndex+"|"+jobId));
            }
            
            // collect the data
            WorkflowCase currentWorkflowCase = workflowJobTrace.getWorkflowCase();
            BuildLife buildLife = currentWorkflowCase.getBuildLife();
            LookupContext context = new LookupContext(jobTrace);
            Project project = jobTrace.getProject();
            WorkflowCase originatingWorkflowCase = null;
            Workflow originatingWorkflow = null;
            // Without a build life both originating values stay null, and the representation then
            // leaves out the originatingWorkflow element.
            if (buildLife != null) {
                originatingWorkflowCase = buildLife.getOriginatingWorkflow();
                originatingWorkflow = originatingWorkflowCase.getWorkflow();
            }
            BuildRequest request = currentWorkflowCase.getRequest();
            Workflow currentWorkflow = currentWorkflowCase.getWorkflow();
            JobConfig jobConfig = workflowJobTrace.getJobConfig();
            // The index was range-checked above, so this access cannot go out of bounds.
            StepTrace stepTrace = stepTraces[index];
            
            // generate the representation
            result = new StepInfoSaxRepresentation(
                context, project, originatingWorkflow, originatingWorkflowCase, request, 
                currentWorkflow, currentWorkflowCase, jobConfig, stepTrace.getName(),
                index);
        }
        catch (Exception e) {
            // The full stack trace goes to the log while the client only receives the exception's
            // toString text.
            log.error("Service error: " + e.getMessage(), e);
            result = new StringRepresentation(e.toString());
        }
        
        return result;
    }
}
