package com.torrotix.air.devilfish.agentcomm.proto;

import java.util.List;

import org.codehaus.jettison.json.JSONException;

/**
 * Reads and writes the JSON form (of root type T) of the message types it knows.
 */
interface TypeSerializer<T> {

    T serialize(Object object, Object root, SerializationContext context) throws JSONException;

    Object deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException;

    T createSerializationRoot();

    T parseSerializationRoot(String json) throws JSONException;

    List<Class<?>> getKnownTypes();
}
