package com.torrotix.ubuild.eclipse.plugin.ui;

import com.torrotix.ubuild.eclipse.plugin.UBuildPlugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Turns property JSON into Property objects, and turns entered values back into JSON.
 */
public class PropertyHelper {

    private static PropertyHelper instance;
    
    /**
     * Created on the first call and reused afterwards.
     */
    public static PropertyHelper getInstance() {
        if (instance == null) {
            instance = new PropertyHelper();
        }
        return instance;
    }
    
    /**
     * Parse the specified JSON to create and return a property of the appropriate type.
     */
    public Property parsePropertyJson(JSONObject propertyJson) throws Exception {
        // Every key read here must be present, because the JSON get throws when a key is missing.
        // A JSON null becomes a Java null.
        String name = getJSONString(propertyJson, "name");
        String description = getJSONString(propertyJson, "description"); 
        List<String> allowedValues = null;
       
        String label = getJSONString(propertyJson, "label"); 
       
        // display-type is matched against the display names, e.g. "Text (secure)" gives
        // TEXT_SECURE. An unknown name gives null.
        PropertyType type = PropertyType.getPropertyType(getJSONString(propertyJson, "display-type"));
        if (type == null) {
            // An unknown display type is shown as a plain, non-secure text field.
            type = PropertyType.TEXT;
        }
        // Only "true", in any case, makes the property required. A null or any other value gives
        // false.
        boolean required = Boolean.valueOf(getJSONString(propertyJson, "required"));
        String defaultValue = getJSONString(propertyJson, "default-value"); 
        
        // allowed-values is read only for the two select types, so other types may omit the key.
        if (type.equals(PropertyType.SELECT) || type.equals(PropertyType.MULTI_SELECT)) {           
            String allowedValuesStr = getJSONString(propertyJson, "allowed-values");
            
            // The string is split on commas without trimming, e.g. "a,b" gives [a, b].
            // Arrays.asList returns a fixed-size list.
            if (allowedValuesStr != null) {
            
                // The allowed values have a comma separated values.
                allowedValues = Arrays.asList(allowedValuesStr.split(","));                
            }
        }
        
        return createProperty(type, name, description, label, defaultValue, allowedValues, required);
    }
    
    /**
     * Create and return a property of the specifed type.
     */
    private Property createProperty(PropertyType type, String name, String description,
            String label, String defaultValue, List<String> allowedValues, boolean required) {
        Property result = null;
        
        switch (type) {
            case TEXT:
                // Fall through
            case TEXT_SECURE:
                // One class serves both types; the secure flag is true only for TEXT_SECURE.
                result = new TextProperty(name, description, label, defaultValue, required, type.equals(PropertyType.TEXT_SECURE));    
                break;
            case TEXT_AREA:
                result = new TextAreaProperty(name, description, label, defaultValue, required);  
                break;
            case SELECT:
                result = new SelectProperty(name, description, label, defaultValue, allowedValues, required);
                break;
            case MULTI_SELECT:
                result = new MultiSelectProperty(name, description, label, defaultValue, allowedValues, required);
                break;
            case CHECKBOX:
                result = new CheckboxProperty(name, description, label, defaultValue, required);
                break;
            // Plugin and agent pool choices are shown as single-choice drop-downs.
            case PLUGIN:
                result = new SelectProperty(name, description, label, defaultValue, allowedValues, required);
                break;
            case AGENT_POOL:
                result = new SelectProperty(name, description, label, defaultValue, allowedValues, required);
                break;
            // Any other type falls back to a plain, non-secure text field.
            default:
                result = new TextProperty(name, description, label, defaultValue, required, false);
        }
        
        return result;    
    }
    
    /**
     * Generate and return a JSON array that represents the property name-value pairs specified to
     * the dialog.
     */
    public JSONArray getPropertiesJson(Map<Property, String> propToValue) {
        // The array follows the map's iteration order.
        JSONArray propertiesJson = new JSONArray();
        for (Map.Entry<Property, String> entry : propToValue.entrySet()) {
            Property prop = entry.getKey();
            String value = entry.getValue();
            JSONObject propertyJson = new JSONObject();
            // A property whose JSON cannot be built is reported and left out; the rest are still
            // returned.
            try {
                put(propertyJson, "name", prop.getName());
                put(propertyJson, "value", value);
                if (prop instanceof TextProperty) {
                    TextProperty textProp = (TextProperty) prop;
                    // secure is written only when it is true; other properties carry no secure
                    // key.
                    if (textProp.isSecure()) {
                        put(propertyJson, "secure", true);
                    }
                }
                propertiesJson.put(propertyJson);
            }
            catch (JSONException e) {
                String error = "Unable to generate JSON for properties.";
                UBuildPlugin.getInstance().displayError(error, e);
            }
        }

        return propertiesJson;
    }
    
    /**
     * Put the specified key/value into the specified JSON object.
     */
    public void put(JSONObject json, String key, Object value) throws JSONException {
        // Null becomes JSONObject.NULL so the key is still written, as a JSON null.
        if (value == null) {
            json.put(key, JSONObject.NULL);
        }
        else {
            json.put(key, value);
        }
    }
    
    /**
     * Gets the value of the specified name from the specified JSON object.
     * 
     * @param json The JSON object
     * @param name The name to retrieve the value for
     * @return The value from the specified JSON object with the specified name.
     * @throws JSONException If the name does not exist
     */
    public String getJSONString(JSONObject json, String name) throws Exception {
        Object object = json.get(name);
        // Non-string values come back as text, e.g. true gives "true" and 5 gives "5".
        return JSONObject.NULL.equals(object) ? null : String.valueOf(object);
    }
}
