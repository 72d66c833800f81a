/*
 * Provides the preflight REST endpoints: resolve named artifact sets, submit a preflight build
 * request, and poll the status of a request or of a build life. Both POST handlers follow the same
 * path. They read the JSON body, unmarshal it, call the overridable preLookupBuildProfile hook,
 * and resolve the build profile through BuildProfileLookup. Status responses carry URIs that point
 * back at this resource's own GET methods, built from the injected UriInfo. Each error is turned
 * into a WebApplicationException whose body is a JSON string, and catch blocks map persistence
 * failures to 500 and malformed JSON to 400.
 */
package com.torrotix.ubuild.web.rest.preflight;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonStreamParser;
import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.util.IO;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.domain.workflow.template.ArtifactDeliverPatterns;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.preflight.json.JsonArtifactSetLookupRequest;
import com.torrotix.ubuild.preflight.json.JsonArtifactSets;
import com.torrotix.ubuild.preflight.json.JsonBuildRequest;
import com.torrotix.ubuild.preflight.json.JsonBuildStatus;
import com.torrotix.ubuild.preflight.json.JsonRequestStatus;
import com.torrotix.ubuild.preflight.json.marshaller.JsonArtifactSetLookupRequestMarshaller;
import com.torrotix.ubuild.preflight.json.marshaller.JsonArtifactSetsMarshaller;
import com.torrotix.ubuild.preflight.json.marshaller.JsonBuildRequestMarshaller;
import com.torrotix.ubuild.preflight.json.marshaller.JsonBuildStatusMarshaller;
import com.torrotix.ubuild.preflight.json.marshaller.JsonFormatException;
import com.torrotix.ubuild.preflight.json.marshaller.JsonRequestStatusMarshaller;
import com.torrotix.ubuild.preflight.model.ArtifactSet;
import com.torrotix.ubuild.preflight.model.ObjectId;
import com.torrotix.ubuild.preflight.model.PathOffset;
import com.torrotix.ubuild.preflight.model.PathPattern;
import com.torrotix.ubuild.preflight.model.PathSet;
import com.torrotix.ubuild.preflight.model.SyntaxException;
import com.torrotix.ubuild.services.build.BuildService;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;

/**
 * RESTful services for working with preflights.
 */
