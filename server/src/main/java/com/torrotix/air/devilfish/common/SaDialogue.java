/*
 * A serializable conversation record holding an id, a target URI, an app name, a string state,
 * named serializable attributes and a listener. It keeps a non-serialized reference to the store
 * that persists it. store and delete go through that reference, which stores set again on store
 * and load. State and attributes are accessed under the dialogue's own lock.
 */
package com.torrotix.air.devilfish.common;

import com.torrotix.integration.origami.commons.util.ObjectUtil;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SaDialogue implements Serializable {
    private static final long serialVersionUID = 1L;

    // ================================================================================
    // Members
    // ================================================================================

    private UUID dialogueId;
    private URI toUrl;
    private String appName;
    /**
     * Each new dialogue starts in state "NEW"; a state is any string set by callers.
     */
    private String state = "NEW";
    /**
     * Values must be Serializable because the whole map is written along with the dialogue by the
     * file store.
     */
    private Map<String, Serializable> name2obj = new HashMap<String, Serializable>();
    /**
     * Serialized with the dialogue, which SaDialogueEventListener allows by extending
     * Serializable.
     */
    private SaDialogueEventListener listener;
    private boolean transientDialogue;

    // Not serialized; the store sets itself again when the dialogue is stored or loaded.
    private transient SaDialogueStore dialogueStore;

    // ================================================================================
    // Public
    // ================================================================================

    protected SaDialogue(
        SaDialogueStore dialogueStore,
        URI toUrl,
        String appName,
        SaDialogueEventListener listener) {
        // Gives the dialogue a fresh random id, so dialogues made this way never share an id.
        this(dialogueStore, toUrl, appName, listener, UUID.randomUUID());
    }

    protected SaDialogue(
        SaDialogueStore dialogueStore,
        URI toUrl,
        String appName,
        SaDialogueEventListener listener,
        UUID dialogueId) {
        // Dialogues built with an explicit id are not transient.
        this(dialogueStore, toUrl, appName, listener, dialogueId, false);
    }

    protected SaDialogue(
            SaDialogueStore dialogueStore,
            URI toUrl,
            String appName,
            SaDialogueEventListener listener,
            UUID dialogueId,
            boolean transientDialogue) {
        this.dialogueStore = dialogueStore;

        this.dialogueId = dialogueId;
        this.toUrl = toUrl;
        this.appName = appName;
        this.listener = listener;
        this.transientDialogue = transientDialogue;
    }
    
    public UUID getDialogueId() {
        return dialogueId;
    }

    public URI getToUrl() {
        return toUrl;
    }

    public String getAppName() {
        return appName;
    }

    public synchronized String getState() {
        return state;
    }

    public synchronized void setState(String state) {
        this.state = state;
    }

    public synchronized void setAttribute(String name, Serializable value) {
        name2obj.put(name, value);
    }

    public synchronized Serializable getAttribute(String name) {
        return name2obj.get(name);
    }

    public SaDialogueEventListener getListener() {
        return listener;
    }

    protected SaDialogueStore getDialogueStore() {
        return dialogueStore;
    }

    protected void setDialogueStore(SaDialogueStore dialogueStore) {
        this.dialogueStore = dialogueStore;
    }

    /**
     * Throws when no store is bound, for example on a dialogue that was deserialized without going
     * through a store.
     */
    public void delete() throws IOException {
        if (dialogueStore != null) {
            dialogueStore.removeDialogue(getDialogueId());
        }
        else {
            throw new IOException("Unable to delete. No SaDialogStore found.");
        }
    }

    /**
     * Transient dialogues are skipped here as well as inside the store implementations.
     */
    public void store() throws IOException {
        if (!isTransientDialogue()) {
            getDialogueStore().storeDialogue(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof SaDialogue) {
            SaDialogue other = (SaDialogue) o;
            // Two dialogues are equal when both the app name and the id match, with null-aware
            // comparison. Here an identical id under a different app name counts as a different
            // dialogue.
            result = ObjectUtil.isEqual(getAppName(), other.getAppName())
                && ObjectUtil.isEqual(getDialogueId(), other.getDialogueId());
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SaDialogue(id: ").append(getDialogueId());
        sb.append(")");
        return sb.toString();
    }

    /**
     * Synchronized although the flag is set only in the constructor.
     */
    public synchronized boolean isTransientDialogue() {
        return transientDialogue;
    }
}
