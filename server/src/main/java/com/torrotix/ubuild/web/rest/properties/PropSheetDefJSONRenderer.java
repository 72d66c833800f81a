/*
 * Renders property sheet definitions as JSON. Each sheet's property definitions are nested by
 * passing its definition list to a PropDefJSONRenderer, and a collection becomes an array of
 * per-sheet objects in iteration order.
 */
package com.torrotix.ubuild.web.rest.properties;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.Collection;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PropSheetDefJSONRenderer extends BaseJSONRenderer {

    /**
     * Created once in the constructor and reused for every sheet this instance renders.
     */
    private final PropDefJSONRenderer propDefRenderer;

    public PropSheetDefJSONRenderer() {
        super();
        propDefRenderer = new PropDefJSONRenderer();
    }

    public JSONArray toJSON(Collection<PropSheetDef> propSheetDefs) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (PropSheetDef propSheetDef : propSheetDefs) {
            jsonArray.put(toJSON(propSheetDef));
        }

        return jsonArray;
    }

    public JSONObject toJSON(PropSheetDef propSheetDef) throws JSONException {
        JSONObject json = new JSONObject();

        put(json, "id", propSheetDef.getId());
        put(json, "name", propSheetDef.getName());
        put(json, "description", propSheetDef.getDescription());
        // The properties value is the array from PropDefJSONRenderer, so each sheet carries the
        // full rendering of its definitions.
        put(json, "properties", propDefRenderer.toJSON(propSheetDef.getPropDefList()));

        return json;
    }
}
