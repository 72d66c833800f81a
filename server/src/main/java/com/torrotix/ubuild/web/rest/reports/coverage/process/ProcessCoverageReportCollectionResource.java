/*
 * Turns a process identifier from the URL path into a process-level coverage resource for the
 * project given at construction. The identifier is converted to an id and looked up on that
 * project. The workflow it names must then exist, be originating and belong to the project. Each
 * failed check passes NOT_FOUND and a translated message to the exception factory.
 */
package com.torrotix.ubuild.web.rest.reports.coverage.process;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;

import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

public class ProcessCoverageReportCollectionResource {
    Project project;

    public ProcessCoverageReportCollectionResource(Project project) {
        this.project = project;
    }
    
    @Path("/{id}")
    public ProcessCoverageReportResource getProcess(@PathParam("id") String processIdentifier) {
        RestUtils util = new RestUtils();
        Long processId = util.toId(processIdentifier);
        Workflow process = project.getWorkflow(processId);
        
        if (process == null) {
            String message = TranslateMessage.translate("BuildProcessIdNotFoundError", processIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        
        // Only originating workflows count as build processes here, so a secondary process is
        // rejected even when it exists.
        if (!process.isOriginating()) {
            String message = TranslateMessage.translate("SecondaryProcessNotBuildProcessError", processIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        
        if (!project.equals(process.getProject())) {
            // The identifier and the project id go into one pipe-separated argument: process "12"
            // in project 5 gives "12|5".
            String message = TranslateMessage.translate("BuildProcessNotInProjectError", processIdentifier + "|" + project.getId());
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        
        return new ProcessCoverageReportResource(process);
    }
}
