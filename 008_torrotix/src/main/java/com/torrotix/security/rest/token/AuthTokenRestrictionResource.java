/*
 * REST resource under /authTokenRestriction that lists, fetches, saves and deletes auth token
 * restrictions, each a named set of verb/URL pairs. Reads and writes go through the
 * AuthTokenRestrictionFactory from FactoryLookup. getBasicJSON and getLinkedJSON give the entity's
 * JSON fields and are used by the base class's toJSON and toResponse. A PUT either updates the
 * restriction named by existingId or creates a new one, then replaces all of its pairs.
 */
package com.torrotix.security.rest.token;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.persistence.token.AuthTokenRestrictionFactory;
import com.torrotix.security.token.AuthTokenRestriction;
import com.torrotix.security.token.Verb;
import com.torrotix.security.token.VerbToUrl;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/authTokenRestriction")
public class AuthTokenRestrictionResource extends AbstractResource<AuthTokenRestriction> {

    /**
     * Summary fields only: name, id and description, with no restriction pairs.
     */
    @Override
    protected JSONObject getBasicJSON(AuthTokenRestriction item) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("name", item.getName());
        result.put("id", item.getId());
        result.put("description", item.getDescription());
        
        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(AuthTokenRestriction type) throws Exception {
        JSONObject result = new JSONObject();

        JSONArray restrictionList = new JSONArray();
        
        // Each VerbToUrl becomes a {verb, url} object, in the entity's list order.
        for (VerbToUrl verbToUrl : type.getRestrictionList()) {
            restrictionList.put(getVerbToUrlJson(verbToUrl));
        }
        
        result.put("restrictions", restrictionList);
        
        return result;
    }

    /**
     * Passes the arguments from Jersey to DeployTableFilter
     * @param request
     * @param uriInfo
     * @return response with the filtered restrictions
     * @throws Exception
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRestrictions(@Context HttpServletRequest request,
            @Context UriInfo uriInfo) throws Exception {
        
        // DeployTableFilter gets the query from uriInfo and the request; its result and requested
        // output types go to the base class's toResponse.
        DeployTableFilter<AuthTokenRestriction> restrictionFilter = 
                new DeployTableFilter<AuthTokenRestriction>(uriInfo, request, AuthTokenRestriction.class);
        
        return toResponse(restrictionFilter.getResult(), restrictionFilter.getRequestedOutputTypes());
    }

    @GET
    @Path("/{restrictionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getRestriction(@PathParam("restrictionId") AuthTokenRestrictionParam 
                                  authTokenRestrictionParam) throws Exception {

        // AuthTokenRestrictionParam turns the path segment into the entity before this method
        // runs.
        AuthTokenRestriction restriction = authTokenRestrictionParam.getValue();

        // Asking for both BASIC and LINKED puts the summary fields and the restrictions array in
        // one response.
        return toJSON(restriction, JSONOutputType.BASIC, JSONOutputType.LINKED);
    }
    
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveRestriction(String input) throws Exception {
        JSONObject json = new JSONObject(input);
        
        // A null existingId selects the create branch below; a non-null one updates that
        // restriction in place.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(json, "existingId");
        String name = JSONUtilities.getStringFromJsonObject(json, "name");
        String description = JSONUtilities.getStringFromJsonObject(json, "description");

        JSONArray restrictionList = JSONUtilities.
                getJsonArrayFromJsonObject(json, "restrictions");
        
        AuthTokenRestriction restriction = null;
        if (existingId != null) {
            restriction = getAuthTokenRestrictionFactory().
                    getAuthTokenRestrictionForId(existingId);
            // setName repeats the permission, control-character and duplicate-name checks, so an
            // update that keeps the same name must pass the duplicate check against itself.
            restriction.setName(name);
            restriction.setDescription(description);
        } else {
            restriction = getAuthTokenRestrictionFactory().
                    createAuthTokenRestriction(name, description);
        }
        
        // Runs for both branches, so the array sent always replaces every stored pair; an empty
        // array leaves the restriction with none.
        setRestrictionsFromJson(restriction, restrictionList);

        // Only BASIC is returned here, so the response has no restrictions array.
        return toJSON(restriction, JSONOutputType.BASIC);
    }
 
    @DELETE
    @Path("/{restrictionId}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response deleteRestriction(@PathParam("restrictionId") UUID id) {
        // The id goes straight to the factory, and the response is 200 with an empty body.
        getAuthTokenRestrictionFactory().deleteAuthTokenRestriction(id);
        return Response.ok().build();
    }
    
    private void setRestrictionsFromJson(AuthTokenRestriction oldRestriction,
            JSONArray restrictionList) throws JSONException {
        // Clearing first makes this a replace, not a merge: pairs missing from the new array are
        // deleted.
        oldRestriction.clearRestrictions();
        for (int i = 0; i < restrictionList.length(); i++) {
            JSONObject jsonObj = restrictionList.getJSONObject(i);
            
            String verbName = jsonObj.getString("verb");
            // Jettison's getString throws JSONException if an entry lacks "verb" or "url".
            String url = jsonObj.getString("url");
            
            Verb verb = Verb.valueOf(verbName);

            // If a later entry throws, the pairs created for earlier entries have already been
            // made, and the old pairs are already cleared.
            getAuthTokenRestrictionFactory().createVerbToUrl(oldRestriction, verb, url);
        }        
    }

    private JSONObject getVerbToUrlJson(VerbToUrl verbToUrl) throws JSONException {
        JSONObject verbToUrlJson = new JSONObject();
        // The Verb object itself is put, not a string built here.
        verbToUrlJson.put("verb", verbToUrl.getVerb());
        verbToUrlJson.put("url", verbToUrl.getUrl());

        return verbToUrlJson;
    }

    /**
     * The factory is looked up again on each call, not cached in the resource.
     */
    private AuthTokenRestrictionFactory getAuthTokenRestrictionFactory() {
        return FactoryLookup.getAuthTokenRestrictionFactory();
    }
}
