/*
 * Supplies the base AbstractResource with a group's basic JSON through getBasicJSON, built fresh
 * on each call.
 */
package com.torrotix.security.rest.group;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.security.Group;

import org.codehaus.jettison.json.JSONObject;

/**
 * Renders a group as JSON: its id and name.
 */
public class GroupResource extends AbstractResource<Group> {

    @Override
    protected JSONObject getBasicJSON(Group target) throws Exception {
        // A new object per call lets the caller add keys without sharing state.
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        return result;
    }
}
