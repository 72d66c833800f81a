/*
 * Supplies the base AbstractResource with a role's basic JSON through getBasicJSON.
 */
package com.torrotix.security.rest.role;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.security.Role;

import org.codehaus.jettison.json.JSONObject;

/**
 * Renders a role as JSON: its id and name.
 */
public class RoleResource extends AbstractResource<Role> {

    /**
     * The method declares Exception because Jettison's JSONObject.put throws the checked
     * JSONException.
     */
    @Override
    protected JSONObject getBasicJSON(Role target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        return result;
    }
}
