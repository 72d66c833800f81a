/*
 * Supplies what every single-type JSON-object serializer shares: an empty JSONObject as the root
 * to write into, parsing of incoming text into a JSONObject, and a known-types list that holds
 * just the class given to the constructor. Subclasses add only serialize and deserialize.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import java.util.Collections;
import java.util.List;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Base of the serializers of one message type written as a JSON object.
 */
abstract class TypeSerializerBaseJSONObjectSingleType extends TypeSerializerCommon<JSONObject> {

    private final Class<?> type;

    TypeSerializerBaseJSONObjectSingleType(Class<?> type) {
        this.type = type;
    }

    @Override
    public JSONObject createSerializationRoot() {
        return new JSONObject();
    }

    @Override
    public JSONObject parseSerializationRoot(String json) throws JSONException {
        return new JSONObject(json);
    }

    @Override
    public List<Class<?>> getKnownTypes() {
        return Collections.<Class<?>>singletonList(type);
    }
}
