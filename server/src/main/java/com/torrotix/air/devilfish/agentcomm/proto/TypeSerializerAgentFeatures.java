/*
 * Writes AgentFeatures as a flat JSON array of feature-name strings and reads such an array back,
 * with one addFeature call per element in array order. The root is a JSONArray, created empty or
 * parsed from text, so ["a","b"] gives features a and b.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.AgentFeatures;

import java.util.Collections;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

/**
 * (De)serializer for {@link AgentFeatures}, as an array of feature names.
 */
class TypeSerializerAgentFeatures extends TypeSerializerCommon<JSONArray> {

    @Override
    public JSONArray serialize(Object object, Object root, SerializationContext context) {
        JSONArray array = (JSONArray) root;
        // Appends to the root it is given, so the root should be a fresh array from
        // createSerializationRoot.
        for (String feature : ((AgentFeatures) object).iterable()) {
            array.put(feature);
        }
        return array;
    }

    @Override
    public AgentFeatures deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        JSONArray array = (JSONArray) root;
        AgentFeatures features = new AgentFeatures();
        for (int i = 0; i < array.length(); i++) {
            try {
                // A RuntimeException from reading or adding an element is wrapped, so the caller
                // sees a MessageDeserializationException; a JSONException passes through
                // unchanged.
                features.addFeature(getString(array, i));
            }
            catch (RuntimeException e) {
                throw new MessageDeserializationException(e);
            }
        }
        return features;
    }

    @Override
    public JSONArray createSerializationRoot() {
        return new JSONArray();
    }

    @Override
    public JSONArray parseSerializationRoot(String json) throws JSONException {
        return new JSONArray(json);
    }

    @Override
    public List<Class<?>> getKnownTypes() {
        return Collections.<Class<?>>singletonList(AgentFeatures.class);
    }
}
