/*
 * Serves /authtokens. POST creates a token through AuthTokenJSONRenderer and returns its JSON. The
 * /{token} path looks up a token by its string value through the configured AuthTokenFactory and
 * wraps it in an AuthTokenResource, which handles deletion. The path segment is therefore the
 * token string itself, not a numeric id.
 */
package com.torrotix.ubuild.web.rest.authtokens;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.persistence.AuthTokenFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

@Path("/authtokens")
public class AuthTokenCollectionResource {

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createAuthToken(JSONObject json) 
            throws Exception {
        
        AuthTokenJSONRenderer renderer = new AuthTokenJSONRenderer();
        AuthToken token = renderer.createAuthToken(json);
        JSONObject object = renderer.toSimpleJSON(token);
        return Response.ok().entity(object).build();
    }

    /**
     * With no verb annotation this is a sub-resource locator; JAX-RS dispatches the actual request
     * to the returned AuthTokenResource.
     */
    @Path("/{token}")
    public AuthTokenResource getAuthToken(@PathParam("token") String tokenStr)
            throws PersistenceException {

        AuthToken token = findAuthToken(tokenStr);
        // A null or unmatched token string reaches WebApplicationExceptionFactory with NOT_FOUND
        // and a translated message that names the string.
        if (token == null) {
            String message = TranslateMessage.translate("AuthTokenNotFoundError", tokenStr);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }

        AuthTokenResource resource = new AuthTokenResource(token);
        return resource;
    }

    AuthToken findAuthToken(String tokenStr)
            throws PersistenceException {

        AuthToken result = null;
        
        // A null string skips the factory and yields null.
        if (tokenStr != null) {
            AuthTokenFactory tokenFactory = SecurityConfiguration.getAuthTokenFactory();
            result = tokenFactory.getAuthTokenByToken(tokenStr);
        }

        return result;
    }
}
