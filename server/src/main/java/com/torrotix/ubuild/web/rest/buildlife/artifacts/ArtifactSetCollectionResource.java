package com.torrotix.ubuild.web.rest.buildlife.artifacts;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.codestation.CodestationFileAccess;
import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.artifacts.ArtifactSetFactory;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;

/**
 * Lists the artifact sets published on one build life and resolves a single set by name for the
 * nested routes.
 */
public class ArtifactSetCollectionResource {
 
    private BuildLife buildLife;
    
    
    public ArtifactSetCollectionResource(BuildLife buildLife) {
        super();
        this.buildLife = buildLife;
    }
    
    /**
     * This resource handles the request for an artifact set collection.
     * 
     * For e.g. When a GET request is made at URL:
     * http://[host]:[port]/rest/buildlife/[buildlife id]/artifactsets
     * 
     * Response: [
     *              {
     *                  "name":"1-MegaTestTest",
     *                  "artifacts": [
     *                      { 
     *                          "path":"bin/admin/activemq.xml",
     *                          "size":219,
     *                          "hashes": [...],
     *                          "lastModified": ...
     *                      },...
     *                  ]
     *              },...
     *           ]
     * 
     * @return The {@link Response} with entity as a list of sorted JSON, representing defined artifact set(s) by 
     *         the current build life.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getArtifactSets() throws Exception {
        CodestationFileAccess codestation = new CodestationFileAccess();
        List<String> artifactList = codestation.getPublishedArtifactSets(buildLife);
        // Sorts in place by natural String order, so set names compare case-sensitively; artifact
        // paths inside each set are sorted ignoring case instead.
        Collections.sort(artifactList);
        ArtifactSetJSONRenderer renderer = new ArtifactSetJSONRenderer();
        // The renderer closes the repository it is given once it has rendered a set.
        JSONArray json = artifactList.isEmpty() ? new JSONArray()
            : renderer.artifactSetsToJSON(artifactList, buildLife.getCodestationRepository());
        return Response.ok().entity(json).build();
    }
    
    /**
     * This resource handles the request for an artifact set.
     * 
     * For e.g. When a GET request is made at URL:
     * http://[host]:[port]/rest/buildlife/[buildlife id]/artifactsets/1-One
     * 
     * @param setName The artifact set name.
     * @return The Resource handler for the artifact set.
     */
    @Path("/{set}")
    public ArtifactSetResource getArtifactSet(@PathParam("set") String setName)
        throws Exception {
        ArtifactSetResource resource = null;
        // Only the set name is looked up here; the nested resources reuse this build life and
        // name.
        ArtifactSet artifactSet = ArtifactSetFactory.getInstance().restoreForName(setName);
        if (artifactSet != null) {
            resource = new ArtifactSetResource(buildLife, setName);
        }
        else {
            // Arguments are joined with '|' in the order set name, build life id.
            String message = TranslateMessage.translate("ArtifactSetNotFoundForNameOnBuildLifeError", 
                setName + "|" + buildLife.getId());
            // An unknown set name yields a 404 response carrying the translated text.
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        return resource;
    }
    
}
