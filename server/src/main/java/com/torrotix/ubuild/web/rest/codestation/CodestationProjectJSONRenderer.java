/*
 * Builds the short JSON form of a Codestation project for the REST API: its id, name and
 * description, plus a location path built from the id, so id 12 gives
 * "/rest2/codestation-projects/12".
 */
package com.torrotix.ubuild.web.rest.codestation;

import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Renders a Codestation project for the REST API.
 */
public class CodestationProjectJSONRenderer extends BaseJSONRenderer {

    JSONObject toSimpleJSON(CodestationProject project) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", project.getId());
        json.put("name", project.getName());
        json.put("description", project.getDescription());
        json.put("location", "/rest2/codestation-projects/" + project.getId());

        return json;
    }
}
