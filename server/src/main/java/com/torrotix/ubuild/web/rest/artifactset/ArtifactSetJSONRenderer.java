/*
 * Converts artifact sets to and from JSON for the REST resources. toSimpleJSON renders the id,
 * name, description, a rest2 location and both activity flags. createArtifactSet and
 * updateArtifactSet apply request fields to a set and commit the current UnitOfWork.
 */
package com.torrotix.ubuild.web.rest.artifactset;

import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ArtifactSetJSONRenderer 
extends BaseJSONRenderer {

    JSONObject toSimpleJSON(ArtifactSet set)
            throws JSONException {
        JSONObject json = new JSONObject();
        
        put(json, "id", set.getId());
        put(json, "name", set.getName());
        put(json, "description", set.getDescription());
        // The location is the rest2 path plus the id, so id 42 gives "/rest2/artifactsets/42".
        put(json, "location", "/rest2/artifactsets/" + set.getId());
        
        // Both flags are written, with active always the negation of inactive, so an inactive set
        // yields active false and inactive true.
        json.put("active", !set.isInactive());
        json.put("inactive", set.isInactive());
        
        return json;
    }

    public ArtifactSet createArtifactSet(JSONObject json) 
            throws Exception {
        
        String name = getJSONString(json, "name");
        String description = getJSONString(json, "description");
        
        ArtifactSet set = new ArtifactSet(name);
        set.setDescription(description);
        
        set.store();
        UnitOfWork.getCurrent().commit();
        
        return set;
    }

    public void updateArtifactSet(ArtifactSet set, JSONObject json)
            throws Exception {
        
        String name = getJSONString(json, "name");
        String description = getJSONString(json, "description");
        // A missing "inactive" key falls back to the set's current flag, so an update that omits
        // it leaves activity unchanged. Name and description are always overwritten.
        boolean inactive = json.optBoolean("inactive", set.isInactive()); 
        
        set.setName(name);
        set.setDescription(description);
        set.setInactive(inactive);
        
        UnitOfWork.getCurrent().commit();
    }
}
