package com.torrotix.ubuild.preflight.json.marshaller;

/**
 * Thrown when JSON does not have the form a marshaller expects.
 */
public class JsonFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public JsonFormatException(String message) {
        super(message);
    }
}
