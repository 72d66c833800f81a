/*
 * Renders every RuleTypeEnum constant as a JSON array of objects, in the declaration order that
 * values() returns.
 */
package com.torrotix.ubuild.web.rest.agentpool.dynamic.rule;

import com.torrotix.ubuild.domain.agentpool.rule.RuleTypeEnum;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class RuleTypeEnumJSONRenderer extends BaseJSONRenderer {

    JSONArray toSimpleJSON() throws JSONException {
        
        JSONArray json = new JSONArray();
        for (RuleTypeEnum type : RuleTypeEnum.values()) {
            JSONObject object = new JSONObject();
            // "name" carries the identifier from name(), and "displayName" carries the separate
            // text from getName().
            put(object, "name", type.name());
            put(object, "displayName", type.getName());
            json.put(object);
        }
        
        return json;
    }

}
