/*
 * Resolves a process id from the path to a build process of one project and hands that process to
 * a new ProcessAnalyticsReportResource. The id is converted and looked up through the project,
 * then checked three times. Each failed check reports NOT_FOUND with a translated message naming
 * the identifier.
 */
package com.torrotix.ubuild.web.rest.reports.analytics.process;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;

import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

public class ProcessAnalyticsReportCollectionResource {

    /**
     * Fixed at construction; every process lookup goes through this project.
     */
    Project project;

    public ProcessAnalyticsReportCollectionResource(Project project) {
        this.project = project;
    }

    @Path("/{id}")
    public ProcessAnalyticsReportResource getProcess(@PathParam("id") String processIdentifier) {
        Long processId = new RestUtils().toId(processIdentifier);

        Workflow process = project.getWorkflow(processId);

        if (process == null) {
            String message = TranslateMessage.translate("BuildProcessIdNotFoundError", processIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        
        // Only originating processes qualify, so a secondary process is reported as not found even
        // though it exists.
        if (!process.isOriginating()) {
            String message = TranslateMessage.translate("SecondaryProcessNotBuildProcessError", processIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }

        if (!project.equals(process.getProject())) {
            String message = TranslateMessage.translate("BuildProcessNotInProjectError", 
                    processIdentifier + "|" + project.getId());
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }

        return new ProcessAnalyticsReportResource(process);
    }
}
