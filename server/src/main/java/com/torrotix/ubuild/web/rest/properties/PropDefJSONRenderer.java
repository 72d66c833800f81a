/*
 * Turns property definitions into JSON for REST responses. A collection becomes a JSON array built
 * by running the single-definition method on each element in iteration order. Each definition
 * becomes an object of its scalar fields, plus an allowedValues array and the id of an
 * allowed-values property sheet definition only when those exist. Allowed values go through
 * allowedValuesToJSON, which renders each one as an object of id, label and value. All keys are
 * written through the inherited put helper.
 */
package com.torrotix.ubuild.web.rest.properties;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.Collection;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PropDefJSONRenderer extends BaseJSONRenderer {

    public PropDefJSONRenderer() {
        super();
    }

    /**
     * Each element is rendered by toJSON(PropDef), so the array keeps the collection's iteration
     * order, and an empty collection gives an empty array.
     */
    public JSONArray toJSON(Collection<PropDef> propDefs) throws JSONException {
        JSONArray jsonPropDefs = new JSONArray();

        for (PropDef propDef : propDefs) {
            jsonPropDefs.put(toJSON(propDef));
        }

        return jsonPropDefs;
    }

    public JSONObject toJSON(PropDef propDef) throws JSONException {
        JSONObject json = new JSONObject();

        put(json, "id", propDef.getId());
        put(json, "type", propDef.getTypeName());
        put(json, "name", propDef.getName());
        put(json, "label", propDef.getLabel());
        put(json, "description", propDef.getDescription());
        put(json, "defaultValue", propDef.getDefaultValue());
        put(json, "hidden", propDef.isHidden());
        put(json, "required", propDef.isRequired());
        put(json, "secure", propDef.isSecure());

        // The allowedValues key is left out entirely, rather than written as an empty array, when
        // the list is null or empty, so clients must handle the key being absent.
        List<PropDefAllowedValue> allowedValues = propDef.getAllowedValues();
        if (allowedValues != null && !allowedValues.isEmpty()) {
            put(json, "allowedValues", allowedValuesToJSON(allowedValues));
        }

        // Only the id of the linked sheet definition is written, not its contents, and the key is
        // absent when there is no such definition.
        PropSheetDef allowedValuePropSheetDef = propDef.getAllowedPropSheetDef();
        if (allowedValuePropSheetDef != null) {
            put(json, "allowedValuePropSheetDef", allowedValuePropSheetDef.getId());
        }

        return json;
    }

    /**
     * Protected so subclasses can change how allowed values are rendered; the output array follows
     * the collection's iteration order.
     */
    protected JSONArray allowedValuesToJSON(Collection<PropDefAllowedValue> allowedValues) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (PropDefAllowedValue allowedValue : allowedValues) {
            jsonArray.put(allowedValueToJSON(allowedValue));
        }
        return jsonArray;
    }

    protected JSONObject allowedValueToJSON(PropDefAllowedValue allowedValue) throws JSONException {
        JSONObject json = new JSONObject();
        put(json, "id", allowedValue.getId());
        put(json, "label", allowedValue.getLabel());
        put(json, "value", allowedValue.getValue());
        return json;
    }
}
