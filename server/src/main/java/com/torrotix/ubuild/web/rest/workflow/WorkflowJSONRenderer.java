/*
 * Renders a workflow definition as a short JSON summary: its id, its name and a location path made
 * by appending the id to /rest2/workflows/, so id 42 gives /rest2/workflows/42. WorkflowResource
 * sends this from its GET.
 */
package com.torrotix.ubuild.web.rest.workflow;

import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class WorkflowJSONRenderer extends BaseJSONRenderer {
    
    JSONObject toSimpleJSON(WorkflowDefinition workflow) throws JSONException {
        JSONObject json = new JSONObject();
        put(json, "id", workflow.getId());
        put(json, "name", workflow.getName());
        put(json, "location", "/rest2/workflows/" + workflow.getId());
        
        return json;
    }

}
