/*
 * Renders auth tokens as JSON and creates new tokens for the user bound to the current UnitOfWork.
 * toSimpleJSON exposes the token string, the owning user's id, the expiration, the system user
 * name and a rest2 location keyed by the token string.
 */
package com.torrotix.ubuild.web.rest.authtokens;

import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.AuthTokenFactory;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.io.UnsupportedEncodingException;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class AuthTokenJSONRenderer 
extends BaseJSONRenderer {

    JSONObject toSimpleJSON(AuthToken token) 
            throws JSONException, UnsupportedEncodingException {
        
        JSONObject json = new JSONObject();
        put(json, "token", token.getToken());
        put(json, "userId", token.getUser().getId());
        put(json, "expiration", token.getExpiration());
        put(json, "userName", token.getSystemUser());
        // The location uses the token string, so token "abc" gives "/rest2/authtokens/abc".
        put(json, "location", "/rest2/authtokens/" + token.getToken());
        
        return json;
    }

    public AuthToken createAuthToken(JSONObject json) 
            throws Exception {
        
        long expiration = -1L; 
        
        // The token belongs to the current unit of work's user. That user's security user and name
        // go to the factory together with the fixed expiration value and two nulls.
        UBuildUser user = UnitOfWork.getCurrent().getUser();
        SecurityUser secUser = user.getSecurityUser();
        AuthTokenFactory tokenFactory = SecurityConfiguration.getAuthTokenFactory();
        
        AuthToken token = tokenFactory.createAuthToken(secUser, expiration, null, 
                user.getName(), null);
        
        // The new token is persisted only by this commit, before it is returned for rendering.
        UnitOfWork.getCurrent().commit();
        
        return token;
    }
}
