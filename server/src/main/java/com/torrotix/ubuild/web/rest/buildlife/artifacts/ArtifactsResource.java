package com.torrotix.ubuild.web.rest.buildlife.artifacts;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

public class ArtifactsResource {
    
    private final String artifactSet;
    private final BuildLife buildLife;
    private final String path;
    
    
    public ArtifactsResource(String artifactSet, BuildLife buildLife, String path) {
        this.artifactSet = artifactSet;
        this.buildLife = buildLife;
        this.path = path;
    }
    
    /**
     * This resource handles the request for an artifact in an artifact set.
     * 
     * For e.g. When a GET request is made for the URL:
     * http://[host]:[port]/rest/buildlife/[buildlife id]/artifactsets/1-FooBar/artifacts/blazeds-console.xml
     * 
     * @return  The resource representation of the artifact.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getArtifact() throws Exception {
        ArtifactsJSONRenderer renderer = new ArtifactsJSONRenderer();
        JSONObject json = renderer.artifactToJSON(artifactSet, path, buildLife.getCodestationRepository());
        // Null means the latest change set has no entry at set name plus '/' plus path.
        if (json == null) {
            // Arguments are joined with '|' in the order path, set name, build life id.
            String message = TranslateMessage.translate("FileNotFoundInArtifactSetOnBuildLifeError", 
                path + "|" + artifactSet + "|" + buildLife.getId());
            // A missing file yields a 404 response carrying the translated text.
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        return Response.ok().entity(json).build();
    }
    
}
