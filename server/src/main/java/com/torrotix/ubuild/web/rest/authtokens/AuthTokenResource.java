/*
 * Wraps one token resolved by AuthTokenCollectionResource. On DELETE it removes the token through
 * the configured AuthTokenFactory, commits the current UnitOfWork and returns an empty 200
 * response.
 */
package com.torrotix.ubuild.web.rest.authtokens;

import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.persistence.AuthTokenFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;

import javax.ws.rs.DELETE;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class AuthTokenResource {
    
    private final AuthToken token;

    public AuthTokenResource(AuthToken token) {
        this.token = token;
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAuthToken()
            throws Exception {

        AuthTokenFactory tokenFactory = SecurityConfiguration.getAuthTokenFactory();
        tokenFactory.deleteAuthToken(token);
        
        // The deletion is persisted by this commit.
        UnitOfWork.getCurrent().commit();

        return Response.ok().build();
    }
}
