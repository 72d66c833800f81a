/*
 * Renders users as JSON for the users REST collection. getRecordsJSON builds a records array user
 * by user through userToJSON and adds an optional totalRecords count. Each user object carries the
 * user's profile fields plus a security block. Its reactivate and deactivate flags are worked out
 * against the current user as given by SecurityHelper.
 */
package com.torrotix.ubuild.web.rest.users;

import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class UBuildUserJSONRenderer extends BaseJSONRenderer {
      
    JSONObject getRecordsJSON(List<UBuildUser> users, int recordCount) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray records = userListToJSON(users);
        // Integer.MIN_VALUE is the collection resource's marker for an unknown total, so the key
        // is omitted rather than sent with that value.
        if (recordCount != Integer.MIN_VALUE) {
            put(result, "totalRecords", recordCount);
        }
        put(result, "records", records);
        return result;

    }
    
    public JSONArray userListToJSON(List<UBuildUser> users) throws JSONException {
        JSONArray array = new JSONArray();
        for (UBuildUser user : users) {
            array.put(userToJSON(user));
        }
        return array;
    }

    public JSONObject userToJSON(UBuildUser user) throws JSONException {
        JSONObject json = new JSONObject();
        put(json, "id", user.getId());
        put(json, "name", user.getName());
        put(json, "actualName", user.getActualName());
        put(json, "email", user.getEmailAddress());
        put(json, "realm", user.getAuthenticationRealm().getName());
        // active is the inverse of the stored inactive flag, so clients see true for users who are
        // not inactive.
        put(json, "active", !user.isInactive());
        put(json, "deletable", user.isDeleteable());
        
        // The current user is looked up again for each rendered user. canView is true for every
        // user listed.
        UBuildUser currentUser = new SecurityHelper().getCurrentUser();
        JSONObject securityJson = new JSONObject();
        put(securityJson, "canReactivate", currentUser.canReactivateUser(user));
        put(securityJson, "canDeactivate", currentUser.canDeactivateUser(user));
        put(securityJson, "canView", true);
        put(json, "security", securityJson);

        return json;
    }
}
