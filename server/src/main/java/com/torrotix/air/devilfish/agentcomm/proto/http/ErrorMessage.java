/*
 * Holds the fields of an agent API error answer as plain get/set pairs, plus one helper that adds
 * a single context entry. A new instance has status and requestAttempt at 0 and every other field
 * null.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An error answer of the agent API.
 */
public class ErrorMessage {
    private int status;
    private UUID errorId;
    private UUID requestId;
    private int requestAttempt;
    private String message;
    /**
     * Stays null until setContextData or addContextData is called.
     */
    private Map<String, String> contextData;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public UUID getErrorId() {
        return errorId;
    }

    public void setErrorId(UUID errorId) {
        this.errorId = errorId;
    }

    public UUID getRequestId() {
        return requestId;
    }

    public void setRequestId(UUID requestId) {
        this.requestId = requestId;
    }

    public int getRequestAttempt() {
        return requestAttempt;
    }

    public void setRequestAttempt(int requestAttempt) {
        this.requestAttempt = requestAttempt;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, String> getContextData() {
        return contextData;
    }

    public void setContextData(Map<String, String> contextData) {
        this.contextData = contextData;
    }

    /**
     * Creates a HashMap on first use. When a map was given through setContextData, the entry goes
     * into that same map, so a caller still holding it sees the change. A repeated key replaces
     * the earlier value.
     */
    public void addContextData(String key, String value) {
        if (contextData == null) {
            contextData = new HashMap<>();
        }
        contextData.put(key, value);
    }
}
