package com.torrotix.air.devilfish.agentcomm.proto;

/**
 * Lets a type serializer hand nested values to the serializers of their types.
 */
public interface SerializationContext {

    <T> T serialize(Object o);

    <T> T deserialize(Class<T> type, Object root) throws MessageDeserializationException;
}
