/*
 * Resolves a build process under one project for the commit report path /{id} and hands the
 * resulting workflow to a ProcessCommitReportResource. The project comes from the constructor and
 * is used for every lookup, both to find the workflow and to check that it belongs there.
 */
package com.torrotix.ubuild.web.rest.reports.commit.process;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;

import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

public class ProcessCommitReportCollectionResource {
    Project project;

    public ProcessCommitReportCollectionResource(Project project) {
        this.project = project;
    }
    
    @Path("/{id}")
    public ProcessCommitReportResource getProcess(@PathParam("id") String processIdentifier) {
        RestUtils restUtils = new RestUtils();
        // The identifier goes through RestUtils.toId and is then looked up by that id; there is no
        // by-name fallback here, unlike the project lookup.
        Long processId = restUtils.toId(processIdentifier);
        Workflow process = project.getWorkflow(processId);
        
        if (process == null) {
            String message = TranslateMessage.translate("BuildProcessIdNotFoundError", processIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }

        // Only originating workflows qualify; a workflow that exists but is not originating gets
        // the same NOT_FOUND status with a different message.
        if (!process.isOriginating()) {
            String message = TranslateMessage.translate("SecondaryProcessNotBuildProcessError", processIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }

        // Every check here answers NOT_FOUND, so a process from another project looks the same as
        // a missing one; the message argument joins the identifier and the project id with a bar,
        // for example 12|3.
        if (!project.equals(process.getProject())) {
            String message = TranslateMessage.translate("BuildProcessNotInProjectError",
                    processIdentifier + "|" + project.getId());
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        
        return new ProcessCommitReportResource(process);
    }
}
