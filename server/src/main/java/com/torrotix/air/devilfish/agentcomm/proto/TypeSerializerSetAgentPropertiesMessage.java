/*
 * Writes SetAgentPropertiesMessage as a JSON object with the propertyCookie and version fields and
 * a nested properties object of string values, and reads that form back into a new message.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentPropertiesMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * (De)serializer for {@link SetAgentPropertiesMessage}.
 */
class TypeSerializerSetAgentPropertiesMessage extends TypeSerializerBaseJSONObjectSingleType {

    private static final String PROPERTY_COOKIE = "propertyCookie";
    private static final String VERSION = "version";
    private static final String PROPERTIES = "properties";

    TypeSerializerSetAgentPropertiesMessage() {
        super(SetAgentPropertiesMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        SetAgentPropertiesMessage msg = (SetAgentPropertiesMessage) object;
        JSONObject o = (JSONObject) root;
        o.put(PROPERTY_COOKIE, msg.getPropertyCookie());
        o.put(VERSION, msg.getVersion());
        // The property map is wrapped as a JSON object, so each property name becomes a field
        // name.
        o.put(PROPERTIES, new JSONObject(msg.getProperties()));
        return o;
    }

    @Override
    public SetAgentPropertiesMessage deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException {
        JSONObject o = (JSONObject) root;
        SetAgentPropertiesMessage msg = new SetAgentPropertiesMessage();
        // The cookie and version are read with optString, while properties is read with
        // getJSONObject, which throws JSONException if the field is absent or not an object.
        msg.setPropertyCookie(optString(o, PROPERTY_COOKIE));
        msg.setVersion(optString(o, VERSION));
        JSONObject props = o.getJSONObject(PROPERTIES);
        Map<String, String> map = new HashMap<String, String>();
        // Copies each key with its string value into a HashMap, so key order is not kept; for
        // example, {"properties":{"a":"1"}} gives a map of a to 1.
        for (Iterator<?> i = props.keys(); i.hasNext(); ) {
            String key = i.next().toString();
            map.put(key, getString(props, key));
        }
        msg.setProperties(map);
        return msg;
    }
}
