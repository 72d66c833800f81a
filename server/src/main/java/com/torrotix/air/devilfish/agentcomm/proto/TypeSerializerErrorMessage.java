/*
 * Converts an ErrorMessage to and from a flat JSON object, writing into the root the caller passes
 * in rather than building a new one. UUIDs travel as strings, and the status, error ID and message
 * text are required when reading, because the get methods throw JSONException if a key is missing.
 * The request ID, attempt count and context data are optional in both directions.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.ErrorMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class TypeSerializerErrorMessage
extends TypeSerializerBaseJSONObjectSingleType {
    private static final String REQUEST_ATTEMPT =
        "requestAttempt";
    private static final String CONTEXT_DATA =
        "contextData";
    private static final String MESSAGE =
        "message";
    private static final String REQUEST_ID =
        "requestId";
    private static final String ERROR_ID =
        "errorId";
    private static final String STATUS =
        "status";


    TypeSerializerErrorMessage() {
        super(ErrorMessage.class);
    }


    @Override
    public JSONObject serialize(
                    Object object,
                    Object root,
                    SerializationContext context)
    throws JSONException {
        // Both casts assume the caller passes an ErrorMessage and a JSONObject root; anything else
        // fails with ClassCastException.
        ErrorMessage msg = (ErrorMessage)object;
        JSONObject o = (JSONObject)root;
        o.put(STATUS, msg.getStatus());
        o.put(ERROR_ID, msg.getErrorId().toString());
        if (msg.getRequestId() != null) {
            o.put(REQUEST_ID, msg.getRequestId().toString());
        }
        // An attempt count of 0 is treated as unset and not written; on reading, optInt returns 0
        // for a missing key, so the value survives a round trip.
        if (msg.getRequestAttempt() != 0) {
            o.put(REQUEST_ATTEMPT, msg.getRequestAttempt());
        }
        o.put(MESSAGE, msg.getMessage());

        Map<String, String> contextData = msg.getContextData();
        if (contextData != null) {
            o.put(CONTEXT_DATA, new JSONObject(contextData));
        }

        return o;
    }


    @Override
    public ErrorMessage deserialize(
                    Class<?> type,
                    Object root,
                    SerializationContext context)
    throws JSONException, MessageDeserializationException {
        ErrorMessage msg = new ErrorMessage();
        JSONObject o = (JSONObject)root;
        msg.setStatus(o.getInt(STATUS));
        msg.setErrorId(UUID.fromString(o.getString(ERROR_ID)));

        // The null default tells an absent request ID apart from a present one; a present but
        // malformed value makes UUID.fromString throw IllegalArgumentException.
        String rid = o.optString(REQUEST_ID, null);
        if (rid != null) {
            msg.setRequestId(UUID.fromString(rid));
        }

        msg.setRequestAttempt(o.optInt(REQUEST_ATTEMPT));
        msg.setMessage(o.getString(MESSAGE));
        // An empty HashMap is set before any entries are read, so a message with no contextData
        // key still gets a map set here; the entries found are then added one by one.
        msg.setContextData(new HashMap<String, String>());
        JSONObject cd = o.optJSONObject(CONTEXT_DATA);
        if (cd != null) {
            Iterator<?> i = cd.keys();
            while (i.hasNext()) {
                String k = i.next().toString();
                String v = cd.getString(k);
                msg.addContextData(k, v);
            }
        }

        return msg;
    }
}
