/*
 * Maps AgentRelayInfo to a JSON object with a single field, relayId, holding the relay's id text,
 * for example {"relayId":"agentRelay-east"}.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRelayInfo;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * (De)serializer for {@link AgentRelayInfo}.
 */
class TypeSerializerAgentRelayInfo extends TypeSerializerBaseJSONObjectSingleType {

    private static final String RELAY_ID = "relayId";

    TypeSerializerAgentRelayInfo() {
        super(AgentRelayInfo.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        JSONObject o = (JSONObject) root;
        o.put(RELAY_ID, ((AgentRelayInfo) object).getRelayId().getId());
        return o;
    }

    @Override
    public AgentRelayInfo deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        String id = getString((JSONObject) root, RELAY_ID);
        // The id is checked before a RelayId is built, so a malformed id in the JSON is reported
        // as a message that cannot be read.
        if (!RelayId.isRelayId(id)) {
            throw new MessageDeserializationException("invalid relay ID: " + id);
        }
        AgentRelayInfo info = new AgentRelayInfo();
        info.setRelayId(new RelayId(id));
        return info;
    }
}
