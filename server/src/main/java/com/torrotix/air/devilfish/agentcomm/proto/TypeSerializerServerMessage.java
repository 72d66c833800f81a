/*
 * Maps the server-to-server message family to and from JSON objects, with a "type" string as the
 * discriminator. serialize picks a private helper by the runtime class; the helper writes the type
 * and fields, then serializeCommon adds the optional messageId. deserialize uses the type string
 * only when asked for the base ServerMessage, and otherwise trusts the requested concrete class;
 * every read helper ends with deserializeCommon. A wrapped agent message is handed back to the
 * SerializationContext, so the nested payload goes through whichever serializer handles
 * AgentMessage. An unrecognised type string becomes an UnknownServerMessage that keeps the whole
 * object and later writes it back key by key, so unfamiliar messages pass through.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentConnectMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentDisconnectMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentMessageWrapperMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.ServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.ServerMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.UnknownServerMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class TypeSerializerServerMessage
implements TypeSerializer<JSONObject> {
    private static final String TYPE = "type";
    private static final String SERVER_INIT = "ServerInit";
    private static final String AGENT_MESSAGE_WRAPPER = "AgentMessageWrapper";
    private static final String AGENT_DISCONNECT = "AgentDisconnect";
    private static final String AGENT_CONNECT = "AgentConnect";
    private static final String AGENT_IDS = "agentIds";
    private static final String ID = "id";
    private static final String MESSAGE = "message";
    private static final String DESTINATION = "destination";
    private static final String MESSAGE_ID = "messageId";


    @Override
    public JSONObject serialize(
                    Object object,
                    Object root,
                    SerializationContext context)
    throws JSONException {
        // The root argument is ignored: each call returns a new JSONObject, and nothing is merged
        // into the object the caller passed.
        JSONObject o = new JSONObject();
        if (object instanceof AgentConnectMessage) {
            this.serializeConnect((AgentConnectMessage)object, o);
        }
        else if (object instanceof AgentDisconnectMessage) {
            this.serializeDisconnect((AgentDisconnectMessage)object, o);
        }
        else if (object instanceof AgentMessageWrapperMessage) {
            this.serializeEventWrapper((AgentMessageWrapperMessage)object, o, context);
        }
        else if (object instanceof ServerInitMessage) {
            this.serializeInitialMessage((ServerInitMessage)object, o);
        }
        else if (object instanceof UnknownServerMessage) {
            this.serializeUnknownMessage((UnknownServerMessage)object, o);
        }

        // unknown type
        else {
            // A null object also ends here, because every instanceof test is false;
            // object.getClass() then throws NullPointerException instead of this exception.
            throw new RuntimeException(
                "unimplemented type: " + object.getClass().getName());
        }

        return o;
    }


    @Override
    public ServerMessage deserialize(
                    Class<?> type,
                    Object root,
                    SerializationContext context)
    throws JSONException, MessageDeserializationException {

        JSONObject o = (JSONObject)root;
        // The type is read before the requested class is checked, so a missing "type" key throws
        // JSONException even when a concrete class is requested.
        String stype = o.getString(TYPE);

        // For the base type the string decides: "AgentConnect" goes to deserializeConnect, and any
        // unlisted string, for example "Foo", yields an UnknownServerMessage instead of an error.
        // For a concrete class the string is never compared, so asking for AgentConnectMessage on
        // a "ServerInit" object still builds an AgentConnectMessage.
        if (type == ServerMessage.class) {
            if (stype.equals(AGENT_CONNECT)) {
                return this.deserializeConnect(o);
            }
            else if (stype.equals(AGENT_DISCONNECT)) {
                return this.deserializeDisconnect(o);
            }
            else if (stype.equals(AGENT_MESSAGE_WRAPPER)) {
                return this.deserializeEventWrapper(o, context);
            }
            else if (stype.equals(SERVER_INIT)) {
                return this.deserializeInitialMessage(o);
            }
            else {
                return this.deserializeUnknownMessage(o);
            }
        }
        else if (type == AgentConnectMessage.class) {
            return this.deserializeConnect(o);
        }
        else if (type == AgentDisconnectMessage.class) {
            return this.deserializeDisconnect(o);
        }
        else if (type == AgentMessageWrapperMessage.class) {
            return this.deserializeEventWrapper(o, context);
        }
        else if (type == ServerInitMessage.class) {
            return this.deserializeInitialMessage(o);
        }
        else if (type == UnknownServerMessage.class) {
            return this.deserializeUnknownMessage(o);
        }

        // unimplemented type
        else {
            // Reached only for a class outside getKnownTypes; the exception text reports the JSON
            // type string, not the requested class.
            throw new RuntimeException(
                "unimplemented message type: " + stype);
        }
    }


    @Override
    public List<Class<?>> getKnownTypes() {
        // These six classes are exactly the ones deserialize accepts; a class added to one place
        // and not the other is either never routed here or ends in the RuntimeException.
        return
            Arrays.asList(
                ServerMessage.class,
                AgentConnectMessage.class,
                AgentDisconnectMessage.class,
                AgentMessageWrapperMessage.class,
                ServerInitMessage.class,
                UnknownServerMessage.class);
    }


    @Override
    public JSONObject createSerializationRoot() {
        return new JSONObject();
    }


    @Override
    public JSONObject parseSerializationRoot(String json)
    throws JSONException {
        // Malformed text throws JSONException from the JSONObject constructor.
        return new JSONObject(json);
    }


    private void serializeEventWrapper(
                    AgentMessageWrapperMessage msg,
                    JSONObject object,
                    SerializationContext context)
    throws JSONException {
        object.put(TYPE, AGENT_MESSAGE_WRAPPER);
        // The destination is written as its raw ID string; reading it back checks it with
        // AgentId.isAgentId.
        object.put(DESTINATION, msg.getDestination().getId());
        // The nested agent message is serialized through the context; the Object cast fixes the
        // put(String, Object) overload whatever type context.serialize declares.
        object.put(MESSAGE, (Object) context.serialize(msg.getMessage()));
        this.serializeCommon(msg, object);
    }


    private void serializeInitialMessage(
                    ServerInitMessage msg,
                    JSONObject object)
    throws JSONException {
        object.put(TYPE, SERVER_INIT);
        object.put(ID, msg.getId().getId());
        this.serializeCommon(msg, object);
    }


    private void serializeConnect(
                    AgentConnectMessage msg,
                    JSONObject object)
    throws JSONException {
        object.put(TYPE, AGENT_CONNECT);
        this.serializeAgentIdList(msg.getAgentIds(), object);
        this.serializeCommon(msg, object);
    }


    private void serializeDisconnect(
                    AgentDisconnectMessage msg,
                    JSONObject object)
    throws JSONException {
        object.put(TYPE, AGENT_DISCONNECT);
        this.serializeAgentIdList(msg.getAgentIds(), object);
        this.serializeCommon(msg, object);
    }


    private void serializeAgentIdList(
                    List<AgentId> list,
                    JSONObject object)
    throws JSONException {
        // A null or empty list writes no agentIds key, and deserializeAgentIdList then returns
        // null, so an empty list comes back as null.
        if ((list == null) || list.isEmpty()) {
            return;
        }
        JSONArray array = new JSONArray();

        for (AgentId id : list) {
            array.put(id.getId());
        }

        object.put(AGENT_IDS, array);
    }


    private void serializeUnknownMessage(
                    UnknownServerMessage msg,
                    JSONObject o)
    throws JSONException {
        // Every key of the kept original object is copied first; then the stored type and, if set,
        // the messageId overwrite theirs. For example, a stored {"type":"Foo","x":1} comes out
        // with x = 1 and the type taken from msg.getType().
        JSONObject m = msg.getMessage();
        Iterator<String> i = m.keys();
        while (i.hasNext()) {
            String k = i.next();
            o.put(k, m.get(k));
        }
        o.put(TYPE, msg.getType().toString());
        this.serializeCommon(msg, o);
    }


    private AgentMessageWrapperMessage deserializeEventWrapper(
                    JSONObject object,
                    SerializationContext context)
    throws JSONException, MessageDeserializationException {
        AgentMessageWrapperMessage msg = new AgentMessageWrapperMessage();
        // The destination is required: a missing key throws JSONException, and an ID that fails
        // validation throws MessageDeserializationException.
        String dest = object.getString(DESTINATION);
        msg.setDestination(this.deserializeAgentId(dest));
        // The payload is always read as an AgentMessage through the context; a missing "message"
        // key makes object.get throw JSONException.
        msg.setMessage(
            context.deserialize(
                AgentMessage.class, object.get(MESSAGE)));
        this.deserializeCommon(msg, object);
        return msg;
    }


    private AgentConnectMessage deserializeConnect(
                    JSONObject object)
    throws JSONException, MessageDeserializationException {
        AgentConnectMessage msg = new AgentConnectMessage();
        msg.setAgentIds(this.deserializeAgentIdList(object));
        this.deserializeCommon(msg, object);
        return msg;
    }


    private AgentDisconnectMessage deserializeDisconnect(
                    JSONObject object)
    throws JSONException, MessageDeserializationException {
        AgentDisconnectMessage msg = new AgentDisconnectMessage();
        msg.setAgentIds(this.deserializeAgentIdList(object));
        this.deserializeCommon(msg, object);
        return msg;
    }


    private ServerInitMessage deserializeInitialMessage(
                    JSONObject object)
    throws JSONException, MessageDeserializationException {
        ServerInitMessage msg = new ServerInitMessage();
        String id = object.getString(ID);
        // The ID is validated before a ServerId is built, and the error names the rejected value.
        if (!ServerId.isServerId(id)) {
            throw new MessageDeserializationException(
                "invalid server ID: " + id);
        }
        msg.setId(new ServerId(id));
        this.deserializeCommon(msg, object);
        return msg;
    }


    private List<AgentId> deserializeAgentIdList(JSONObject object)
    throws JSONException, MessageDeserializationException {
        // A missing key gives null, not an empty list; a present key that is not an array makes
        // getJSONArray throw. Each element is validated, so one bad ID fails the whole message.
        if (!object.has(AGENT_IDS)) {
            return null;
        }
        List<AgentId> list = new ArrayList<AgentId>();
        JSONArray array = object.getJSONArray(AGENT_IDS);

        for (int i = 0; i < array.length(); i++) {
            String id = array.getString(i);
            list.add(this.deserializeAgentId(id));
        }

        return list;
    }


    private AgentId deserializeAgentId(String id)
    throws MessageDeserializationException {
        // Checking before construction turns a malformed ID into a MessageDeserializationException
        // that names the offending string.
        if (!AgentId.isAgentId(id)) {
            throw new MessageDeserializationException(
                "invalid agent endpoint ID: " + id);
        }
        return new AgentId(id);
    }


    private ServerMessage deserializeUnknownMessage(JSONObject o)
    throws JSONException {
        UnknownServerMessage msg = new UnknownServerMessage();
        msg.setType(o.getString(TYPE));
        // The whole object is kept, type and messageId included, so serializeUnknownMessage can
        // write back every field it had.
        msg.setMessage(o);
        this.deserializeCommon(msg, o);
        return msg;
    }


    private void serializeCommon(
                    ServerMessage msg,
                    JSONObject object)
    throws JSONException {
        String mid = msg.getMessageId();
        if (mid != null) {
            object.put(MESSAGE_ID, mid);
        }
    }


    private void deserializeCommon(
                    ServerMessage msg,
                    JSONObject object) {
        // The messageId is optional; when it is absent the setter is not called, and the message
        // keeps whatever value it was created with.
        String mid = object.optString(MESSAGE_ID, null);
        if (mid != null) {
            msg.setMessageId(mid);
        }
    }
}
