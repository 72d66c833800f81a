/*
 * Supplies the base AbstractResource with a resource role's basic JSON through getBasicJSON, using
 * the same id and name keys as groups and roles.
 */
package com.torrotix.security.rest.resourcerole;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.security.SecurityResourceRole;

import org.codehaus.jettison.json.JSONObject;

/**
 * Renders a resource role as JSON: its id and name.
 */
public class ResourceRoleResource extends AbstractResource<SecurityResourceRole> {

    @Override
    protected JSONObject getBasicJSON(SecurityResourceRole target) throws Exception {
        JSONObject result = new JSONObject();
        // A null target throws NullPointerException here.
        result.put("id", target.getId());
        result.put("name", target.getName());
        return result;
    }
}
