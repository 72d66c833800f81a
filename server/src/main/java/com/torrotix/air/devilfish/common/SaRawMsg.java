/*
 * Keeps a snapshot of an outgoing message's identity, routing and properties, taken once by the
 * constructor, so it can be serialized and later turned back into an incoming message. Identity is
 * the message id alone: equals and hashCode look at nothing else.
 */
package com.torrotix.air.devilfish.common;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The wire form of a container message: addresses, app, dialogue, type, status and properties,
 * serialized as a whole by the transports and the message stores.
 */
public class SaRawMsg implements Serializable {
    /**
     * Kept fixed so that messages serialized earlier, for example into a message store, still
     * deserialize; changing it makes them unreadable.
     */
    private static final long serialVersionUID = 1L;

    private final UUID id;
    private final StatusCode statusCode;
    private final UUID dialogueId;
    private final String appName;
    private final String type;
    /**
     * Unlike the other fields this is not final, because setFromUrl may replace the sender address
     * after construction.
     */
    private URI fromUrl;
    private final URI toUrl;

    /** Message properties, copied by {@link SaMessage} when an incoming message is built. */
    @SuppressWarnings("rawtypes")
    final Map props = new HashMap();

    @SuppressWarnings("unchecked")
    public SaRawMsg(SaOutgoingMsg msg) {
        this.id = msg.getId();
        this.statusCode = msg.getStatusCode();
        this.dialogueId = msg.getDialogueId();
        this.appName = msg.getAppName();
        this.type = msg.getType();
        this.fromUrl = msg.getFromUrl();
        this.toUrl = msg.getToUrl();
        // Copies each property into props once, at construction; properties set on the outgoing
        // message afterwards do not reach this copy.
        for (String name : msg.getPropertyNames()) {
            props.put(name, msg.getProperty(name));
        }
    }

    public UUID getId() {
        return id;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public UUID getDialogueId() {
        return dialogueId;
    }

    public String getAppName() {
        return appName;
    }

    public String getType() {
        return type;
    }

    public URI getFromUrl() {
        return fromUrl;
    }

    public void setFromUrl(URI fromUrl) {
        this.fromUrl = fromUrl;
    }

    public URI getToUrl() {
        return toUrl;
    }

    @Override
    public boolean equals(Object o) {
        // Two messages with the same id are equal even if every other field differs, so a set or
        // map of messages keeps one entry per id.
        return o instanceof SaRawMsg && id.equals(((SaRawMsg) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "SaRawMsg [id: " + id + ", app: " + appName + ", type: " + type + ", code: " + statusCode
                + ", dialogue: " + dialogueId + ", from: " + fromUrl + ", to: " + toUrl + "]";
    }
}
