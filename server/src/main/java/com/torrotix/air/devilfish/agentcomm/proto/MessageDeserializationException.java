/*
 * A checked exception for a received message that cannot be read, carrying either a text reason or
 * the underlying cause.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

/**
 * A received message could not be read.
 */
public class MessageDeserializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessageDeserializationException(String message) {
        super(message);
    }

    public MessageDeserializationException(Throwable cause) {
        super(cause);
    }
}
