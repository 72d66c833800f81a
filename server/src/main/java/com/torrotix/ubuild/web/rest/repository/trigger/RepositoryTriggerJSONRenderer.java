/*
 * Converts a repository trigger into a JSON object and creates and persists a new trigger for a
 * repository. toJSON writes the id, the active flag, the trigger code and a REST location built
 * from the owning repository's id. createRepositoryTrigger stores a new trigger code, attaches it
 * and the repository to a new trigger, stores the trigger, links it back on the repository and
 * commits the current unit of work.
 */
package com.torrotix.ubuild.web.rest.repository.trigger;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.repository.RepositoryTrigger;
import com.torrotix.ubuild.domain.triggercode.TriggerCode;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * renderer for repository trigger json
 */
public class RepositoryTriggerJSONRenderer extends BaseJSONRenderer {   
    /**
     * A null trigger yields an empty object; a non-null trigger is expected to have a repository,
     * because its id forms the location path.
     */
    public JSONObject toJSON(RepositoryTrigger trigger) throws JSONException { 
        JSONObject json = new JSONObject();
        if (trigger != null) {
            Repository repo = trigger.getRepository();

            put(json, "id", trigger.getId());
            json.put("active", trigger.isActive());
            put(json, "triggerCode", trigger.getCode());
            put(json, "location", "/rest2/repositories/" + repo.getId() + "/trigger");
        }
        return json;
    }

    public RepositoryTrigger createRepositoryTrigger(Repository repo) throws Exception {
        RepositoryTrigger trigger = new RepositoryTrigger();
        // The trigger code is built from a handle to the trigger and stored before the trigger is.
        TriggerCode triggerCode = new TriggerCode(Handle.valueOf(trigger));
        triggerCode.store();
        trigger.setTriggerCode(triggerCode);
        trigger.setRepository(repo);
        trigger.store();
        repo.setRepositoryTrigger(trigger);
        // One commit covers the new code, the new trigger and the repository's link to it.
        UnitOfWork.getCurrent().commit();
        return trigger;
    }
    
}
