package com.torrotix.ubuild.web.rest.codestation;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.codestation2.domain.project.CodestationProjectFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;

@Path("/codestation-projects")
public class CodestationProjectCollectionResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProjects() throws Exception {

        // create an empty json array
        JSONArray array = new JSONArray();
        CodestationProjectJSONRenderer renderer = new CodestationProjectJSONRenderer();
        // populate the array with all codestation projects
        for (CodestationProject project : CodestationProjectFactory.getInstance().restoreAllCodestation()) {
            // add the current codestation project as a simple json object to the array
            array.put(renderer.toSimpleJSON(project));
        }
        return Response.ok().entity(array).build();
    }

    @Path("/{id}")
    public CodestationProjectResource getProject(@PathParam("id") String projectIdentifier) {
        // find the codestation project for the given id
        CodestationProject project = findProject(projectIdentifier);
        if (project == null) {
            String message = TranslateMessage.translate("ProjectNotFoundForError", projectIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        // create a resource for the codestation project
        CodestationProjectResource resource = new CodestationProjectResource(project);
        return resource;
    }

    CodestationProject findProject(String projectIdentifier) {
        CodestationProject project = null;
        RestUtils utils = new RestUtils();

        // attempt to parse the id from the request
        Long projectId = utils.toId(projectIdentifier);
        try {
            if (projectId != null) {
                // restore the codestation project for the given id
                project = CodestationProjectFactory.getInstance().restore(projectId);

                // verify the user has required permission for the project
                Authority.getInstance().assertPermission(project,
                        UBuildAction.CODESTATION_VIEW);
            }
            else {
                // restore the codestation project for the given name
                project = CodestationProjectFactory.getInstance().restoreForName(projectIdentifier);

                // verify the user has required permission for the project
                if (project != null) {
                    Authority.getInstance().assertPermission(project,
                            UBuildAction.CODESTATION_VIEW);
                }
            }
        }
        catch (PersistenceException e) {
            String message = TranslateMessage.translate("CodeStationProjectRestorationForError", projectIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }
        return project;
    }
}
