/*
 * Converts a property sheet's values into a JSON array of objects with id, name, value and
 * description. It also reads such an array back into a name-to-value map. The reverse direction
 * reads only the name and value keys, so id and description do not survive a round trip.
 */
package com.torrotix.ubuild.web.rest.properties;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PropSheetJSONRenderer extends BaseJSONRenderer {

    public PropSheetJSONRenderer() {
        super();
    }

    public JSONArray toJSON(PropSheet propSheet) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        // The suppression covers assigning the sheet's value list to the typed List<PropValue>.
        @SuppressWarnings("unchecked")
        List<PropValue> propValues = propSheet.getPropValueList();
        for (PropValue propValue : propValues) {
            JSONObject json = new JSONObject();
            put(json, "id", propValue.getId());
            put(json, "name", propValue.getName());
            put(json, "value", propValue.getValue());
            put(json, "description", propValue.getDescription());
            jsonArray.put(json);
        }

        return jsonArray;
    }

    /**
     * Names are map keys, so duplicates overwrite one another in array order: entries named "a"
     * with values "1" and then "2" leave "a" mapped to "2".
     */
    public Map<String, String> toMap(JSONArray jsonArray) throws JSONException {
        Map<String, String> propMap = new HashMap<String, String>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            propMap.put(getJSONString(json, "name"), getJSONString(json, "value"));
        }

        return propMap;
    }
}
