/*
 * Maps SetCommandLogStreamingModeMessage to a JSON object with one boolean field,
 * logStreamingMode, for example {"logStreamingMode":true}, and reads it back into a new message.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandLogStreamingModeMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * (De)serializer for {@link SetCommandLogStreamingModeMessage}.
 */
class TypeSerializerSetCommandLogStreamingModeMessage extends TypeSerializerBaseJSONObjectSingleType {

    private static final String LOG_STREAMING_MODE = "logStreamingMode";

    TypeSerializerSetCommandLogStreamingModeMessage() {
        super(SetCommandLogStreamingModeMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        JSONObject o = (JSONObject) root;
        o.put(LOG_STREAMING_MODE, ((SetCommandLogStreamingModeMessage) object).isLogStreamingMode());
        return o;
    }

    @Override
    public SetCommandLogStreamingModeMessage deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException {
        SetCommandLogStreamingModeMessage msg = new SetCommandLogStreamingModeMessage();
        // Only the boolean field is read; nothing nested is passed to the context, and any failure
        // surfaces as JSONException, the only checked exception this method declares.
        msg.setLogStreamingMode(getBoolean((JSONObject) root, LOG_STREAMING_MODE));
        return msg;
    }
}
