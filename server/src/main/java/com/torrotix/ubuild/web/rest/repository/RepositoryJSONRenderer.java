/*
 * Converts repositories to and from JSON for the repository REST resources. Output masks secure
 * property values and adds a REST location. Input reads the property names that the repository's
 * source plugin defines, so the plugin chosen by name fixes which properties are accepted. Both
 * create and update store the repository and commit the current UnitOfWork before returning.
 */
package com.torrotix.ubuild.web.rest.repository;

import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.rest.SecureObjectJSONRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class RepositoryJSONRenderer extends SecureObjectJSONRenderer {

    public RepositoryJSONRenderer() {

    }

    public JSONObject toJSON(Repository repo) throws JSONException {
        JSONObject json = new JSONObject();

        put(json, "id", repo.getId());
        put(json, "name", repo.getName());
        // The description is written under both "decription" and "description", so clients reading
        // either key get the same value.
        put(json, "decription", repo.getDescription());
        put(json, "description", repo.getDescription());
        put(json, "sourcePlugin", repo.getPlugin().getName());
        put(json, "properties", propertiesToJSON(repo.getPropSheet().getPropValueList()));

        // triggerCode is present only when the repository has a trigger; clients must treat it as
        // optional.
        if(repo.getRepositoryTrigger() != null) {
            put(json, "triggerCode", repo.getRepositoryTrigger().getCode());
        }

        // The location is built from the id, e.g. id 12 gives "/rest2/repositories/12".
        put(json, "location", "/rest2/repositories/" + repo.getId());
        return json;
    }

    public Repository createRepository(JSONObject json) throws Exception {
        String name = getJSONString(json, "name");
        String description = optJSONString(json, "description");
        String source = getJSONString(json, "sourcePlugin");
        // Jettison's getJSONArray and getJSONObject throw JSONException when teams or properties
        // are absent, so both are required on create.
        JSONArray teamsArray = json.getJSONArray("teams");
        JSONObject props = json.getJSONObject("properties");

        // The plugin is found by its name and cast to SourcePlugin. Its repository prop sheet
        // definitions decide which properties are read from the body.
        SourcePlugin plugin = (SourcePlugin) PluginFactory.getInstance().getPluginForName(source);
        List<PropDef> propDefs = plugin.getRepositoryPropSheetDef().getPropDefList();
        Map<String, String> properties = propertiesFromJSON(props, propDefs);

        Repository repo = new Repository(plugin, name, properties);

        // Teams are set before store so they are saved together with the new repository.
        setTeams(repo, teamsArray);

        if(description != null) {
            repo.setDescription(description);
        }

        // The repository is stored and then the current unit of work is committed; without the
        // commit the change is not persisted.
        repo.store();
        UnitOfWork.getCurrent().commit();
        return repo;
    }

    /**
     * The plugin cannot be changed on update; properties are re-read against the existing plugin's
     * definitions and replace the sheet's values.
     */
    public void updateRepository(Repository repo, JSONObject json) throws Exception {
        String name = getJSONString(json, "name");
        String description = optJSONString(json, "description");
        JSONObject props = json.getJSONObject("properties");

        repo.setName(name);

        if(description != null) {
            repo.setDescription(description);
        }

        List<PropDef> propDefs = repo.getPlugin().getRepositoryPropSheetDef().getPropDefList();
        Map<String, String> properties = propertiesFromJSON(props, propDefs);

        repo.getPropSheet().setPropValues(properties);
        repo.store();
        UnitOfWork.getCurrent().commit();
    }

    public JSONObject propertiesToJSON(List<PropValue> propValues) throws JSONException {
        JSONObject obj = new JSONObject();
        for(PropValue prop : propValues){
            // A secure property with a non-blank value is emitted as its safe value. Blank secure
            // values and all non-secure values are emitted unchanged.
            if (StringUtils.isNotBlank(prop.getValue()) && prop.isSecure()) {
                put(obj, prop.getName(), prop.getSafeValue());
            }
            else {
                put(obj, prop.getName(), prop.getValue());
            }
        }
        return obj;
    }

    /**
     * Builds one entry per definition, so keys in the JSON that no definition names are ignored. A
     * required property must be present, or getJSONString fails. A missing optional property
     * becomes an empty string. For example, with url required and branch optional, {"url":"x"}
     * gives url="x" and branch="".
     */
    public Map<String, String> propertiesFromJSON(JSONObject json, List<PropDef> propDefs) throws JSONException {
        Map<String, String> propMap = new HashMap<String, String>();
        for(PropDef propDef : propDefs) {
            String propName = propDef.getName();
            String propValue = "";
            if (propDef.isRequired()) {
                propValue = getJSONString(json, propName);
            }
            else {
                String value = optJSONString(json, propName);
                if (value != null) {
                    propValue = value;
                }
            }
            propMap.put(propName, propValue);
        }
        return propMap;
    }
}
