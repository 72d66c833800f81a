/*
 * Resolves the {id} segment under a project's build-processes path to one of that project's
 * workflows and wraps it in a ProcessBuildReportResource. The workflow must exist, must be an
 * originating (build) process and must belong to the project. Each failed check answers NOT_FOUND
 * with its own translated message.
 */
package com.torrotix.ubuild.web.rest.reports.build.process;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;

import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

public class ProcessBuildReportCollectionResource {
    
    Project project;
    
    public ProcessBuildReportCollectionResource(Project project) {
        this.project = project;
    }
        
    @Path("/{id}")
    public ProcessBuildReportResource getProcess(@PathParam("id") String processIdentifier) {
        // The identifier is only read as a numeric id here; no lookup by name is attempted.
        Long processId = new RestUtils().toId(processIdentifier);
    
        Workflow process = project.getWorkflow(processId);
        
        if (process == null) {
            String message = TranslateMessage.translate("BuildProcessIdNotFoundError", processIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        
        // This check and the next dereference process, so they depend on the null branch above
        // ending the request.
        if (!process.isOriginating()) {
            String message = TranslateMessage.translate("SecondaryProcessNotBuildProcessError", processIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        
        // The check compares the workflow's own project with the one from the path. The message
        // argument joins the two ids with "|", for example "7|3" for process 7 and project 3.
        if (!project.equals(process.getProject())) {
            String message = TranslateMessage.translate("BuildProcessNotInProjectError", processIdentifier+"|"+project.getId());
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
    
        return new ProcessBuildReportResource(process);
    }
}
