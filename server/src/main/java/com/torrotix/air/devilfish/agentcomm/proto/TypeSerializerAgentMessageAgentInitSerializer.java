/*
 * Writes and reads the fields of an AgentInitMessage on a JSON object supplied by the caller.
 * TypeSerializerAgentMessage uses it for the AgentInit tag and handles messageId itself. Scalar
 * fields map one-to-one to keys. Features and relay info are nested values produced and consumed
 * through the SerializationContext. On reading, host name and relay info may be absent, and every
 * other key is required.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRelayInfo;

import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class TypeSerializerAgentMessageAgentInitSerializer {

    /**
     * TYPE and AGENT_INIT repeat values from TypeSerializerAgentMessage. They must stay equal so
     * that a message written here is read back through that class's AgentInit branch.
     */
    private static final String RELAY_INFO = "relayInfo";
    private static final String TYPE = "type";
    private static final String AGENT_INIT = "AgentInit";
    private static final String FEATURES = "features";
    private static final String PID = "pid";
    private static final String AGENT_HOME = "agentHome";
    private static final String WORK_DIR = "workDir";
    private static final String HARDWARE_ADDRESS = "hardwareAddress";
    private static final String PORT = "port";
    private static final String IP = "ip";
    private static final String HOST_NAME = "hostName";
    private static final String HARDWARE_FINGERPRINT = "hardwareFingerprint";
    private static final String INVOCATION_TIME = "invocationTime";
    private static final String INVOCATION_ID = "invocationId";
    private static final String PROPERTY_COOKIE = "propertyCookie";
    private static final String VERSION = "version";
    private static final String NAME = "name";
    private static final String ID = "id";

    public JSONObject serialize(Object object, Object root,
            SerializationContext context) throws JSONException {

        AgentInitMessage msg = (AgentInitMessage) object;
        JSONObject o = (JSONObject) root;

        // This serializer writes its own tag, unlike the other message kinds, whose tags are
        // written in TypeSerializerAgentMessage.
        o.put(TYPE, AGENT_INIT);
        o.put(ID, msg.getId().getId());
        o.put(NAME, msg.getName());
        o.put(VERSION, msg.getVersion());
        o.put(PROPERTY_COOKIE, msg.getPropertyCookie());
        // The UUID is stored as its string form and parsed back with UUID.fromString.
        o.put(INVOCATION_ID, msg.getInvocationId().toString());
        o.put(INVOCATION_TIME, msg.getInvocationTime());
        o.put(HARDWARE_FINGERPRINT, msg.getHardwareFingerprint());
        o.put(IP, msg.getIp());
        o.put(PORT, msg.getPort());
        o.put(HOST_NAME, msg.getHostName());
        o.put(HARDWARE_ADDRESS, msg.getHardwareAddress());
        o.put(AGENT_HOME, msg.getAgentHome());
        o.put(WORK_DIR, msg.getWorkDir());
        o.put(PID, msg.getPid());

        // The cast selects JSONObject.put(String, Object), so the nested value returned by the
        // context is stored as a value in its own right.
        o.put(FEATURES, (Object) context.serialize(msg.getFeatures()));

        // The relayInfo key is left out when there is no relay info, and deserialize treats a
        // missing key as none.
        if (msg.getRelayInfo() != null) {
            o.put(RELAY_INFO, (Object) context.serialize(msg.getRelayInfo()));
        }
        return o;
    }

    public AgentInitMessage deserialize(Class<?> type, Object root,
            SerializationContext context)
            throws JSONException, MessageDeserializationException {

        JSONObject o = (JSONObject) root;

        // fails if the message has no type field
        o.getString(TYPE);

        AgentInitMessage msg = new AgentInitMessage();
        // An invalid agent ID fails with MessageDeserializationException before any other field is
        // read.
        msg.setId(deserializeAgentId(o.getString(ID)));
        msg.setName(o.getString(NAME));
        msg.setVersion(o.getString(VERSION));
        msg.setPropertyCookie(o.getString(PROPERTY_COOKIE));
        msg.setInvocationId(UUID.fromString(o.getString(INVOCATION_ID)));
        msg.setInvocationTime(o.getLong(INVOCATION_TIME));
        msg.setHardwareFingerprint(o.getString(HARDWARE_FINGERPRINT));
        msg.setIp(o.getString(IP));
        msg.setPort(o.getInt(PORT));
        // Host name is optional: a missing key gives null rather than an error.
        msg.setHostName(o.optString(HOST_NAME, null));
        msg.setHardwareAddress(o.getString(HARDWARE_ADDRESS));
        msg.setAgentHome(o.getString(AGENT_HOME));
        msg.setWorkDir(o.getString(WORK_DIR));
        msg.setPid(o.getInt(PID));

        // Features are required, because o.get throws JSONException when the key is missing.
        msg.setFeatures(context.deserialize(AgentFeatures.class,
                    o.get(FEATURES)));
        // opt returns null for a missing key, so relay info stays unset.
        Object ri = o.opt(RELAY_INFO);
        if (ri != null) {
            msg.setRelayInfo(context.deserialize(AgentRelayInfo.class, ri));
        }
        return msg;
    }

    /**
     * Checks the format first, so only strings that pass AgentId.isAgentId become an AgentId.
     */
    private AgentId deserializeAgentId(String id)
            throws MessageDeserializationException {

        if (!AgentId.isAgentId(id)) {
            throw new MessageDeserializationException("invalid agent ID: " + id);
        }
        return new AgentId(id);
    }
}
