package com.torrotix.ubuild.web.restlet.project;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.ExceptionSaxRepresentation;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;

/**
 * This class implements a resource for dealing with projects.
 * The resource allows a user to request the XML representation
 * of a project with a project's UBuild ID.
 *
 */
public class ProjectResource extends UBuildServerResource {

    private static final Logger log = 
        Logger.getLogger(ProjectResource.class);

    @Get
    public Representation getProject() {
        Representation result;
        
        String projectID = getRequestAttribute("projectId");
        
        try {
            Project project = lookupProject(projectID);
            if (project != null) {
                // check that the user may view the project
                Authority.getInstance().assertPermission(project, UBuildAction.PROJECT_VIEW);
                // create a representation of the project
                result = new OriginatingWorkflowsForProjectSaxRepresentation(project);
            }
            else {
                // we were unable to find such an object, so return a 404
                getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                Exception e = new Exception(
                    TranslateMessage.translate("ProjectNotFoundError"));
                result = new ExceptionSaxRepresentation(e);
            }
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            result = new ExceptionSaxRepresentation(e);
        }
        
        return result;
    }
    
    /**
     * Retrieves a project using the project's UBuild id.
     * 
     * @param projectIdStr the UBuild id of the project.
     * @return the project having the specified id.
     * @throws PersistenceException if there is an error retrieving the project.
     */
    protected Project lookupProject(String projectIdStr) 
    throws PersistenceException {
        Long projectID = Long.valueOf(projectIdStr);
        return ProjectFactory.getInstance().restore(projectID);
    }
}
