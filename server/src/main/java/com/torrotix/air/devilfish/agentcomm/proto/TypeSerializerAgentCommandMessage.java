/*
 * Converts an AgentCommandMessage to and from a single flat JSON object that holds both the header
 * fields and the body fields. Plugin id, plugin version, step name and work directory name must be
 * non-empty in both directions. When serializing, an empty value throws RuntimeException; when
 * deserializing, it throws MessageDeserializationException. Property maps, string sets and the
 * impersonation token are optional. Null or empty collections are written as null and read back as
 * empty collections, so after a round trip null and empty look the same. An absent token stays
 * null.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class TypeSerializerAgentCommandMessage extends TypeSerializerBaseJSONObjectSingleType {

    /**
     * These strings are the JSON keys used for both writing and reading, so renaming one changes
     * the format in both directions.
     */
    private static final String POST_PROC_BODY = "postProcBody";
    private static final String PROP_NAMES_TO_KEEP_ENV_VARS_IN = "propNamesToKeepEnvVarsIn";
    private static final String SECURE_VALUES = "secureValues";
    private static final String ENV_PROPS = "envProps";
    private static final String OUTPUT_PROPS = "outputProps";
    private static final String PROPS = "props";
    private static final String IMPERSONATION_TOKEN = "impersonationToken";
    private static final String WORK_DIR_NAME = "workDirName";
    private static final String STEP_NAME = "stepName";
    private static final String PLUGIN_VER = "pluginVer";
    private static final String PLUGIN_ID = "pluginId";
    private static final String LOG_STREAMING_MODE = "logStreamingMode";
    private static final String OUTCOME = "outcome";
    private static final String STATE_VERSION = "stateVersion";
    private static final String STATE = "state";
    private static final String AGENT_ID = "agentId";
    private static final String ID = "id";
    private static final String DISABLE_PROPERTY_FILE_ENCRYPTION = "disablePropertyFileEncryption";

    TypeSerializerAgentCommandMessage() {
        super(AgentCommandMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        // Assumes the caller's root is a JSONObject and that id, agent id, state and outcome are
        // non-null; a null one throws NullPointerException before any body key is written.
        JSONObject o = (JSONObject) root;
        AgentCommandMessage cmd = (AgentCommandMessage) object;

        o.put(ID, cmd.getId().toString());
        o.put(AGENT_ID, cmd.getAgentId().getId());
        // Enums travel by name() and come back through valueOf, so renaming a constant changes the
        // wire value, and an unknown name throws IllegalArgumentException, which is not a
        // JSONException.
        o.put(STATE, cmd.getState().name());
        o.put(STATE_VERSION, cmd.getStateVersion());
        o.put(OUTCOME, cmd.getOutcome().name());
        o.put(LOG_STREAMING_MODE, cmd.isLogStreamingMode());
        serializeBody(cmd, o);

        return o;
    }

    @Override
    public AgentCommandMessage deserialize(Class<?> type, Object root, SerializationContext context) throws JSONException, MessageDeserializationException {
        AgentCommandMessage cmd = new AgentCommandMessage();
        JSONObject o = (JSONObject) root;

        // UUID.fromString throws IllegalArgumentException on a malformed id; that exception, like
        // the enum lookups below, passes through uncaught here.
        cmd.setId(UUID.fromString(getString(o, ID)));
        cmd.setAgentId(new AgentId(getString(o, AGENT_ID)));
        cmd.setState(CommandState.valueOf(getString(o, STATE)));
        cmd.setStateVersion(getInt(o, STATE_VERSION));
        cmd.setOutcome(CommandOutcome.valueOf(getString(o, OUTCOME)));
        cmd.setLogStreamingMode(getBoolean(o, LOG_STREAMING_MODE));
        deserializeBody(cmd, o);

        return cmd;
    }

    /**
     * All four required strings are checked before any body key is put, so a failure leaves only
     * the header fields in the root.
     */
    private void serializeBody(AgentCommandMessage msg, JSONObject body) throws JSONException {
        if (StringUtils.isEmpty(msg.getPluginId())) {
            throw new RuntimeException("pluginId invalid");
        }

        if (StringUtils.isEmpty(msg.getPluginVer())) {
            throw new RuntimeException("pluginVer invalid");
        }

        if (StringUtils.isEmpty(msg.getStepName())) {
            throw new RuntimeException("stepName invalid");
        }

        if (StringUtils.isEmpty(msg.getWorkDirName())) {
            throw new RuntimeException("workDirName invalid");
        }

        body.put(PLUGIN_ID, msg.getPluginId());
        body.put(PLUGIN_VER, msg.getPluginVer());
        body.put(STEP_NAME, msg.getStepName());
        body.put(WORK_DIR_NAME, msg.getWorkDirName());
        // The post-processing body is written as given, with no emptiness check, and is read back
        // with optString.
        body.put(POST_PROC_BODY, msg.getPostProcBody());
        body.put(IMPERSONATION_TOKEN, serializeToken(msg.getImpersonationToken()));
        body.put(PROPS, serializeMap(msg.getProps()));
        body.put(OUTPUT_PROPS, serializeMap(msg.getOutputProps()));
        body.put(ENV_PROPS, serializeMap(msg.getEnvProps()));
        body.put(SECURE_VALUES, serializeSet(msg.getSecureValues()));
        body.put(PROP_NAMES_TO_KEEP_ENV_VARS_IN, serializeSet(msg.getPropNamesToKeepEnvVarsIn()));
        body.put(DISABLE_PROPERTY_FILE_ENCRYPTION, msg.isDisablePropertyFileEncryption());
    }

    /**
     * Every field is read first and the required strings are checked afterwards, so a value that
     * getString yields as empty is rejected only at the end.
     */
    private void deserializeBody(AgentCommandMessage msg, JSONObject body) throws JSONException, MessageDeserializationException {
        msg.setPluginId(getString(body, PLUGIN_ID));
        msg.setPluginVer(getString(body, PLUGIN_VER));
        msg.setStepName(getString(body, STEP_NAME));
        msg.setWorkDirName(getString(body, WORK_DIR_NAME));
        msg.setPostProcBody(optString(body, POST_PROC_BODY));
        msg.setImpersonationToken(deserializeToken(body.optJSONObject(IMPERSONATION_TOKEN)));
        msg.setProps(deserializeMap(body.optJSONObject(PROPS)));
        msg.setOutputProps(deserializeMap(body.optJSONObject(OUTPUT_PROPS)));
        msg.setEnvProps(deserializeMap(body.optJSONObject(ENV_PROPS)));
        msg.setSecureValues(deserializeSet(body.optJSONArray(SECURE_VALUES)));
        msg.setPropNamesToKeepEnvVarsIn(deserializeSet(body.optJSONArray(PROP_NAMES_TO_KEEP_ENV_VARS_IN)));
        // A missing key defaults to false, so input without this key decodes with encryption left
        // enabled.
        msg.setDisablePropertyFileEncryption(body.optBoolean(DISABLE_PROPERTY_FILE_ENCRYPTION, false));

        if (StringUtils.isEmpty(msg.getPluginId())) {
            throw new MessageDeserializationException("pluginId invalid");
        }

        if (StringUtils.isEmpty(msg.getPluginVer())) {
            throw new MessageDeserializationException("pluginVer invalid");
        }

        if (StringUtils.isEmpty(msg.getStepName())) {
            throw new MessageDeserializationException("stepName invalid");
        }

        if (StringUtils.isEmpty(msg.getWorkDirName())) {
            throw new MessageDeserializationException("workDirName invalid");
        }
    }

    /**
     * Each token field is read with optString or optBoolean, so a token object with missing keys
     * still builds a token.
     */
    private ImpersonationToken deserializeToken(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        String user = optString(json, "user");
        String group = optString(json, "group");
        String password = optString(json, "password");
        boolean useSudo = optBoolean(json, "useSudo");

        return new ImpersonationToken(user, group, password, useSudo);
    }

    /**
     * Each key comes from the iterator's toString and each value goes through getString; a null
     * object yields a new empty, mutable HashMap.
     */
    private Map<String, String> deserializeMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        if (json == null) {
           return map;
        }

        for (@SuppressWarnings("unchecked") Iterator<Object> i = (Iterator<Object>) json.keys(); i.hasNext(); ) {
            String k = i.next().toString();
            String v = getString(json, k);
            map.put(k, v);
        }

        return map;
    }

    /**
     * A HashSet drops duplicates and does not keep order: ["a","a","b"] comes back as {a, b}.
     */
    private Set<String> deserializeSet(JSONArray json) throws JSONException {
        Set<String> set = new HashSet<String>();
        if (json == null) {
            return set;
        }

        for (int i = 0; i < json.length(); i++) {
            set.add(getString(json, i));
        }

        return set;
    }

    /**
     * Returns null for null or empty, which is why the reader must treat an absent key as empty.
     */
    private JSONObject serializeMap(Map<String, String> map) throws JSONException {
        if ((map == null) || map.isEmpty()) {
            return null;
        }

        JSONObject o = new JSONObject();

        for (Map.Entry<String, String> v : map.entrySet()) {
            o.put(v.getKey(), v.getValue());
        }

        return o;
    }

    private JSONArray serializeSet(Set<String> set) {
        if ((set == null) || set.isEmpty()) {
            return null;
        }

        JSONArray a = new JSONArray();

        for (String v : set) {
            a.put(v);
        }

        return a;
    }

    /**
     * Wraps JSONException in RuntimeException itself, while the other helpers let JSONException
     * reach the caller.
     */
    private JSONObject serializeToken(ImpersonationToken token) {
        if (token == null) {
            return null;
        }

        try {
            JSONObject o = new JSONObject();
            o.put("user", token.getUser());
            o.put("group", token.getGroup());
            o.put("password", token.getPassword());
            o.put("useSudo", token.isUseSudo());
            return o;
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
