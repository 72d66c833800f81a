package com.torrotix.ubuild.web.rest.codestation.buildlife;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;

public class CodestationBuildLifeCollectionResource {
    
    private final CodestationProject project;

    public CodestationBuildLifeCollectionResource(CodestationProject project) {
        this.project = project;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBuildLives() throws Exception {
        // verify that the codestation project object is available
        checkProjectExists();

        // create an empty json array
        JSONArray array = new JSONArray();

        CodestationBuildLifeJSONRenderer renderer = new CodestationBuildLifeJSONRenderer();

        // populate the array with all build lives for the project
        CodestationBuildLifeFactory buildLifeFactory = CodestationBuildLifeFactory.getInstance();
        for (CodestationBuildLife buildLife : buildLifeFactory.restoreAllForProject(project)) {
            // add the current build life as a simple json object to the array
            array.put(renderer.toSimpleJSON(buildLife));
        }

        // build the 'ok' response with the json array
        return Response.ok().entity(array).build();
    }
    
    @Path("/latest")
    public CodestationBuildLifeResource getLatestBuildLife(@QueryParam("stamp") String stampPattern,
            @QueryParam("status") String statusName) throws Exception {
        // verify that the codestation project object is available
        checkProjectExists();

        // find the latest build life for the given stamp pattern and status
        CodestationBuildLifeFactory buildLifeFactory = CodestationBuildLifeFactory.getInstance();
        Status status = null;
        if (StringUtils.isNotBlank(statusName)) {
            status = StatusFactory.getInstance().restoreForName(statusName);
        }
        CodestationBuildLife buildLife = buildLifeFactory.
                restoreMostRecentForProjectAndStatusAndStampValue(project, status, stampPattern);
        if (buildLife == null) {
            // throw an exception when no build life could be found
            String message = TranslateMessage.translate("BuildLifeNotFoundError");
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }

        return new CodestationBuildLifeResource(buildLife);
    }

    @Path("/{id}")
    public CodestationBuildLifeResource getBuildLife(@PathParam("id") String buildLifeIdentifier) {
        CodestationBuildLife buildLife = null;
        try {
            CodestationBuildLifeFactory buildLifeFactory = CodestationBuildLifeFactory.getInstance();

            // attempt to parse the id from the request
            Long buildLifeId = new RestUtils().toId(buildLifeIdentifier);
            if (buildLifeId != null) {
                // restore the build life directly from the id
                buildLife = buildLifeFactory.restore(buildLifeId);
            }
            else {
                // find the most recent build life for the given stamp value
                String stamp = buildLifeIdentifier;
                buildLife = buildLifeFactory.restoreMostRecentForProjectAndStampValue(project,
                        stamp);
            }

            if (buildLife == null) {
                // throw an exception when no build life could be found
                String message = TranslateMessage.translate("BuildLifeIdNotFoundError", buildLifeIdentifier);
                WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
            }

            if (this.project != null && !this.project.equals(buildLife.getProject())) {
                // the build life does not belong to the project, so return an
                // error
                String message = TranslateMessage.translate("BuildLifeNotFromProjectError", buildLifeIdentifier
                        + "|" + this.project.getId());
                WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
            }
        }
        catch (PersistenceException e) {
            String message = TranslateMessage.translate("BuildLifeRestorationError");
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }
        return new CodestationBuildLifeResource(buildLife);
    }
    
    private void checkProjectExists() {
        if (this.project == null) {
            String message = TranslateMessage.translate("BuildLivesCodestationProjectAccessError");
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }
    }
}
