/*
 * Converts integration prop sheets between the JSON shape used by the REST resources and PropSheet
 * objects. toJSON flattens a sheet into one object holding its id, its name and every prop value,
 * and masks the values of props the def marks secure. create builds a new sheet from all submitted
 * keys. update reconciles an existing sheet against both its def and the submitted keys, then
 * validates it. The masking string "****" ties toJSON to update: a secure value sent back
 * unchanged as "****" keeps its stored value. The keys propSheetName and propSheetId are reserved
 * and are never treated as props.
 */
package com.torrotix.ubuild.web.rest.plugin;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefValidator;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class IntegrationPluginJSONRenderer extends BaseJSONRenderer  {
    
    public JSONObject toJSON(PropSheet propSheet) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("propSheetId", propSheet.getId());
        put(json, "propSheetName", propSheet.getName());
        
        // Secure names come from the def. With no def, nothing is masked and every value is
        // written as stored.
        Set<String> securePropNames = new HashSet<String>();
        PropSheetDef propSheetDef = propSheet.getPropSheetDef();
        if (propSheetDef != null) {
            for (PropDef propDef : propSheetDef.getPropDefList()) {
                if (propDef.isSecure()) {
                    securePropNames.add(propDef.getName());
                }
            }
        }
        
        for (PropValue propValue : propSheet.getPropValueList()) {
            String value = propValue.getValue();
            // Only non-empty secure values are masked. An unset secure prop passes through
            // unchanged, so the client can still tell that it has no value.
            if (securePropNames.contains(propValue.getName()) && value != null && value.length() > 0) {
                value = "****";
            }
            put(json, propValue.getName(), value);
        }
        
        return json;
    }
    
    public PropSheet create(
            PropSheetDef propSheetDef, 
            JSONObject json) throws JSONException {

        Map<String, String> propMap = new HashMap<String, String>();
        getPropValues(json, propMap);
        
        // Every submitted key except the reserved ones becomes a prop value; the def is not
        // consulted to decide which keys are kept.
        PropSheet propSheet = PropSheetFactoryRegistry.getFactory().createPropSheet(
                null, 
                propSheetDef, 
                propMap);
        
        // propSheetName is required here, because getString throws JSONException when the key is
        // absent.
        String name = json.getString("propSheetName");
        propSheet.setName(name);
        
        return propSheet;
    }

  
    public void update(PropSheet propSheet, JSONObject json) throws JSONException {
        String name = json.getString("propSheetName");
        propSheet.setName(name);
        
        // readPropNames collects the def props written in the loop, and hiddenPropNames the def
        // props the loop skips. Together with the submitted keys, they decide which existing
        // values survive the two passes after the loop.
        Set<String> readPropNames = new HashSet<String>();
        Set<String> hiddenPropNames = new HashSet<String>();
        Set<String> submittedPropNames = new HashSet<String>();
        getPropNames(json, submittedPropNames);
        
        PropSheetDef propSheetDef = propSheet.getPropSheetDef();
        List<PropDef> propDefList = propSheetDef.getPropDefList();
        for (PropDef propDef : propDefList) {
            String propName = propDef.getName();
            boolean secure = propDef.isSecure();
            boolean isCheckBox = (propDef.getType() == PropDef.PropDefType.CHECKBOX);

            // Hidden props are never written from the request, and they are also shielded from the
            // removal pass and the extra-prop pass below.
            if (propDef.isHidden()) {
                hiddenPropNames.add(propName);
                continue;
            }

            String newValue;
            if (secure) {
                PropValue oldPValue = propSheet.getPropValueObject(propName);
                String oldValue = (oldPValue == null) ? null : oldPValue.getValue();
                
                // A secure field sent back as "****" keeps its stored value. Any other string,
                // including an empty one, replaces it.
                newValue = getPassword(getJSONString(json, propName), oldValue);
            } 
            else if (propDef.getType().isMultiValued()) {
                // Multi-valued props are read as a JSON array and stored as one string joined with
                // ",". An absent key, a non-array value or an empty array clears the value.
                JSONArray jsonSelectedValues = json.optJSONArray(propName);
                if (jsonSelectedValues == null || jsonSelectedValues.length() == 0) {
                    newValue = null;
                }
                else {
                    newValue = jsonArrayToString(jsonSelectedValues, ",");
                }
            }
            else {
                newValue = getJSONString(json, propName);
            }
            
            // Every def prop that isn't hidden is therefore stored with at least an empty string,
            // even when the request leaves it out.
            if (newValue == null) {
                // don't save a null valued propValue
                newValue = "";
            }

            if (secure) {
                propSheet.setSecurePropValue(propName, newValue);
            }
            else if (isCheckBox) {
                // Checkbox values pass through Boolean.valueOf, so only a case-insensitive "true"
                // stays true; "yes", "1" and "" are all stored as "false".
                propSheet.setPropValue(propName, Boolean.valueOf(newValue).toString());
            }
            else {
                propSheet.setPropValue(propName, newValue);
            }
            
            readPropNames.add(propName);
        }

        // remove existing props not specified in either propDefList or json
        for (String existingPropName : propSheet.getPropValueNames()) {
            // A stored value survives if its name is a def prop, a hidden def prop or a submitted
            // key. Any other value, such as a prop dropped from the def and not sent again, is
            // cleared.
            if (!readPropNames.contains(existingPropName) 
                    && !hiddenPropNames.contains(existingPropName)
                    && !submittedPropNames.contains(existingPropName)) {
                // delete by setting null
                propSheet.setPropValue(existingPropName, null);
            }
        }
        
        // set submitted props missing from propSheetDef
        for (String submittedPropName : submittedPropNames) {
            // Keys the client sent that the def doesn't declare are stored as plain, non-secure
            // values. Def props were already written in the loop and are skipped here.
            if (!readPropNames.contains(submittedPropName) 
                    && !hiddenPropNames.contains(submittedPropName)) {
                propSheet.setPropValue(
                        submittedPropName, 
                        getJSONString(json, submittedPropName));
            }
        }
        
        // Validation runs on the fully updated sheet. Its IllegalArgumentException propagates to
        // the resource before that resource commits.
        validatePropSheet(propSheet);
    }

   

    private void getPropValues(JSONObject json, Map<String, String> propMap) throws JSONException {
        Set<String> propNames = new HashSet<String>();
        getPropNames(json, propNames);
        
        for (String propName : propNames) {
            String propValue = getJSONString(json, propName);
            propMap.put(propName, propValue);
        }
    }
    
    /**
     * Adds every top-level key except propSheetName and propSheetId. An object with no keys leaves
     * the collection unchanged, because names() then returns null.
     */
    private void getPropNames(JSONObject json, Collection<String> submittedPropNames) throws JSONException {
        JSONArray jsonNames = json.names();
        if (jsonNames == null) {
            return;
        }
        for (int i = 0; i < jsonNames.length(); i++) {
            String jsonName = jsonNames.getString(i);
            if (!"propSheetName".equals(jsonName) && !"propSheetId".equals(jsonName)) {
                submittedPropNames.add(jsonName);
            }
        }
    }


    private String getPassword(String newValue, String oldValue) {
        // Only the exact masking string counts as unchanged. null and any other value are returned
        // as the new value.
        return "****".equals(newValue) ? oldValue : newValue;
    }
    

    private void validatePropSheet(PropSheet propSheet) throws IllegalArgumentException {
        final StringBuilder sb = new StringBuilder();
        // The validator's messages are joined with a comma and a newline, so two errors A and B
        // give "Invalid properties:\n A,\n B". When there are no messages, nothing is thrown.
        Map<String, String> customMessages = new PropSheetDefValidator().validate(propSheet);
        for (Map.Entry<String, String> fieldError : customMessages.entrySet()) {
            if (sb.length() > 0) {
                sb.append(",\n ");
            }
            sb.append(fieldError.getValue());
        }
        if (sb.length() > 0) {
            throw new IllegalArgumentException("Invalid properties:\n " + sb.toString());
        }       
    }

    
    
}
