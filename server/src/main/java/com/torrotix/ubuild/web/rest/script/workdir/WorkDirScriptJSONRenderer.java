/*
 * Converts WorkDirScript objects to and from JSON. toSimpleJSON emits id, name, description, body
 * and a location URL. createWorkDirScript and updateWorkDirScript read the same three input
 * fields, copy them onto a script and commit the current UnitOfWork, so each returns with its
 * changes already persisted.
 */
package com.torrotix.ubuild.web.rest.script.workdir;

import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class WorkDirScriptJSONRenderer extends BaseJSONRenderer {
    
    JSONObject toSimpleJSON(WorkDirScript script) throws JSONException {
        JSONObject json = new JSONObject();
        
        put(json, "id", script.getId());
        put(json, "name", script.getName());
        put(json, "description", script.getDescription());
        // The JSON key "body" maps to the script's path script, and the create and update methods
        // read it back the same way.
        put(json, "body", script.getPathScript());
        // The location is built from the id; a script with id 7 gets "/rest2/workDirScripts/7".
        put(json, "location", "/rest2/workDirScripts/" + script.getId());
        
        return json;
    }
    
    public WorkDirScript createWorkDirScript(JSONObject json) throws Exception {
        String name = getJSONString(json, "name");
        String description = getJSONString(json, "description");
        String body = getJSONString(json, "body");
        
        WorkDirScript script = new WorkDirScript();
        script.setName(name);
        script.setDescription(description);
        script.setPathScript(body);
        // store is called only for the new object. The update method below relies on commit alone
        // for a script that was restored earlier.
        script.store();
        
        UnitOfWork.getCurrent().commit();
        
        return script;
    }
    
    public void updateWorkDirScript(WorkDirScript script, JSONObject json) throws Exception {
        String name = getJSONString(json, "name");
        String description = getJSONString(json, "description");
        String body = getJSONString(json, "body");
        
        script.setName(name);
        script.setDescription(description);
        script.setPathScript(body);
        
        // The commit happens before the caller renders the response, so the returned JSON shows
        // the saved values.
        UnitOfWork.getCurrent().commit();
    }
}
