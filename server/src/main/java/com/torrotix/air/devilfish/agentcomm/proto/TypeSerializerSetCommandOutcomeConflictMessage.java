/*
 * Writes SetCommandOutcomeConflictMessage as a JSON object holding the actual command state, by
 * its enum constant name, and that state's version number. It reuses the field names declared by
 * TypeSerializerSetCommandStateConflictMessage, so both conflict messages share one layout.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandOutcomeConflictMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * (De)serializer for {@link SetCommandOutcomeConflictMessage}.
 */
class TypeSerializerSetCommandOutcomeConflictMessage extends TypeSerializerBaseJSONObjectSingleType {

    TypeSerializerSetCommandOutcomeConflictMessage() {
        super(SetCommandOutcomeConflictMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        SetCommandOutcomeConflictMessage msg = (SetCommandOutcomeConflictMessage) object;
        JSONObject o = (JSONObject) root;
        // The state is written with name(), so reading it back with valueOf gives the same
        // constant.
        o.put(TypeSerializerSetCommandStateConflictMessage.ACTUAL_STATE, msg.getActualState().name());
        o.put(TypeSerializerSetCommandStateConflictMessage.ACTUAL_STATE_VERSION, msg.getActualStateVersion());
        return o;
    }

    @Override
    public SetCommandOutcomeConflictMessage deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException {
        JSONObject o = (JSONObject) root;
        SetCommandOutcomeConflictMessage msg = new SetCommandOutcomeConflictMessage();
        // valueOf throws IllegalArgumentException for text that names no CommandState constant.
        // That exception is not a JSONException and is not wrapped here, so it reaches the caller
        // unchecked.
        msg.setActualState(CommandState.valueOf(getString(o, TypeSerializerSetCommandStateConflictMessage.ACTUAL_STATE)));
        msg.setActualStateVersion(getInt(o, TypeSerializerSetCommandStateConflictMessage.ACTUAL_STATE_VERSION));
        return msg;
    }
}
