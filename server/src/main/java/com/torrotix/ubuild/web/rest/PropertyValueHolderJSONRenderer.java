/*
 * Converts properties between a PropertyValueHolder and a JSON array of objects with "name",
 * "secure" and "value" keys. toJSON writes one object for each property name in the holder.
 * toObject reads such an array back into a PropertyValueMap and rejects blank names and null
 * values.
 */
package com.torrotix.ubuild.web.rest;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.domain.property.PropertyValueMap;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PropertyValueHolderJSONRenderer extends BaseJSONRenderer {
    
    public JSONArray toJSON(
        PropertyValueHolder<PropertyValue> propertyValueHolder,
        boolean displayValue) throws JSONException {

        JSONArray jsonArray = new JSONArray();
        for (String propName : propertyValueHolder.getPropertyNames()) {
            PropertyValue propValue = propertyValueHolder.getPropertyValue(propName);
            JSONObject jsonProp = new JSONObject();
            jsonProp.put("name", propName);
            jsonProp.put("secure", propValue.isSecure());
            // When displayValue is true, getDisplayedValue is written. When it is false, getValue
            // is written, even for a property marked secure.
            if (displayValue) {
                jsonProp.put("value", propValue.getDisplayedValue());
            }
            else {
                jsonProp.put("value", propValue.getValue());
            }
            jsonArray.put(jsonProp);
        }
        return jsonArray;
    }
    
    public PropertyValueMap toObject(JSONArray jsonProperties) throws JSONException {
        PropertyValueMap properties = new PropertyValueMap();
        // A null array produces an empty map.
        if (jsonProperties != null) {
            for (int i = 0; i < jsonProperties.length(); i++) {
                JSONObject jsonProperty = jsonProperties.getJSONObject(i);
                String name = jsonProperty.getString("name");
                // Blank covers empty and whitespace-only names; for example, a name of " " is
                // rejected with the translated PropertyEmptyNullException message.
                if (StringUtils.isBlank(name)) {
                    throw new IllegalArgumentException(TranslateMessage.translate("PropertyEmptyNullException"));
                }
                String value = jsonProperty.getString("value");
                if (value == null || jsonProperty.isNull("value")) {
                    throw new IllegalArgumentException(TranslateMessage.translate("PropertyValueRequiredException"));
                }
                // "secure" is optional. A missing key or JSON null gives null, and
                // Boolean.valueOf(null) is false. Only the text "true", in any letter case, marks
                // the property as secure.
                boolean secure = Boolean.valueOf(optJSONString(jsonProperty, "secure"));
                properties.setPropertyValue(name, new PropertyValue(value, secure));
            }
        }
        return properties;
    }
}
