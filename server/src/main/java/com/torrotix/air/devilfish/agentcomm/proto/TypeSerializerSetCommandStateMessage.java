/*
 * Writes a SetCommandStateMessage, which is a state change guarded by the expected state and
 * version, into the given JSON object and reads it back. Both states travel as CommandState
 * constant names and come back through valueOf. Both must therefore be set when serializing, and
 * both must name an existing constant when deserializing.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandStateMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * (De)serializer for {@link SetCommandStateMessage}.
 */
class TypeSerializerSetCommandStateMessage extends TypeSerializerBaseJSONObjectSingleType {

    private static final String EXPECT_STATE = "expectState";
    private static final String EXPECT_VERSION = "expectVersion";
    private static final String UPDATE_STATE = "updateState";

    TypeSerializerSetCommandStateMessage() {
        super(SetCommandStateMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        SetCommandStateMessage msg = (SetCommandStateMessage) object;
        JSONObject o = (JSONObject) root;
        o.put(EXPECT_STATE, msg.getExpectState().name());
        o.put(EXPECT_VERSION, msg.getExpectVersion());
        o.put(UPDATE_STATE, msg.getUpdateState().name());
        return o;
    }

    @Override
    public SetCommandStateMessage deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException {
        JSONObject o = (JSONObject) root;
        SetCommandStateMessage msg = new SetCommandStateMessage();
        msg.setExpectState(CommandState.valueOf(getString(o, EXPECT_STATE)));
        // The expected state, this version and the update state are written on every call, with no
        // optional keys, so all three are read back unconditionally.
        msg.setExpectVersion(getInt(o, EXPECT_VERSION));
        msg.setUpdateState(CommandState.valueOf(getString(o, UPDATE_STATE)));
        return msg;
    }
}
