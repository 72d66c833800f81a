/*
 * Holds sample JSON objects whose keys are request field names and whose values describe each
 * field, for use in REST resource documentation. Every single-object constant has a matching array
 * holding just that object, which shows the list form of the same payload. All of them are built
 * once in the static initializer.
 */
package com.torrotix.ubuild.web;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Frequently used things in resource documentation
 */
public class RESTDocConstants {
    
    /**
     * Templated properties document only a name and a value.
     */
    public static final JSONObject TEMPLATED_PROPERTY_JSON;
    public static final JSONArray TEMPLATED_PROPERTIES_JSON;
    
    /**
     * The full property shape, including prompt label, runtime flag, display type, scripting,
     * required flag, allowed values and default value.
     */
    public static final JSONObject PROPERTY_JSON;
    public static final JSONArray PROPERTIES_JSON;
    
    /**
     * Team entries pair a team id with a resource role id.
     */
    public static final JSONObject TEAM_JSON;
    public static final JSONArray TEAMS_JSON;
    
    /**
     * Artifact set entries name the set, its base directory, and its include and exclude patterns.
     */
    public static final JSONObject ARTIFACT_SET_JSON;
    public static final JSONArray ARTIFACT_SETS_JSON;

    
    
    static {
        // One try covers all the assignments, so each static final field is definitely assigned on
        // every path that completes normally.
        try {
            TEAM_JSON = new JSONObject()
                .put("teamId", "The id of the team")
                .put("resourceRoleId", "The id of the resource role");
            // The array wraps the object built just above, so it must be created after that
            // object.
            TEAMS_JSON = new JSONArray().put(TEAM_JSON);

            TEMPLATED_PROPERTY_JSON = new JSONObject()
                .put("name", "The name of the property")
                .put("value", "The value of the property");
            TEMPLATED_PROPERTIES_JSON = new JSONArray().put(TEMPLATED_PROPERTY_JSON);

            PROPERTY_JSON = new JSONObject()
                .put("name", "The name of the property")
                .put("label", "A label for this property shown when prompting users for value. "
                        + "Leave blank to use the name as the label")
                .put("value", "The value of the property. "
                        + "This is only used for properties on non-template objects "
                        + "(project, but not project template, etc.")
                .put("description", "The description of the property")
                .put("runtime", "Whether or not the value is entered at the runtime of a build. "
                		+ "When true, the property will appear by the Build button. "
                		+ "When false, the property will appear in the Configuration tab")
                .put("display-type", "The display type of the property (Text, Select, Checkbox, "
                        + "Multi-Select, Text Area, Text (secure), Integration Plugin, Agent Pool)")
                .put("saveToBuildConfig", "Whether or not to save the property to build " 
                		+ "configurations. This is only used with projects, processes, and their "
                		+ "respective templates.")
                .put("scripted", "Whether or not the value type of the property is scripted")
                .put("required", "Whether or not the value of the property is required.")
                .put("allowed-values", "The values users are allowed to select for this property. "
                		+ "Separate each value by entering it on its own line")
                .put("default-value", "The default value of the property");
            PROPERTIES_JSON = new JSONArray().put(PROPERTY_JSON);

            ARTIFACT_SET_JSON = new JSONObject()
                .put("artifact-set", "The name of the Artifact Sets")
                .put("base-dir", "The directory containing the artifact files")
                .put("includes", "The patterns used to determine which files should be "
                        + "included in the artifact set")
                .put("excludes", "The patterns used to determine which files should be "
                		+ "excluded from the artifact set even if they match the include patterns");
            ARTIFACT_SETS_JSON = new JSONArray().put(ARTIFACT_SET_JSON);
        }
        catch (JSONException e) {
            // Rethrowing makes a JSONException fail class initialization, so the first use of this
            // class raises an ExceptionInInitializerError instead of seeing unset fields.
            throw new RuntimeException(e);
        }
    }
}
