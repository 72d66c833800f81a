/*
 * Sub-resource, reached from a project's issue report under /build-processes, that resolves one
 * process of that project by id and returns its issue report resource. A request gets a 404 with a
 * translated message when the id finds no workflow, when the workflow is not an originating one,
 * or when it belongs to another project.
 */
package com.torrotix.ubuild.web.rest.reports.issue.process;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;

import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

public class ProcessIssueReportCollectionResource {

	/**
	 * Project the lookup is scoped to, passed down from the project issue report resource.
	 */
	Project project;
    
    public ProcessIssueReportCollectionResource(Project project) {
    	this.project = project;
    }
    
    @Path("/{id}")
    public ProcessIssueReportResource getProcess(
            @PathParam("id") String processIdentifier) {
    	// find process
        RestUtils utils = new RestUtils();
        Long processId = utils.toId(processIdentifier);
        // The lookup goes through the project, yet ownership is still checked below against
        // process.getProject().
        Workflow process = project.getWorkflow(processId);
        
        // ensure process exists
        if (process == null) {
            String message = TranslateMessage.translate(
                    "BuildProcessIdNotFoundError", processIdentifier);
            WebApplicationExceptionFactory.
                    throwTextException(Response.Status.NOT_FOUND, message);
        }
    	
        // ensure process is a build process
        if (!process.isOriginating()) {
        	String message = TranslateMessage.translate(
        			"SecondaryProcessNotBuildProcessError", processIdentifier);
            WebApplicationExceptionFactory.
                    throwTextException(Response.Status.NOT_FOUND, message);
        }
        
        // ensure that the provided process is in this particular project
        if (!project.equals(process.getProject())) {
        	// Both identifiers are joined with a pipe into the single message argument.
        	String message = TranslateMessage.translate(
        			"BuildProcessNotInProjectError", 
        			processIdentifier + "|" + project.getId());
        	WebApplicationExceptionFactory.
                    throwTextException(Response.Status.NOT_FOUND, message);
        }
        
        // return resource
        return new ProcessIssueReportResource(process);
    }
}
