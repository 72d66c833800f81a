/*
 * Converts an AgentCommandStateSummaryListMessage to and from a JSON array in which each element
 * is an object holding one command's id, state and state version. serialize and deserialize first
 * check the requested type, then hand off to serializeList and deserializeList, which walk the
 * elements and call serializeOne or deserializeOne for each summary. The root is a JSONArray:
 * createSerializationRoot makes an empty one and parseSerializationRoot parses one from text.
 * serialize builds and returns its own array and does not use the root or context passed in.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummary;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummaryListMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * (De)serializer for a list of command state summary objects.
 */
class TypeSerializerAgentCommandStateSummaryListMessage
        implements TypeSerializer<JSONArray> {

    /**
     * These keys are shared by serializeOne and deserializeOne, so renaming one changes both what
     * is written and what is accepted.
     */
    private static final String STATE_VERSION = "stateVersion";
    private static final String STATE = "state";
    private static final String ID = "id";

    @Override
    public JSONArray serialize(Object object, Object root,
            SerializationContext context)
            throws JSONException {

        if (object instanceof AgentCommandStateSummaryListMessage) {
            return serializeList((AgentCommandStateSummaryListMessage) object);
        }
        // Any object that is not the list message fails here with an unchecked exception. A null
        // object also ends up here, and fails with NullPointerException when its class is read.
        throw new RuntimeException("implemented type: " +
                object.getClass().getName());
    }

    @Override
    public AgentCommandStateSummaryListMessage deserialize(Class<?> type,
            Object object,
            SerializationContext context)
            throws JSONException, MessageDeserializationException {

        // Only an exact class match is accepted, so passing a subclass as type gives
        // MessageDeserializationException.
        if (type == AgentCommandStateSummaryListMessage.class) {
            return deserializeList(object);
        }
        throw new MessageDeserializationException("unsupported message type: "
                + type.getName());
    }

    @Override
    public JSONArray createSerializationRoot() {
        return new JSONArray();
    }

    @Override
    public JSONArray parseSerializationRoot(String json)
            throws JSONException {

        return new JSONArray(json);
    }

    @Override
    public List<Class<?>> getKnownTypes() {
        return Arrays.<Class<?>>asList(
                AgentCommandStateSummaryListMessage.class);
    }

    private JSONArray serializeList(AgentCommandStateSummaryListMessage list)
            throws JSONException {

        JSONArray array = new JSONArray();
        // Elements keep the list's iteration order, so array index i holds the i-th summary.
        for (AgentCommandStateSummary c : list) {
            array.put(serializeOne(c));
        }
        return array;
    }

    private JSONObject serializeOne(AgentCommandStateSummary cmd)
            throws JSONException {

        JSONObject o = new JSONObject();
        // The id and state are written as strings so deserializeOne can reverse them with
        // UUID.fromString and CommandState.valueOf. valueOf matches constant names, so the round
        // trip needs the state's toString to yield its name.
        o.put(ID, cmd.getId().toString());
        o.put(STATE, cmd.getState().toString());
        o.put(STATE_VERSION, cmd.getStateVersion());
        return o;
    }

    private AgentCommandStateSummary deserializeOne(JSONObject o)
            throws JSONException {

        AgentCommandStateSummary cmd = new AgentCommandStateSummary();
        cmd.setId(UUID.fromString(o.getString(ID)));
        cmd.setState(CommandState.valueOf(o.getString(STATE)));
        cmd.setStateVersion(o.getInt(STATE_VERSION));
        return cmd;
    }

    private AgentCommandStateSummaryListMessage deserializeList(Object object)
            throws JSONException {

        // The root must already be a JSONArray, for example one from parseSerializationRoot. Any
        // other object throws ClassCastException.
        JSONArray array = (JSONArray) object;
        AgentCommandStateSummaryListMessage list =
                new AgentCommandStateSummaryListMessage();

        for (int i = 0; i < array.length(); ++i) {
            // getJSONObject throws JSONException when an element is not an object, and one bad
            // element aborts the whole list.
            JSONObject o = array.getJSONObject(i);
            list.add(deserializeOne(o));
        }
        return list;
    }
}
