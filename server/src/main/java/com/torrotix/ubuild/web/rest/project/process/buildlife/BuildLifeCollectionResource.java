package com.torrotix.ubuild.web.rest.project.process.buildlife;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildConfigurationCriteria;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;
import com.torrotix.ubuild.web.rest.buildlife.BuildLifeJSONRenderer;
import com.torrotix.ubuild.web.rest.buildlife.BuildLifeResource;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * The resource representing a collection of build lives.  The build lives in the collection belong to a specific
 * build configuration.
 */
public class BuildLifeCollectionResource {

    /**
     * This may be null. The list and latest lookups reject a null profile with a 500, while lookup
     * by ID skips the configuration membership check instead.
     */
    private final BuildProfile buildProfile;

    /**
     * If this collection is extended then it should render the extended JSON version for the build lives it contains.
     */
    private final boolean extended;

    /**
     * Create a new build life collection.  This collection will contain all of the build lives found in the specified
     * build configuration.
     *
     * @param buildProfile  the build configuration
     * @param extended  whether to render the extended JSON version of the build lives
     */
    public BuildLifeCollectionResource(BuildProfile buildProfile, boolean extended) {
        this.buildProfile = buildProfile;
        this.extended = extended;
    }

    /**
     * Get the build life collection.
     *
     * @param includeInactive  if "true" then inactive build lives will also be returned
     *
     * @return the build lives
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBuildLives(@QueryParam("includeInactive") String includeInactive) throws Exception {
        checkProfileExists();
        JSONArray array = new JSONArray();
        BuildLifeJSONRenderer renderer = new BuildLifeJSONRenderer();
        BuildLifeFactory buildLifeFactory = BuildLifeFactory.getInstance();

        BuildLife[] buildLives = null;
        // Boolean.valueOf is true only for "true" in any letter case. A missing parameter or any
        // other value returns only active build lives.
        boolean getAllBuildLives = Boolean.valueOf(includeInactive);

        if (getAllBuildLives) {
            buildLives = buildLifeFactory.restoreAllForProfile(buildProfile);
        }
        else {
            buildLives = buildLifeFactory.restoreAllActiveForProfile(buildProfile);
        }

        for (BuildLife buildLife : buildLives) {
            JSONObject json;
            if (extended) {
                json = renderer.toExtendedJSON(buildLife);
            }
            else {
                json = renderer.toSimpleJSON(buildLife);
            }
            array.put(json);
        }
        return Response.ok().entity(array).build();
    }

    /**
     * Returns a handle to the most recent, completed build life associated with the build configuration
     * managed by this collection.  If a stamp value pattern is specified then the most recent build life must have
     * a stamp value that matches the pattern.
     *
     * @param stampPattern (optional) the pattern to match the build life's stamp value
     * @param label (optional) the label used to filter build lives
     * @param statusName (optional) the name of the status of the build life
     *
     * @return a handle to the desired build life as an {@link BuildLifeResource}
     */
    @Path("/latest")
    public BuildLifeResource getLatestBuildLife(@QueryParam("stamp") String stampPattern,
                                                @QueryParam("label") String label,
                                                @QueryParam("status") String statusName) throws Exception {
        // A blank or missing status name leaves status null, and null is what gets passed to the
        // factory. A non-blank name is resolved to a Status first.
        checkProfileExists();
        BuildLifeFactory buildLifeFactory = BuildLifeFactory.getInstance();
        Status status = null;
        if (StringUtils.isNotBlank(statusName)) {
            status = StatusFactory.getInstance().restoreForName(statusName);
        }
        BuildLife buildLife = buildLifeFactory.restoreMostRecentCompletedForProfileAndStatusAndStampValueAndLabel(
                        buildProfile, status, stampPattern, label, BuildConfigurationCriteria.any());
        // throwTextException must not return here, because the resource below would otherwise wrap
        // a null build life.
        if (buildLife == null) {
            String message = TranslateMessage.translate("BuildLifeNotFoundError");
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        return new BuildLifeResource(buildLife, extended);
    }

    /**
     * Get a handle to the {@link BuildLifeResource} corresponding to the build life with the specified identifier.
     * If no such build life or one does not exist in the current build configuration, then an error is thrown.
     *
     * @param buildLifeIdentifier  the build life's ID or stamp value
     *
     * @return the desired {@link BuildLifeResource}
     */
    @Path("/{id}")
    public BuildLifeResource getBuildLife(@PathParam("id") String buildLifeIdentifier) {
        BuildLife buildLife = null;
        try {

            BuildLifeFactory buildLifeFactory = BuildLifeFactory.getInstance();
            // If toId yields no ID, the identifier is treated as a stamp value. The most recent
            // build life in this configuration with that stamp is used.
            Long buildLifeId = new RestUtils().toId(buildLifeIdentifier);

            if (buildLifeId != null) {
                // Restoring by ID is not limited to this configuration. The membership check below
                // covers that.
                buildLife = buildLifeFactory.restore(buildLifeId);
            }
            else {  // attempt to restore by stamp
                String stamp = buildLifeIdentifier;
                buildLife = buildLifeFactory.restoreMostRecentForProfileAndStampValue(buildProfile, stamp);
            }

            // The code after this check dereferences buildLife, so throwTextException has to throw
            // for a null result.
            if (buildLife == null) {
                String message = TranslateMessage.translate("BuildLifeIdNotFoundError", buildLifeIdentifier);
                WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
            }
            // When buildProfile is null this check is skipped, and any existing ID resolves. The
            // message argument joins the identifier and the workflow ID with "|", e.g. "42|7".
            if ((buildProfile != null) && !buildProfile.equals(buildLife.getProfile())) {
                Workflow buildConfig = buildProfile.getWorkflow();
                String message = TranslateMessage.translate(
                        "BuildLifeNotFromBuildConfigError", buildLifeIdentifier + "|" + buildConfig.getId());
                WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
            }
        }
        catch (PersistenceException e) {
            String message = TranslateMessage.translate("BuildLifeRestorationError");
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }
        // The collection's extended flag is passed on, so the single build life renders the same
        // way the list does.
        return new BuildLifeResource(buildLife, this.extended);
    }

    /**
     * A missing build configuration is reported as a 500, not a 404. It is checked before any
     * factory lookup.
     */
    private void checkProfileExists() {
        if (buildProfile == null) {
            String message = TranslateMessage.translate("BuildLivesProjectBuildConfigAccessError");
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }
    }
}
