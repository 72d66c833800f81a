/*
 * Writes a SetCommandOutcomeMessage into the JSON object it is given and reads one back out of
 * such an object. The enum fields travel as their constant names and are read back with valueOf.
 * Renaming a CommandState or CommandOutcome constant therefore changes the wire format, and an
 * unknown name makes deserialize throw IllegalArgumentException. The two optional collections are
 * written only when non-null and read only when present, so null and empty stay distinct across a
 * round trip.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandOutcomeMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * (De)serializer for {@link SetCommandOutcomeMessage}.
 */
class TypeSerializerSetCommandOutcomeMessage extends TypeSerializerBaseJSONObjectSingleType {

    /**
     * The expectState and expectVersion keys use the same strings as
     * TypeSerializerSetCommandStateMessage.
     */
    private static final String EXPECT_STATE = "expectState";
    private static final String EXPECT_VERSION = "expectVersion";
    private static final String OUTCOME = "outcome";
    private static final String OUTPUT_PROPERTIES = "outputProperties";
    private static final String SECURE_OUTPUT_PROPERTIES = "secureOutputProperties";

    TypeSerializerSetCommandOutcomeMessage() {
        super(SetCommandOutcomeMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        SetCommandOutcomeMessage msg = (SetCommandOutcomeMessage) object;
        JSONObject o = (JSONObject) root;
        // expectState and outcome must be set, since name() is called on both without a null
        // check.
        o.put(EXPECT_STATE, msg.getExpectState().name());
        o.put(EXPECT_VERSION, msg.getExpectVersion());
        o.put(OUTCOME, msg.getOutcome().name());
        if (msg.getOutputProperties() != null) {
            // An empty map is still written, as {}, and reads back as an empty map rather than
            // null.
            o.put(OUTPUT_PROPERTIES, new JSONObject(msg.getOutputProperties()));
        }
        if (msg.getSecureOutputProperties() != null) {
            o.put(SECURE_OUTPUT_PROPERTIES, new JSONArray(msg.getSecureOutputProperties()));
        }
        return o;
    }

    @Override
    public SetCommandOutcomeMessage deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException {
        JSONObject o = (JSONObject) root;
        SetCommandOutcomeMessage msg = new SetCommandOutcomeMessage();
        msg.setExpectState(CommandState.valueOf(getString(o, EXPECT_STATE)));
        msg.setExpectVersion(getInt(o, EXPECT_VERSION));
        msg.setOutcome(CommandOutcome.valueOf(getString(o, OUTCOME)));
        JSONObject props = o.optJSONObject(OUTPUT_PROPERTIES);
        if (props != null) {
            Map<String, String> map = new HashMap<String, String>();
            for (Iterator<?> i = props.keys(); i.hasNext(); ) {
                String key = i.next().toString();
                map.put(key, getString(props, key));
            }
            msg.setOutputProperties(map);
        }
        JSONArray secure = o.optJSONArray(SECURE_OUTPUT_PROPERTIES);
        if (secure != null) {
            // A HashSet, so array order is not kept and repeated entries collapse; for example
            // ["a","a","b"] reads back as two entries.
            Set<String> set = new HashSet<String>();
            for (int i = 0; i < secure.length(); i++) {
                set.add(getString(secure, i));
            }
            msg.setSecureOutputProperties(set);
        }
        return msg;
    }
}
