/*
 * Converts agent-to-server messages to and from JSON objects, and tells the kinds apart by a
 * string "type" field. serialize chooses a writer by the object's runtime class. Each writer puts
 * its type tag and fields into the caller's root object and ends with serializeCommon, which adds
 * the optional messageId. deserialize always reads the tag first. When the requested class is the
 * AgentMessage base it dispatches on the tag; otherwise it dispatches on the requested concrete
 * class and does not compare the tag. AgentInit fields go through a separate serializer, and tags
 * nobody recognises become an UnknownAgentMessage that keeps the whole object so it can be written
 * back.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentConnectionTestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRestartMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentShutdownMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentUpgradeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandLogStreamingModeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandStateChangeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.PropertyCookieMismatchMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.UnknownAgentMessage;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * (De)serializer for {@link AgentMessage}.
 */
class TypeSerializerAgentMessage
        extends TypeSerializerCommon<JSONObject> {

    /**
     * The tag strings below are the values of the type field. Writing and reading use the same
     * constants, so renaming one changes both what is sent and what is recognised.
     */
    private static final String TYPE = "type";
    private static final String AGENT_UPGRADE = "AgentUpgrade";
    private static final String AGENT_SHUTDOWN = "AgentShutdown";
    private static final String AGENT_RESTART = "AgentRestart";
    private static final String AGENT_CONNECTION_TEST = "AgentConnectionTest";
    private static final String PROPERTY_COOKIE_MISMATCH =
        "PropertyCookieMismatch";
    private static final String COMMAND_LOG_STREAMING_MODE =
        "CommandLogStreamingMode";
    private static final String COMMAND_STATE_CHANGE =
            "CommandStateChange";
    private static final String AGENT_INIT = "AgentInit";
    private static final String AGENT_SERVER_INIT = "AgentServerInit";
    /**
     * Only serializeCommon and deserializeCommon touch this key.
     */
    private static final String MESSAGE_ID = "messageId";
    private static final String NEW_STATE_VERSION = "newStateVersion";
    private static final String NEW_STATE = "newState";
    private static final String OLD_STATE = "oldState";
    private static final String LOG_STREAMING_MODE = "logStreamingMode";
    /**
     * The same key holds a command UUID in state-change and streaming-mode messages, and a server
     * ID string in AgentServerInit.
     */
    private static final String ID = "id";
    private static final String PROPERTY_COOKIE = "propertyCookie";
    private static final String SERVER_TEST_START = "serverTestStart";
    private static final String TEST_FILE_DOWNLOAD_URL =
        "testFileDownloadUrl";
    private static final String UPGRADE_JAR_URL = "upgradeJarUrl";

    /**
     * A single instance handles AgentInit in both directions. It writes the tag and all init
     * fields, but not messageId, which is added here afterwards.
     */
    private final TypeSerializerAgentMessageAgentInitSerializer initSerializer =
            new TypeSerializerAgentMessageAgentInitSerializer();

    @Override
    public JSONObject serialize(Object object, Object root,
            SerializationContext context)
            throws JSONException {

        // The root must be a JSONObject, usually from createSerializationRoot. Fields are added to
        // it, and the same object is returned.
        JSONObject o = (JSONObject) root;

        // The checks use instanceof, so a subclass of a listed message is written with its
        // parent's tag and fields.
        if (object instanceof CommandStateChangeMessage) {
            serializeStateChange((CommandStateChangeMessage) object, o);
        }
        else if (object instanceof CommandLogStreamingModeMessage) {
            serializeStreamingMode((CommandLogStreamingModeMessage) object, o);
        }
        else if (object instanceof PropertyCookieMismatchMessage) {
            serializeCookieMismatch((PropertyCookieMismatchMessage) object, o);
        }
        else if (object instanceof AgentConnectionTestMessage) {
            serializeConnectionTest((AgentConnectionTestMessage) object, o);
        }
        else if (object instanceof AgentRestartMessage) {
            serializeRestart((AgentRestartMessage) object, o);
        }
        else if (object instanceof AgentShutdownMessage) {
            serializeShutdown((AgentShutdownMessage) object, o);
        }
        else if (object instanceof AgentUpgradeMessage) {
            serializeUpgrade((AgentUpgradeMessage) object, o);
        }
        else if (object instanceof AgentInitMessage) {
            initSerializer.serialize(object, o, context);
            // The init serializer leaves out messageId, so this call is needed for the ID to
            // appear in the output.
            serializeCommon((AgentMessage) object, o);
        }
        else if (object instanceof AgentServerInitMessage) {
            serializeServerInitialMessage((AgentServerInitMessage) object, o);
        }
        else if (object instanceof UnknownAgentMessage) {
            serializeUnknownMessage((UnknownAgentMessage) object, o);
        }
        else {
            // A null object also reaches this branch and fails with NullPointerException on
            // getClass.
            throw new RuntimeException("unimplemented type: " +
                    object.getClass().getName());
        }

        return o;
    }

    @Override
    public AgentMessage deserialize(Class<?> type, Object root,
            SerializationContext context)
            throws JSONException, MessageDeserializationException {

        JSONObject o = (JSONObject) root;
        // The tag is read before any branch, so a missing or non-string type field fails with
        // JSONException whatever class is requested.
        String stype = getString(o, TYPE);

        // Base-class request: the tag decides the result. For example,
        // {"type":"AgentRestart","messageId":"m1"} yields an AgentRestartMessage whose messageId
        // is m1.
        if (type == AgentMessage.class) {
            if (stype.equals(COMMAND_STATE_CHANGE)) {
                return deserializeStateChange(o);
            }
            else if (stype.equals(COMMAND_LOG_STREAMING_MODE)) {
                return deserializeCommandLogStreamingMode(o);
            }
            else if (stype.equals(PROPERTY_COOKIE_MISMATCH)) {
                return deserializeCookieMismatch(o);
            }
            else if (stype.equals(AGENT_CONNECTION_TEST)) {
                return deserializeConnectionTest(o);
            }
            else if (stype.equals(AGENT_RESTART)) {
                // Restart and shutdown carry nothing beyond the tag and the optional messageId.
                AgentRestartMessage msg = new AgentRestartMessage();
                deserializeCommon(msg, o);
                return msg;
            }
            else if (stype.equals(AGENT_SHUTDOWN)) {
                AgentShutdownMessage msg = new AgentShutdownMessage();
                deserializeCommon(msg, o);
                return msg;
            }
            else if (stype.equals(AGENT_UPGRADE)) {
                return deserializeUpgrade(o);
            }
            else if (stype.equals(AGENT_INIT)) {
                AgentInitMessage msg = initSerializer.deserialize(type, o, context);
                deserializeCommon(msg, o);
                return msg;
            }
            else if (stype.equals(AGENT_SERVER_INIT)) {
                return deserializeServerInitialMessage(o);
            }
            else {
                // Any other tag, including one from a message kind this code does not know, is
                // kept as an UnknownAgentMessage instead of failing.
                return deserializeUnknownMessage(o);
            }
        }
        else if (type == CommandStateChangeMessage.class) {
            return deserializeStateChange(o);
        }
        else if (type == CommandLogStreamingModeMessage.class) {
            return deserializeCommandLogStreamingMode(o);
        }
        else if (type == PropertyCookieMismatchMessage.class) {
            return deserializeCookieMismatch(o);
        }
        else if (type == AgentConnectionTestMessage.class) {
            return deserializeConnectionTest(o);
        }
        else if (type == AgentRestartMessage.class) {
            AgentRestartMessage msg = new AgentRestartMessage();
            deserializeCommon(msg, o);
            return msg;
        }
        else if (type == AgentShutdownMessage.class) {
            AgentShutdownMessage msg = new AgentShutdownMessage();
            deserializeCommon(msg, o);
            return msg;
        }
        else if (type == AgentUpgradeMessage.class) {
            return deserializeUpgrade(o);
        }
        else if (type == AgentInitMessage.class) {
            AgentInitMessage msg = initSerializer.deserialize(type, o, context);
            deserializeCommon(msg, o);
            return msg;
        }
        else if (type == AgentServerInitMessage.class) {
            return deserializeServerInitialMessage(o);
        }
        else if (type == UnknownAgentMessage.class) {
            return deserializeUnknownMessage(o);
        }

        // Reached only when the requested class matches no branch above. The text shows the tag,
        // not the requested class.
        throw new RuntimeException("unimplemented message type: " + stype);
    }

    @Override
    public List<Class<?>> getKnownTypes() {
        // These are the same classes that deserialize accepts as type, with AgentMessage meaning
        // dispatch by tag.
        return Arrays.<Class<?>>asList(
                AgentMessage.class,
                CommandStateChangeMessage.class,
                CommandLogStreamingModeMessage.class,
                PropertyCookieMismatchMessage.class,
                AgentConnectionTestMessage.class,
                AgentRestartMessage.class,
                AgentShutdownMessage.class,
                AgentUpgradeMessage.class,
                AgentInitMessage.class,
                AgentServerInitMessage.class,
                UnknownAgentMessage.class);
    }

    @Override
    public JSONObject createSerializationRoot() {
        return new JSONObject();
    }

    @Override
    public JSONObject parseSerializationRoot(String json)
            throws JSONException {

        return new JSONObject(json);
    }

    private void serializeUpgrade(AgentUpgradeMessage msg, JSONObject o)
            throws JSONException {

        o.put(TYPE, AGENT_UPGRADE);
        o.put(UPGRADE_JAR_URL, msg.getUpgradeJarUrl());
        serializeCommon(msg, o);
    }

    private void serializeUnknownMessage(UnknownAgentMessage msg, JSONObject o)
            throws JSONException {

        // Every key of the kept object is copied first; type and messageId are then set from the
        // message itself. For example, a kept {"type":"Foo","x":1} is written back as
        // {"type":"Foo","x":1}, plus messageId when one is set.
        JSONObject m = msg.getMessage();
        for (Iterator<String> i = m.keys(); i.hasNext(); ) {
            String k = i.next();
            o.put(k, m.get(k));
        }

        // This comes after the copy, so the message's own type value overrides any copied type
        // key.
        o.put(TYPE, msg.getType().toString());
        serializeCommon(msg, o);
    }

    private void serializeShutdown(AgentShutdownMessage msg, JSONObject o)
            throws JSONException {

        o.put(TYPE, AGENT_SHUTDOWN);
        serializeCommon(msg, o);
    }

    private void serializeRestart(AgentRestartMessage msg, JSONObject o)
            throws JSONException {

        o.put(TYPE, AGENT_RESTART);
        serializeCommon(msg, o);
    }

    private void serializeConnectionTest(AgentConnectionTestMessage msg,
            JSONObject o)
            throws JSONException {

        o.put(TYPE, AGENT_CONNECTION_TEST);
        o.put(TEST_FILE_DOWNLOAD_URL, msg.getTestFileDownloadUrl());
        o.put(SERVER_TEST_START, msg.getServerTestStart());
        serializeCommon(msg, o);
    }

    private void serializeCookieMismatch(
            PropertyCookieMismatchMessage msg, JSONObject o)
            throws JSONException {

        o.put(TYPE, PROPERTY_COOKIE_MISMATCH);
        o.put(PROPERTY_COOKIE, msg.getPropertyCookie());
        serializeCommon(msg, o);
    }

    private void serializeStreamingMode(CommandLogStreamingModeMessage msg,
            JSONObject o)
            throws JSONException {

        o.put(TYPE, COMMAND_LOG_STREAMING_MODE);
        o.put(ID, msg.getCommandId().toString());
        o.put(LOG_STREAMING_MODE, msg.isLogStreamingMode());
        serializeCommon(msg, o);
    }

    private void serializeStateChange(CommandStateChangeMessage msg,
            JSONObject o)
            throws JSONException {

        o.put(TYPE, COMMAND_STATE_CHANGE);
        o.put(ID, msg.getCommandId().toString());
        // oldState is optional: it is left out when null, and deserializeStateChange turns a
        // missing key or JSON null back into null.
        if (msg.getOldState() != null) {
            o.put(OLD_STATE, msg.getOldState().name());
        }
        // newState is required. It is written with name() and read back with CommandState.valueOf.
        o.put(NEW_STATE, msg.getNewState().name());
        o.put(NEW_STATE_VERSION, msg.getNewStateVersion());
        serializeCommon(msg, o);
    }

    private AgentMessage deserializeStateChange(JSONObject o)
            throws JSONException {

        CommandState oldState = null;

        // optString gives null for a missing key or JSON null, and throws JSONException for a
        // value that is not a string.
        String old = optString(o, OLD_STATE);
        if (old != null) {
            // An unknown state name throws IllegalArgumentException, not JSONException.
            oldState = CommandState.valueOf(old);
        }

        CommandStateChangeMessage msg = new CommandStateChangeMessage();
        // A malformed UUID string throws IllegalArgumentException.
        msg.setCommandId(UUID.fromString(getString(o, ID)));
        msg.setOldState(oldState);
        msg.setNewState(CommandState.valueOf(getString(o, NEW_STATE)));
        // getInt accepts only a value held as Integer; a version held as Long is rejected.
        msg.setNewStateVersion(getInt(o, NEW_STATE_VERSION));
        deserializeCommon(msg, o);
        return msg;
    }

    private AgentMessage deserializeCommandLogStreamingMode(JSONObject o)
            throws JSONException {

        CommandLogStreamingModeMessage msg =
                new CommandLogStreamingModeMessage();
        msg.setCommandId(UUID.fromString(getString(o, ID)));
        // The value must be a real JSON boolean; the string "true" is rejected.
        msg.setLogStreamingMode(getBoolean(o, LOG_STREAMING_MODE));
        deserializeCommon(msg, o);
        return msg;
    }

    private AgentMessage deserializeCookieMismatch(JSONObject o)
            throws JSONException {

        PropertyCookieMismatchMessage msg = new PropertyCookieMismatchMessage();
        // The cookie is optional when reading and becomes null when absent.
        msg.setPropertyCookie(optString(o, PROPERTY_COOKIE));
        deserializeCommon(msg, o);
        return msg;
    }

    private AgentMessage deserializeConnectionTest(JSONObject o)
            throws JSONException {

        AgentConnectionTestMessage msg = new AgentConnectionTestMessage();
        msg.setTestFileDownloadUrl(getString(o, TEST_FILE_DOWNLOAD_URL));
        // getLong accepts either Integer or Long, so a small timestamp held as Integer still
        // parses.
        msg.setServerTestStart(getLong(o, SERVER_TEST_START));
        deserializeCommon(msg, o);
        return msg;
    }

    private AgentMessage deserializeUpgrade(JSONObject o)
            throws JSONException {

        AgentUpgradeMessage msg = new AgentUpgradeMessage();
        msg.setUpgradeJarUrl(getString(o, UPGRADE_JAR_URL));
        deserializeCommon(msg, o);
        return msg;
    }

    private AgentMessage deserializeUnknownMessage(JSONObject o)
            throws JSONException {

        UnknownAgentMessage msg = new UnknownAgentMessage();
        msg.setType(getString(o, TYPE));
        // The parsed object is handed to the message with its type and messageId keys included,
        // which is what serializeUnknownMessage copies back out.
        msg.setMessage(o);
        deserializeCommon(msg, o);
        return msg;
    }

    private AgentServerInitMessage deserializeServerInitialMessage(JSONObject object)
            throws JSONException, MessageDeserializationException {

        AgentServerInitMessage msg = new AgentServerInitMessage();
        String id = getString(object, ID);
        // The ID is checked before a ServerId is built, so a malformed value fails with
        // MessageDeserializationException.
        if (!ServerId.isServerId(id)) {
            throw new MessageDeserializationException("invalid server ID: " + id);
        }
        msg.setId(new ServerId(id));
        deserializeCommon(msg, object);
        return msg;
    }

    private void serializeServerInitialMessage(AgentServerInitMessage msg,
            JSONObject object) throws JSONException {

        object.put(TYPE, AGENT_SERVER_INIT);
        object.put(ID, msg.getId().getId());
        serializeCommon(msg, object);
    }

    /**
     * messageId is written only when non-null, so a message without one has no messageId key.
     */
    private void serializeCommon(AgentMessage msg, JSONObject object)
            throws JSONException {
        String mid = msg.getMessageId();
        if (mid != null) {
            object.put(MESSAGE_ID, mid);
        }
    }

    private void deserializeCommon(AgentMessage msg, JSONObject object)
            throws JSONException {

        // A missing or JSON-null messageId leaves the message's own value unchanged.
        String mid = optString(object, MESSAGE_ID);
        if (mid != null) {
            msg.setMessageId(mid);
        }
    }
}
