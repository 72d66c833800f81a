/*
 * Turns build lives into JSON maps. The short form holds the id, latest stamp, latest status and a
 * REST location. The full form is built on the short one and adds the owning project id and a
 * property list. The build-life collection resource uses the short form for each entry, and the
 * single build-life resource uses the full form.
 */
package com.torrotix.ubuild.web.rest.codestation.buildlife;

import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CodestationBuildLifeJSONRenderer extends BaseJSONRenderer {

    JSONObject toSimpleJSON(CodestationBuildLife buildLife) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", buildLife.getId());
        json.put("stamp", buildLife.getLatestStampValue());
        json.put("status", buildLife.getLatestStatusName());
        // The location is built from the numeric id alone, so it points to a flat build-life path,
        // not the nested project path the request may have come through.
        json.put("location", "/rest2/codestation-build-lives/" + buildLife.getId());

        return json;
    }
    
    JSONObject toJSON(CodestationBuildLife buildLife) throws JSONException {
        JSONObject json = toSimpleJSON(buildLife);
        
        CodestationProject project = buildLife.getProject();
        json.put("projectId", project.getId());
        
        JSONArray jsonProps = propertiesToJSON(buildLife);
        json.put("properties", jsonProps);

        return json;
    }

    JSONArray propertiesToJSON(CodestationBuildLife buildLife) throws JSONException {
        JSONArray jsonProps = new JSONArray();

        for (Property property : buildLife.getProperties()) {
            JSONObject jsonProp = new JSONObject();
            
            jsonProp.put("name", property.getName());
            // Each property carries its secure flag and getDisplayValue instead of a raw value, so
            // clients get whatever form Property chooses to show.
            jsonProp.put("secure", property.isSecure());
            jsonProp.put("value", property.getDisplayValue());
            
            jsonProps.put(jsonProp);
        }

        return jsonProps;
    }
}
