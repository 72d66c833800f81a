/*
 * Converts protocol message objects to and from JSON text by looking up a type serializer for each
 * class. The constructor registers every serializer under each class it reports from
 * getKnownTypes. Lookups match the exact runtime class, so a subclass of a registered type is not
 * found. Each top-level serialize or deserialize call creates a new Context, and nested
 * serializers call back into that Context so nested values use the same registry. JSON errors
 * surface as RuntimeException when writing and as MessageDeserializationException when reading.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;

public class ProtocolSerializer {

    /**
     * Keyed by exact class; when a later serializer claims a class that is already present,
     * HashMap.put replaces the earlier one.
     */
    private final Map<Class<?>, TypeSerializer<?>> serializers;

    public ProtocolSerializer() {
        super();

        serializers = new HashMap<Class<?>, TypeSerializer<?>>();

        // Order matters only when two serializers list the same class, since the last one
        // registered wins.
        addSerializer(new TypeSerializerAgentMessage());
        addSerializer(new TypeSerializerSetAgentCommTestResultMessage());

        addSerializer(new TypeSerializerAgentCommandStateSummaryListMessage());
        addSerializer(new TypeSerializerAgentCommandMessage());
        addSerializer(new TypeSerializerServerMessage());
        addSerializer(new TypeSerializerSetCommandOutcomeMessage());
        addSerializer(new TypeSerializerSetCommandOutcomeConflictMessage());
        addSerializer(new TypeSerializerSetCommandStateMessage());
        addSerializer(new TypeSerializerSetCommandStateConflictMessage());
        addSerializer(new TypeSerializerSetAgentPropertiesMessage());
        addSerializer(new TypeSerializerSetCommandLogStreamingModeMessage());
        addSerializer(new TypeSerializerAgentFeatures());
        addSerializer(new TypeSerializerErrorMessage());
        addSerializer(new TypeSerializerAgentRelayInfo());
    }

    public String serialize(Object o) {
        try {
            TypeSerializer<?> ser = getSerializer(o.getClass());
            // The serializer creates its own root, fills it, and the root's toString is the JSON
            // text; a null message fails at getClass with NullPointerException.
            return ser.serialize(o, ser.createSerializationRoot(), new Context()).toString();
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public <T> T deserialize(Class<T> type, String json) throws MessageDeserializationException {
        try {
            TypeSerializer<?> ser = getSerializer(type);
            // parseSerializationRoot turns the text into the serializer's root structure;
            // type.cast throws ClassCastException if the serializer returns an object of another
            // type.
            return type.cast(ser.deserialize(type, ser.parseSerializationRoot(json), new Context()));
        }
        catch (JSONException e) {
            throw new MessageDeserializationException(e);
        }
    }

    private void addSerializer(TypeSerializer<?> serializer) {
        for (Class<?> t : serializer.getKnownTypes()) {
            serializers.put(t, serializer);
        }
    }

    /**
     * Entry point for nested values coming through Context: with a null root the serializer's own
     * root is created, otherwise the caller's root is filled; the result is cast to the runtime
     * class of that root.
     */
    @SuppressWarnings("unchecked")
    protected <T> T serializeToJsonType(Object o, T root, SerializationContext context) {
        try {
            TypeSerializer<?> ser = getSerializer(o.getClass());
            if (root == null) {
                root = (T) ser.createSerializationRoot();
            }
            Class<?> rootType = root.getClass();
            return (T) rootType.cast(ser.serialize(o, root, context));
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    protected <T> T deserializeFromJsonType(Class<T> type, Object root, SerializationContext context) throws MessageDeserializationException {
        try {
            TypeSerializer<?> ser = getSerializer(type);
            return type.cast(ser.deserialize(type, root, context));
        }
        catch (JSONException e) {
            throw new MessageDeserializationException(e);
        }
    }

    /**
     * Throws instead of returning null, so an unregistered class fails at the first call and the
     * message names it.
     */
    protected TypeSerializer<?> getSerializer(Class<?> type) {
        TypeSerializer<?> ser = serializers.get(type);
        if (ser == null) {
            throw new RuntimeException("no serializer for type: " + type.getName());
        }
        return ser;
    }

    /**
     * Non-static so it can reach the enclosing registry; one instance is passed down through every
     * nested call of a single top-level operation.
     */
    class Context implements SerializationContext {
        @Override
        public <T> T serialize(Object o) {
            return serializeToJsonType(o, null, this);
        }

        @Override
        public <T> T deserialize(Class<T> type, Object root) throws MessageDeserializationException {
            return deserializeFromJsonType(type, root, this);
        }
    }
}
