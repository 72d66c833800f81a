/*
 * A REST resource at the path "authorizationRealm" lists, reads, creates, updates and deletes
 * authorization realms. Every endpoint first asserts that the current user can manage security.
 * When that check fails, create, update and delete write a "Failure" audit entry and rethrow; a
 * successful update also writes a "Success" entry. Create and update both go through
 * saveOrCreateFromJson, and getBasicJSON defines the JSON shape of one realm. Update and delete
 * resolve the realm from the path as the system user, then restore the caller before the
 * permission check.
 */
package com.torrotix.security.rest.authorizationrealm;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.integration.origami.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.AuthorizationRealmProperty;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.GroupFactory;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("authorizationRealm")
public class AuthorizationRealmResource extends AbstractResource<AuthorizationRealm> {

    /**
     * Injected per request and passed to WebextTableFilter so that it can read the query
     * parameters for filtering, ordering and output type.
     */
    @Context
    UriInfo uriInfo;

    @Override
    protected JSONObject getBasicJSON(AuthorizationRealm authorizationRealm) throws Exception {
        String realmName = authorizationRealm.getName();
        // Only the exact stored name "Internal Security" is swapped for its translated form; every
        // other name is returned as stored.
        if (realmName.equals("Internal Security")) {
            realmName = TranslateUtil.getInstance().getValue("Internal Security");
        }
        JSONObject json = new JSONObject();
        json.put("id", authorizationRealm.getId());
        json.put("name", realmName);
        json.put("description", authorizationRealm.getDescription());
        json.put("authorizationModuleClassName", authorizationRealm.getAuthorizationModuleClassName());

        // Properties are nested as one object keyed by property name and carry the display value,
        // e.g. a property "host" becomes {"properties":{"host":<display value>}}.
        JSONObject props = new JSONObject();
        for (AuthorizationRealmProperty prop : authorizationRealm.getProperties()) {
            props.put(prop.getName(), prop.getDisplayValue());
        }
        json.put("properties", props);

        return json;
    }

    /**
     * Get a JSON representation of the authorization realms.
     * 
     * @return a response with the non-ghosted authorization realms.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAuthorizationRealms(@Context HttpServletRequest request) throws Exception {
        // ensure the current user has permission.
        SecurityHelper helper = new SecurityHelper();
        helper.assertCurrentUserCanManageSecurity();

        WebextTableFilter<AuthorizationRealm> filter = new WebextTableFilter<AuthorizationRealm>(uriInfo, request, AuthorizationRealm.class);
        // Keeps only realms whose ghostedDate equals 0, which the Javadoc above calls the
        // non-ghosted ones.
        filter.addFilter("ghostedDate", QueryFilter.FilterType.EQUALS, 0L);
        // Sorts by name when the request names no order field, so the listing order is stable by
        // default.
        if (filter.getOrderField() == null) {
            filter.setOrderField("name");
        }
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    /**
     * Get a JSON representation of the authorization realms.
     * 
     * @return a JSONArray of the authorization realms.
     */
    @Deprecated
    public JSONArray getAuthorizationRealms() throws Exception {
        // ensure the current user has permission.
        SecurityHelper helper = new SecurityHelper();
        helper.assertCurrentUserCanManageSecurity();

        // Has no HTTP method annotation and, unlike the GET listing, applies no ghostedDate
        // filter: it converts every realm the factory returns.
        return this.toJSON(SecurityConfiguration.getAuthorizationRealmFactory().getAllAuthorizationRealms());
    }

