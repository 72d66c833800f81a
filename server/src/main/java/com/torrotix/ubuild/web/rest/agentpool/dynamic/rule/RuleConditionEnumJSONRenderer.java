/*
 * Renders every RuleConditionEnum constant as a JSON array of objects, in the declaration order
 * that values() returns, with one object per constant.
 */
package com.torrotix.ubuild.web.rest.agentpool.dynamic.rule;

import com.torrotix.ubuild.domain.agentpool.rule.RuleConditionEnum;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class RuleConditionEnumJSONRenderer extends BaseJSONRenderer {
    
    JSONArray toSimpleJSON() throws JSONException {
        
        JSONArray json = new JSONArray();
        for (RuleConditionEnum condition : RuleConditionEnum.values()) {
            JSONObject object = new JSONObject();
            // The constant's Java identifier from name() goes under "name", and the separate
            // getName() text goes under "displayName".
            put(object, "name", condition.name());
            put(object, "displayName", condition.getName());
            json.put(object);
        }
        
        return json;
    }

}
