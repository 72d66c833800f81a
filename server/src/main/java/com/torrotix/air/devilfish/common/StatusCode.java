package com.torrotix.air.devilfish.common;

/**
 * Status carried by every message of the messaging container; equal by value on both ends of a
 * serialized message.
 */
public enum StatusCode {

    INITIAL(0, "Initial"),
    SUCCESS(200, "Success"),
    APP_NOT_FOUND(404, "App not found"),
    DIALOGUE_NOT_FOUND(410, "Dialogue not found"),
    DIALOGUE_DOES_NOT_MATCH_APP(409, "Dialogue does not match app"),
    REQUEST_MSG_TYPE_MISSING(400, "Request message type missing"),
    UNSUPPORTED_MESSAGE_TYPE(415, "Unsupported message type"),
    INTERNAL_SERVER_ERROR(500, "Internal server error");

    private final int code;
    private final String message;

    private StatusCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ":" + message;
    }
}