    /**
     * Get a JSON representation of the specified authorization realm.
     * 
     * @return a JSONObject of the authorization realm.
     */
    @GET
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getAuthorizationRealm(@PathParam("realm") AuthorizationRealmParam authorizationRealm)
            throws Exception {
        // ensure the current user has permission.
        SecurityHelper helper = new SecurityHelper();
        helper.assertCurrentUserCanManageSecurity();

        // The path parameter is resolved under the caller's own identity here, not under the
        // system user as in update and delete.
        return this.toJSON(authorizationRealm.getValue());
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createAuthorizationRealm(String input) throws Exception {
        // The body is parsed before the permission check so that the failure audit can record the
        // requested name; malformed JSON throws here, before any check or audit entry.
        JSONObject json = new JSONObject(input);
        // ensure the current user has permission.
        try {
            SecurityHelper helper = new SecurityHelper();
            helper.assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            String name = JSONUtilities.getStringFromJsonObject(json, "name");
            // The id is null because no realm exists yet for a rejected create.
            SecurityAuditHelper.saveCreateAuditEntry("Failure", AuthorizationRealm.class, name, null);
            throw e;
        }

        AuthorizationRealm authorizationRealm = saveOrCreateFromJson(null, json);
        return this.toJSON(authorizationRealm);
    }

    /**
     * Updates a provided authorizationRealm.
     * 
     * @param authorizationRealmParam - The authorizationRealm to be updated.
     * @param input - The JSON object in string format.
     * @return JSONObject - The updated authorizationRealm.
     * @throws Exception
     */
    @PUT
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateAuthorizationRealm(@PathParam("realm") AuthorizationRealmParam authorizationRealmParam,
            String input) throws Exception {

        // The caller is saved, and the realm is looked up as the system user, so that a failure
        // audit entry can still name the realm. The finally block restores the caller even if
        // getValue throws, so the permission check below runs against the real user.
        SecurityUser currentUser = UserLookup.getUser();
        AuthorizationRealm authRealm;
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            authRealm = authorizationRealmParam.getValue();
        }
        finally {
            UserLookup.setUser(currentUser);
        }


        // ensure the current user has permission.
        try {
            SecurityHelper helper = new SecurityHelper();
            helper.assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveUpdateAuditEntry("Failure",
                    AuthorizationRealm.class, authRealm.getName(), authRealm.getId());
            throw e;
        }

        JSONObject json = new JSONObject(input);
        // The existing realm is changed in place, so the returned reference is ignored, and the
        // audit entry below records the name taken from the request body.
        saveOrCreateFromJson(authRealm, json);

        SecurityAuditHelper.saveUpdateAuditEntry("Success",
                AuthorizationRealm.class, authRealm.getName(), authRealm.getId());

        return this.toJSON(authRealm);
    }

    /**
     * If realm is null, it creates a new authorization realm, otherwise
     * it updates the given object.
     * @param realm
     * @param json
     * @return the created or updated authorization realm
     * @throws Exception
     */
    private AuthorizationRealm saveOrCreateFromJson(AuthorizationRealm realm, JSONObject json) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(json, "name");
        String description = JSONUtilities.getStringFromJsonObject(json, "description");
        String authorizationModuleClassName = JSONUtilities.getStringFromJsonObject(json,
                "authorizationModuleClassName");
        JSONObject properties = JSONUtilities.getJsonObjectFromJsonObject(json, "properties");

        // A null realm means create: the factory builds it from the name and module class name.
        // Otherwise both fields are overwritten on the existing realm. In either case, description
        // and properties are applied afterwards.
        if (realm == null) {
            realm = SecurityConfiguration.getAuthorizationRealmFactory().createAuthorizationRealm(name,
                    authorizationModuleClassName);
        }
        else {
            realm.setAuthorizationModuleClassName(authorizationModuleClassName);
            realm.setName(name);
        }
        realm.setDescription(description);

        // Jettison's keys() returns a raw Iterator, so each key is cast to String.
        @SuppressWarnings("rawtypes")
        Iterator propertyNames = properties.keys();
        // This loop only sets the keys present in the request's "properties" object; it removes
        // none.
        while (propertyNames.hasNext()) {
            String key = (String) propertyNames.next();
            String value = JSONUtilities.getStringFromJsonObject(properties, key);
            realm.setProperty(key, value);
        }
        return realm;
    }

    @DELETE
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAuthorizationRealm(@PathParam("realm") AuthorizationRealmParam authorizationRealmParam)
            throws Exception {

        // Same lookup pattern as in update: the realm is resolved as the system user so that a
        // denied delete can still be audited with its name and id, and the caller is restored in
        // the finally block.
        SecurityUser currentUser = UserLookup.getUser();
        AuthorizationRealm authRealm;
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            authRealm = authorizationRealmParam.getValue();
        }
        finally {
            UserLookup.setUser(currentUser);
        }

        // ensure the current user has permission.
        try {
            SecurityHelper helper = new SecurityHelper();
            helper.assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", AuthorizationRealm.class,
                    authRealm.getName(), authRealm.getId());
            throw e;
        }

        // The realm is deleted first. The groups belonging to it are then looked up with the same
        // realm object and deleted one by one.
        SecurityConfiguration.getAuthorizationRealmFactory().deleteAuthorizationRealm(authRealm);

        // delete any existing groups for the realm
        GroupFactory groupFactory = SecurityConfiguration.getGroupFactory();
        for (Group group : groupFactory.getAllGroupsForAuthorizationRealm(authRealm)) {
            groupFactory.deleteGroup(group);
        }

        // Returns an empty 200 response with no body.
        return Response.ok().build();
    }
}
