/*
 * Common base for messages bound to a dialogue, holding an id, a status code, from and to URIs, a
 * type and a map of named properties. One constructor copies these from a raw message and keeps
 * its id. The other takes fresh values and assigns a new random id. getAppName and getDialogueId
 * read through the dialogue, so they need one.
 */
package com.torrotix.air.devilfish.common;

import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class SaMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(SaMessage.class);

    // ================================================================================
    // Members
    // ================================================================================

    private UUID msgId = null;
    private StatusCode code = null;
    private SaDialogue dialogue = null;
    private URI fromUrl = null;
    private URI toUrl = null;
    private String type = null;
    /**
     * Declared with Object values although the class is Serializable, so serializing a message
     * works only when every property value is itself serializable.
     */
    private Map<String, Object> props = new HashMap<String, Object>();

    // ================================================================================
    // Public
    // ================================================================================

    protected SaMessage() {
    }

    public SaMessage(StatusCode code, SaDialogue dialogue, SaRawMsg msg) {
        // The raw message's id is reused, so the message and its raw form share one id.
        this.msgId = msg.getId();
        this.code = code;
        this.dialogue = dialogue;
        this.fromUrl = msg.getFromUrl();
        this.toUrl = msg.getToUrl();
        this.type = msg.getType();

        // Reads the raw message's property map directly and copies its entries one by one. The
        // values themselves are shared, not copied.
        @SuppressWarnings("unchecked")
        Set<String> keys = msg.props.keySet();
        for (String key : keys) {
            props.put(key, msg.props.get(key));
        }

        if (log.isTraceEnabled()) {
            log.trace("SaMessage.init(): " + this.toString());
        }
    }

    public SaMessage(StatusCode code, SaDialogue dialogue, URI fromUri, URI toUri, String type) {
        // A new random id, so messages built this way never share the id of an existing raw
        // message.
        this.msgId = UUID.randomUUID();
        this.code = code;
        this.dialogue = dialogue;
        this.fromUrl = fromUri;
        this.toUrl = toUri;
        this.type = type;

        if (log.isTraceEnabled()) {
            log.trace("SaMessage.init(): " + this.toString());
        }
    }

    public UUID getId() {
        return msgId;
    }

    public StatusCode getStatusCode() {
        return code;
    }

    public SaDialogue getDialogue() {
        return dialogue;
    }

    public URI getFromUrl() {
        return fromUrl;
    }

    public URI getToUrl() {
        return toUrl;
    }

    /**
     * The app name is taken from the dialogue, which must not be null.
     */
    public String getAppName() {
        return dialogue.getAppName();
    }

    public String getType() {
        return type;
    }

    /**
     * Like getAppName, this needs a non-null dialogue.
     */
    public UUID getDialogueId() {
        return dialogue.getDialogueId();
    }

    public void setProperty(String name, Object value) {
        props.put(name, value);
    }

    public Object getProperty(String name) {
        return props.get(name);
    }

    public Set<String> getPropertyNames() {
        // A read-only view that reflects later calls to setProperty.
        return Collections.unmodifiableSet(props.keySet());
    }

    @Override
    public String toString() {
        // Omits the id and the properties; the dialogue part prints only its id.
        StringBuilder sb = new StringBuilder(getClass().getName());
        sb.append(" [code: ").append(code);
        sb.append(", dialogue: ").append(dialogue);
        sb.append(", fromUrl: ").append(fromUrl);
        sb.append(", toUrl: ").append(toUrl);
        sb.append(", type: ").append(type).append("]");

        return sb.toString();
    }
}
