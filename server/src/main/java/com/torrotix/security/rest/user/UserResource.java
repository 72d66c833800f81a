/*
 * Supplies the base AbstractResource with a user's basic JSON through getBasicJSON.
 */
package com.torrotix.security.rest.user;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.security.SecurityUser;

import org.codehaus.jettison.json.JSONObject;

/**
 * Renders a user as JSON: its id, name and full name.
 */
public class UserResource extends AbstractResource<SecurityUser> {

    @Override
    protected JSONObject getBasicJSON(SecurityUser target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        // Unlike the group and role renderers, this adds actualName beside name, so clients get
        // both.
        result.put("actualName", target.getActualName());
        return result;
    }
}
