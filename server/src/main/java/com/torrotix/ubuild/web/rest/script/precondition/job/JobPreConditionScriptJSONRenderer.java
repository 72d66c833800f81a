/*
 * Converts job precondition scripts between request JSON and the domain object. toSimpleJSON
 * renders id, name, description, body and a location link. The create and update methods copy the
 * three text fields from JSON and commit the current UnitOfWork.
 */
package com.torrotix.ubuild.web.rest.script.precondition.job;

import com.torrotix.ubuild.domain.script.job.JobPreConditionScript;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JobPreConditionScriptJSONRenderer extends BaseJSONRenderer {
    
    JSONObject toSimpleJSON(JobPreConditionScript script) throws JSONException {
        JSONObject result = new JSONObject();
        put(result, "id", script.getId());
        put(result, "name", script.getName());
        put(result, "description", script.getDescription());
        put(result, "body", script.getBody());
        // The link is built from the id, so a script with id 7 gets
        // "/rest2/jobPreConditionScripts/7".
        put(result, "location", "/rest2/jobPreConditionScripts/" + script.getId());
        return result;
    }

    public JobPreConditionScript createPreConditionScript(JSONObject json) throws Exception {
        final String name = getJSONString(json, "name");
        final String description = getJSONString(json, "description");
        final String body = getJSONString(json, "body");

        JobPreConditionScript script = new JobPreConditionScript();
        script.setName(name);
        script.setDescription(description);
        script.setBody(body);
        
        // store() runs before the commit, and the caller renders the script only after both.
        script.store();
        UnitOfWork.getCurrent().commit();
        return script;
    }

    public void updatePreConditionScript(JobPreConditionScript script, JSONObject json) throws Exception {
        final String name = getJSONString(json, "name");
        final String description = getJSONString(json, "description");
        final String body = getJSONString(json, "body");

        // All three fields are overwritten with whatever getJSONString returns, so a PUT replaces
        // them together rather than patching single fields.
        script.setName(name);
        script.setDescription(description);
        script.setBody(body);

        // Unlike creation, no store() is called; only the current UnitOfWork is committed.
        UnitOfWork.getCurrent().commit();
    }
}
