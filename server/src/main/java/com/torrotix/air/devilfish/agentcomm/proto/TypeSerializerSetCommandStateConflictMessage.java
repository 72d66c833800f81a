/*
 * Writes the actual state of a SetCommandStateConflictMessage and the version of that state into
 * the given JSON object, and reads them back. The state travels as its constant name, so
 * deserialize throws IllegalArgumentException for a name CommandState does not define. Serialize
 * needs actualState to be set, because name() is called on it.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandStateConflictMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * (De)serializer for {@link SetCommandStateConflictMessage}.
 */
class TypeSerializerSetCommandStateConflictMessage extends TypeSerializerBaseJSONObjectSingleType {

    /**
     * These keys are package-visible rather than private, so other classes in this package can
     * refer to them.
     */
    static final String ACTUAL_STATE = "actualState";
    static final String ACTUAL_STATE_VERSION = "actualStateVersion";

    TypeSerializerSetCommandStateConflictMessage() {
        super(SetCommandStateConflictMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        SetCommandStateConflictMessage msg = (SetCommandStateConflictMessage) object;
        JSONObject o = (JSONObject) root;
        o.put(ACTUAL_STATE, msg.getActualState().name());
        o.put(ACTUAL_STATE_VERSION, msg.getActualStateVersion());
        return o;
    }

    @Override
    public SetCommandStateConflictMessage deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException {
        JSONObject o = (JSONObject) root;
        SetCommandStateConflictMessage msg = new SetCommandStateConflictMessage();
        // valueOf matches exactly, so the case must agree: "done" fails where "DONE" works.
        msg.setActualState(CommandState.valueOf(getString(o, ACTUAL_STATE)));
        msg.setActualStateVersion(getInt(o, ACTUAL_STATE_VERSION));
        return msg;
    }
}
