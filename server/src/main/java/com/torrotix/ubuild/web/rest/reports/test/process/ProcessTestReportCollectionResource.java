/*
 * Resolves a build-process path segment under a project into a test-report resource for that
 * workflow. The identifier is turned into an id and looked up through the project. It is then
 * checked in order: the workflow must exist, be originating, and belong to this same project. A
 * failed check is reported as NOT_FOUND with a translated message.
 */
package com.torrotix.ubuild.web.rest.reports.test.process;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;

import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

public class ProcessTestReportCollectionResource {

    Project project;

    public ProcessTestReportCollectionResource(Project project) {
        this.project = project;
    }

    @Path("/{id}")
    public ProcessTestReportResource getProcess(@PathParam("id") String processIdentifier) {
        Long processId = new RestUtils().toId(processIdentifier);

        Workflow process = project.getWorkflow(processId);
        String message;
        if (process == null) {
            message = TranslateMessage.translate("BuildProcessIdNotFoundError", processIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }

        // Only originating workflows have build-process test reports; other workflows are refused
        // here even when they exist.
        if(!process.isOriginating()) {
            message = TranslateMessage.translate("SecondaryProcessNotBuildProcessError", processIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }

        if (!project.equals(process.getProject())) {
            // Both identifiers go into one message argument joined by a pipe, so process "42" in
            // project 7 gives "42|7".
            message = TranslateMessage.translate("BuildProcessNotInProjectError", processIdentifier + "|" + project.getId());
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        return new ProcessTestReportResource(process);
    }
}
