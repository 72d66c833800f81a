/*
 * Answers a GET for the name of one workflow, identified by the numeric workflowId request
 * attribute, as plain text. The workflow is restored by id, and the caller must pass PROJECT_VIEW
 * on its project. A missing workflow gives 404, and any exception is logged and gives 500. Both
 * error cases reply with an XML exception body instead of plain text.
 */
package com.torrotix.ubuild.web.restlet.workflow;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.ExceptionSaxRepresentation;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;

public class WorkflowNameResource extends UBuildServerResource {
    private static final Logger log = Logger.getLogger(
        WorkflowNameResource.class );

    @Get
    public Representation getProperty() {
        String workflowID = getRequestAttribute("workflowId");
        Representation result;

        try {
        	Workflow workflow = lookupWorkflow(workflowID);
        	if (workflow != null) {
                Project project = workflow.getProject();
                if (project != null) {
                    // Skipped when the workflow has no project; if assertPermission throws, the
                    // catch reports a 500.
                    Authority.getInstance().assertPermission(project, UBuildAction.PROJECT_VIEW);
                }

        		// On success the body is the bare workflow name with no XML around it.
        		result = new StringRepresentation(workflow.getName());
        	}
        	else {
        	    getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        	    result = new ExceptionSaxRepresentation(new Exception(TranslateMessage.translate("ProcessNotFoundError")));
        	}
        }
        catch (Exception e) {
        	log.error("Service error: " + e.getMessage(), e);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            result = new ExceptionSaxRepresentation(e);
        }
        return result;
    }
    
    
    protected Workflow lookupWorkflow(String workflowIDStr) throws PersistenceException {
    	// A null or non-numeric id makes Long.valueOf throw NumberFormatException, which becomes a
    	// 500 rather than a 404.
    	Long buildLifeID = Long.valueOf(workflowIDStr);
        return WorkflowFactory.getInstance().restore(buildLifeID);
    }
}