@Path("/preflight")
public class PreflightResource {
    /** The Logger. */
    private static final Logger log = Logger.getLogger(PreflightResource.class);
    
    
    /**
     * Create a web application exception with a reason in JSON for a
     * given status.
     * @param status the status
     * @param message the error message
     * @return the exception
     */
    static WebApplicationException newWebApplicationException(Response.Status status, String message) {
        // The message is wrapped as a JSON string primitive, so a message of Not found becomes the
        // body "Not found", with the quotes, and a client can parse it as JSON.
        JsonPrimitive jsonMessage = new JsonPrimitive(message);
        Response response = Response.status(status)
            .type(MediaType.APPLICATION_JSON_TYPE).entity(new Gson().toJson(jsonMessage)).build();
        return new WebApplicationException(response);
    }
    
    
    /**
     * Supplies the request URI for error messages and the base URI for building links to the
     * status endpoints.
     */
    private final UriInfo uriInfo;
    
    
    /**
     * Constructor.
     * @param uriInfo URI information
     */
    public PreflightResource(@Context UriInfo uriInfo) {
        this.uriInfo = uriInfo;
    }
    
    
    /**
     * Looks up artifact sets.
     * @param request the servlet request
     * @param jsonStream a stream for build request JSON
     * @return the response
     */
    @POST
    @Path("/lookupArtifactSets")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response lookupArtifactSets(@Context HttpServletRequest request, Reader jsonStream) {
        try {
            // Logging the body reads the Reader to its end. It is then replaced with a
            // StringReader over the same text so the parser below still sees the whole body.
            if (log.isDebugEnabled()) {
                try {
                    String requestBody = IO.readText(jsonStream);
                    log.debug("BODY: " + requestBody);
                    jsonStream = new StringReader(requestBody);
                }
                catch (IOException e) {
                    log.error("Error reading json: " + e.getMessage(), e);
                    throw newWebApplicationException(Response.Status.INTERNAL_SERVER_ERROR, TranslateMessage.translate("JSONReadingError"));
                }
            }
            
            JsonStreamParser parser = new JsonStreamParser(jsonStream);
            // Only the first JSON value in the body is parsed, and anything after it is ignored.
            JsonElement element = parser.next();
            JsonArtifactSetLookupRequestMarshaller requestMarshaller = new JsonArtifactSetLookupRequestMarshaller();
            JsonArtifactSetLookupRequest jsonRequest = requestMarshaller.unmarshal(element);
            
            // The hook runs before any persistence lookup, so an overriding subclass can act on
            // the raw identifiers first.
            preLookupBuildProfile(request, jsonRequest.getProject(), jsonRequest.getWorkflow());
            
            BuildProfileLookup lookup =
                    new BuildProfileLookup(jsonRequest.getProject(), jsonRequest.getWorkflow());
            BuildProfile profile = lookup.getBuildProfile();
            if (profile == null) {
                // This is necessary, even though restoration methods of other factories throw a
                // WebApplicationException when objects aren't found.
                throw newWebApplicationException(Response.Status.NOT_FOUND, TranslateMessage.translate("WorkflowNotFoundException"));
            }
            
            // Results keep the order of the requested IDs, and a repeated ID adds the same set
            // again.
            List<ArtifactSet> artifactSets = new ArrayList<ArtifactSet>();
            
            // Each requested ID is matched by a linear scan of the profile's deliver patterns, by
            // numeric ID or by exact name depending on its form. The first match wins.
            for (ObjectId setId : jsonRequest.getArtifactSets()) {
                ArtifactDeliverPatterns match = null;
                for (ArtifactDeliverPatterns pattern : profile.getArtifactDeliverPatterns()) {
                    if (setId.isNumeric()) {
                        long id = pattern.getArtifactSet().getId();
                        if (setId.getNumericId() == id) {
                            match = pattern;
                            break;
                        }
                    }
                    else {
                        String name = pattern.getArtifactSet().getName();
                        if (setId.getName().equals(name)) {
                            match = pattern;
                            break;
                        }
                    }
                }
                
                // A single unknown ID fails the whole request with 404, and no partial result is
                // returned.
                if (match == null) {
                    throw newWebApplicationException(Response.Status.NOT_FOUND,
                            TranslateMessage.translate("ArtifactSetNotFoundException", setId.toString()));
                }
                
                long id = match.getArtifactSet().getId();
                String name = match.getArtifactSet().getName();
                
                // The base directory and the resolved include and exclude patterns become a
                // PathSet. PathPattern.toPathPatterns can throw SyntaxException, which is reported
                // below as a 500.
                PathSet patterns = new PathSet(
                        new PathOffset(match.getBaseDirectory()),
                        PathPattern.toPathPatterns(match.getResolvedArtifactPatternArray()),
                        PathPattern.toPathPatterns(match.getResolvedArtifactExcludePatternArray()));
                artifactSets.add(new ArtifactSet(id, name, patterns));
            }
            
            
            JsonArtifactSets jsonArtifactSets = new JsonArtifactSets(artifactSets);
            JsonArtifactSetsMarshaller responseMarshaller = new JsonArtifactSetsMarshaller();
            JsonElement responseElement = responseMarshaller.marshal(jsonArtifactSets);
            // The response body is the marshalled sets serialized with Gson, and the status is
            // 200.
            Response result = Response.ok(new Gson().toJson(responseElement)).build();
            return result;
        }
        catch (WebApplicationException e) {
            // Exceptions that already carry a response, such as the 404s above and those from
            // BuildProfileLookup, pass through unchanged.
            throw e;
        }
        catch (SyntaxException e) {
            log.error("Delivery pattern syntax error: " + e.getMessage(), e);
            throw newWebApplicationException(Response.Status.INTERNAL_SERVER_ERROR, TranslateMessage.translate("PatternSyntaxError"));
       
        }
        catch (PersistenceException e) {
            log.error("Persistence error: " + e.getMessage(), e);
            throw newWebApplicationException(Response.Status.INTERNAL_SERVER_ERROR, TranslateMessage.translate("PersistenceError"));
        }
        catch (JsonFormatException e) {
            // The server log records the request URI and the parser message joined by "|", while
            // the client receives only the InvalidMessageFormate text.
            String message = TranslateMessage.translate("InvalidUriRequest", this.uriInfo.getRequestUri() + "|" + e.getMessage());
            log.error(message);
            if (log.isDebugEnabled()) {
                log.debug(message, e);
            }
            throw newWebApplicationException(Response.Status.BAD_REQUEST, TranslateMessage.translate("InvalidMessageFormate", e.getMessage()));
        }
    }
    
    
    /**
     * Handles a build request.
     * @param request the servlet request
     * @param jsonStream a stream for build request JSON
     * @return the response, which has a content of JsonRequestStatus
     */
    @POST
    @Path("/request")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response submitBuildRequest(@Context HttpServletRequest request, Reader jsonStream) {
        try {
            if (log.isDebugEnabled()) {
                try {
                    String requestBody = IO.readText(jsonStream);
                    log.debug("BODY: " + requestBody);
                    jsonStream = new StringReader(requestBody);
                }
                catch (IOException e) {
                    log.error("Error reading json: " + e.getMessage(), e);
                    throw newWebApplicationException(Response.Status.INTERNAL_SERVER_ERROR, TranslateMessage.translate("JSONReadingError"));
                }
            }
            
            JsonStreamParser parser = new JsonStreamParser(jsonStream);
            JsonElement element = parser.next();
            JsonBuildRequestMarshaller marshaller = new JsonBuildRequestMarshaller();
            // nonNull turns a null unmarshal result into JsonFormatException, so it is reported as
            // 400 instead of failing later.
            JsonBuildRequest jsonRequest = nonNull(marshaller.unmarshal(element));
            
            preLookupBuildProfile(request, jsonRequest.getProject(), jsonRequest.getWorkflow());
            
            BuildProfileLookup lookup =
                    new BuildProfileLookup(jsonRequest.getProject(), jsonRequest.getWorkflow());
            BuildProfile profile = lookup.getBuildProfile();
            if (profile == null) {
                // This is necessary, even though restoration methods of other factories throw a
                // WebApplicationException when objects aren't found.
                throw newWebApplicationException(Response.Status.NOT_FOUND, TranslateMessage.translate("WorkflowNotFoundException"));
            }
            
            // The request is made on behalf of the user bound to the current unit of work.
            UBuildUser user = UnitOfWork.getCurrent().getUser();
            BuildRequest buildRequest = BuildRequest.createPreflightRequest(profile, user);
            // The preflight request is marked forced before any properties are set.
            buildRequest.setForcedFlag(true);
            // The preflight server host and port are stored as request properties with the final
            // flag set to false.
            buildRequest.setPropertyValue("preflight.serverHost", jsonRequest.getServerHost().toString(), false);
            buildRequest.setPropertyValue("preflight.serverPort", jsonRequest.getServerPort().toString(), false);
            
            // Client properties are applied after the host and port. A key such as
            // preflight.serverHost in the map therefore overwrites the value set just above.
            for (Map.Entry<String, String> entry : jsonRequest.getProperties().entrySet()) {
                buildRequest.setPropertyValue(entry.getKey(), entry.getValue(), false);
            }
        
            // The request is stored and committed before runBuild, so the build service receives a
            // persisted request that has an ID.
            buildRequest.store();
            UnitOfWork.getCurrent().commit();
            
            BuildService.getInstance().runBuild(buildRequest);
            // The request is evicted from the current unit of work before its status is read back
            // through BuildRequestFactory in getRequestStatusJson.
            UnitOfWork.getCurrent().evict(buildRequest);
            
            URI statusUri = getUriForGetRequestStatus(buildRequest.getId());
            String json = getRequestStatusJson(buildRequest.getId());
            // Returns 201 Created. The Location header points at getRequestStatus for the new ID,
            // and the body is the same JSON that endpoint returns.
            Response result = Response.created(statusUri).entity(json).type(MediaType.APPLICATION_JSON_TYPE).build();

            return result;
        }
        catch (WebApplicationException e) {
            // This rethrow must stay before catch (Exception). Otherwise 404s and 400s from the
            // code above would be rewrapped as 500.
            throw e;
        }
        catch (AuthorizationRuntimeException e) {
            if (log.isDebugEnabled()) {
                log.debug(e, e);
            }
            // Authorization failures become 403, with the exception's own message rather than a
            // translated key.
            throw newWebApplicationException(Response.Status.FORBIDDEN, e.getMessage());
        }
        catch (PersistenceException e) {
            log.error("Persistence error: " + e.getMessage(), e);
            throw newWebApplicationException(Response.Status.INTERNAL_SERVER_ERROR, TranslateMessage.translate("PersistenceError"));
        }
        catch (JsonFormatException e) {
            String message = TranslateMessage.translate("InvalidUriRequest", this.uriInfo.getRequestUri() + "|" + e.getMessage());
            log.error(message);
            if (log.isDebugEnabled()) {
                log.debug(message, e);
            }
            throw newWebApplicationException(Response.Status.BAD_REQUEST, TranslateMessage.translate("InvalidMessageFormate", e.getMessage()));
        }
        catch (Exception e) {
            log.error(e, e);
            // Any other failure, such as a runtime error from the build service, becomes 500, and
            // the body is the exception's toString.
            throw newWebApplicationException(Response.Status.INTERNAL_SERVER_ERROR, e.toString());
        }
    }
    
    
    /**
     * Does nothing. Intended to be overridden so additional work can be done before resolving a build profile.
     * @param request the servlet request
     */
    protected void preLookupBuildProfile(HttpServletRequest request, ObjectId project, ObjectId workflow) {
        // do nothing
    }
    
    
    /**
     * Gets the status of a request.
     * @param requestId the request ID
     * @return the response
     * @throws PersistenceException 
     */
    @GET
    @Path("/request/{requestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRequestStatus(@PathParam("requestId") long requestId) throws PersistenceException {
        // PersistenceException is caught here and mapped to 500, so the throws clause is never
        // exercised by this body.
        try {
            String json = getRequestStatusJson(requestId);
            Response result = Response.ok(json).build();
            return result;
        }
        catch (WebApplicationException e) {
            throw e;
        }
        catch (PersistenceException e) {
            log.error("Persistence error: " + e.getMessage(), e);
            throw newWebApplicationException(Response.Status.INTERNAL_SERVER_ERROR, TranslateMessage.translate("PersistenceError"));
        }
    }
    
    
    /**
     * Gets the status of a build identified by a build life ID.
     * @param buildLifeId the build life ID of the build
     * @return the status
     */
    @GET
    @Path("/build/{buildLifeId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBuildStatus(@PathParam("buildLifeId") long buildLifeId) {
        try {
            // from build ID
            BuildLifeFactory factory = BuildLifeFactory.getInstance();
            // The build life is restored by its numeric ID, and an unknown ID becomes 404
            // BuildLifeNotFoundError.
            BuildLife buildLife = factory.restore(buildLifeId);
            
            if (buildLife == null) {
                throw newWebApplicationException(Response.Status.NOT_FOUND, TranslateMessage.translate("BuildLifeNotFoundError"));
            }
            
            URI url = getUriForGetBuildStatus(buildLifeId);
            
            // A workflow with no status yet is reported as Submitted and not complete. Otherwise
            // the enum's text is reported, and completion follows isDone.
            String status = "Submitted";
            boolean complete = false;
            WorkflowStatusEnum workflowStatus = buildLife.getOriginatingWorkflow().getStatus();
            if (workflowStatus != null) {
                status = workflowStatus.toString();
                complete = workflowStatus.isDone();
            }
            
            // The response links back to the request that started this build, so a client can move
            // between the two status endpoints.
            URI requestUrl = getUriForGetRequestStatus(buildLife.getOriginatingRequest().getId());
            
            JsonBuildStatus jsonStatus = new JsonBuildStatus(buildLifeId, url, status, complete, requestUrl);
            JsonElement element = new JsonBuildStatusMarshaller().marshal(jsonStatus);
            Response result = Response.ok(new Gson().toJson(element)).build();
            return result;
        }
        catch (WebApplicationException e) {
            throw e;
        }
        catch (PersistenceException e) {
            log.error("Persistence error: " + e.getMessage(), e);
            throw newWebApplicationException(Response.Status.INTERNAL_SERVER_ERROR, TranslateMessage.translate("PersistenceError"));
        }
    }
    
    
    private URI getUriForGetRequestStatus(long requestId) {
        return uriInfo.getBaseUriBuilder()
                .path(getClass()).path(getClass(), "getRequestStatus")
                .build(requestId);
    }
    
    
    /**
     * Works the same way for getBuildStatus. For ID 7 it gives base/preflight/build/7.
     */
    private URI getUriForGetBuildStatus(long buildLifeId) {
        return uriInfo.getBaseUriBuilder()
                .path(getClass()).path(getClass(), "getBuildStatus")
                .build(buildLifeId);
    }
    
    
    /**
     * Gets the JSON form of the status of a request.
     * @param requestId the ID of the request
     * @return the JSON
     * @throws PersistenceException
     */
    private String getRequestStatusJson(long requestId) throws PersistenceException {
        BuildRequestFactory factory = BuildRequestFactory.getInstance();
        // Serves both getRequestStatus and the body of submitBuildRequest's 201 response, so both
        // carry the same JSON shape.
        BuildRequest request = factory.restore(requestId);
        
        if (request == null) {
            throw newWebApplicationException(Response.Status.NOT_FOUND, TranslateMessage.translate("BuildRequestNotFoundException"));
        }
        
        URI url = getUriForGetRequestStatus(request.getId());
        
        // A request with no status is reported as Submitted and not complete. Otherwise completion
        // follows isComplete.
        String status = "Submitted";
        boolean complete = false;
        BuildRequestStatusEnum requestStatus = request.getStatus();
        if (requestStatus != null) {
            status = requestStatus.toString();
            complete = requestStatus.isComplete();
        }
        
        // The waiting count is set only for WAITING_ON_DEPENDENCY, as the number of requests from
        // getWaitingForRequests. In every other state it stays null.
        Integer waitingCount = null;
        if (requestStatus == BuildRequestStatusEnum.WAITING_ON_DEPENDENCY) {
            waitingCount = BuildService.getInstance().getWaitingForRequests(request).size();
        }
        
        // The build life link stays null until the request has a build life.
        URI buildLifeUrl = null;
        BuildLife buildLife = request.getBuildLife();
        if (buildLife != null) {
            buildLifeUrl = getUriForGetBuildStatus(buildLife.getId());
        }
        
        JsonRequestStatus jsonStatus = new JsonRequestStatus(request.getId(), url, status, complete, buildLifeUrl, waitingCount);
        JsonElement element = new JsonRequestStatusMarshaller().marshal(jsonStatus);
        return new Gson().toJson(element);
    }
    
    
    /**
     * Guards unmarshal results, so a null element is reported as a JSON format error (400) and not
     * as a 500.
     */
    private <T> T nonNull(T value) throws JsonFormatException {
        if (value == null) {
            throw new JsonFormatException(TranslateMessage.translate("ElementNullException"));
        }
        return value;
    }
}
