package com.torrotix.security.rest.resource;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.security.SecurityResource;

import org.codehaus.jettison.json.JSONObject;

/**
 * Renders a secured resource as JSON: its id, name and the name of its type.
 */
public class SecurityResourceResource extends AbstractResource<SecurityResource> {

    @Override
    protected JSONObject getBasicJSON(SecurityResource target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("type", target.getResourceType().getName());
        return result;
    }
}
