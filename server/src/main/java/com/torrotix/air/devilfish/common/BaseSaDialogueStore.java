/*
 * Creates dialogues and leaves their persistence to the subclass's storeDialogue. Both
 * createDialogue overloads build a SaDialogue bound to this store, store it, then report its id to
 * the tracer from DevilfishPerfTracerLookup. createTransientDialogue builds a dialogue with no
 * listener and neither stores nor reports it. The protected helpers let subclasses read or rebind
 * a dialogue's store, and build dialogues for another store without storing or tracing them.
 */
package com.torrotix.air.devilfish.common;

import com.torrotix.air.devilfish.DevilfishPerfTracerLookup;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * BaseSaDialogueStore creates dialogues and notifies the
 * DevilfishPerfTracer of new dialogues being created. Subclasses are
 * responsible for storage.
 *
 */
public abstract class BaseSaDialogueStore implements SaDialogueStore {
    private static final Logger log = Logger.getLogger(BaseSaDialogueStore.class);
    /*
     * (non-Javadoc)
     *
     * @see com.torrotix.air.devilfish.common.SaDialogueStore#createDialogue(java
     * .net.URI, java.lang.String,
     * com.torrotix.air.devilfish.common.SaDialogueEventListener)
     */
    public SaDialogue createDialogue(URI toUrl, String appName,
            SaDialogueEventListener listener) throws IOException {
        SaDialogue dialogue = new SaDialogue(this, toUrl, appName, listener);
        if (log.isDebugEnabled()) {
            log.debug(String.format("DialogueStore.createDialogue() toUrl: %s, appName: %s, id: %s",
                    toUrl, appName, dialogue.getDialogueId()));
        }
        // Storing comes before the tracer call, so if storeDialogue throws IOException the tracer
        // never hears of the dialogue and the exception reaches the caller.
        storeDialogue(dialogue);
        DevilfishPerfTracerLookup.get().didCreateDialogue(dialogue.getDialogueId());

        return dialogue;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torrotix.air.devilfish.common.SaDialogueStore#createDialogue(java
     * .net.URI, java.lang.String,
     * com.torrotix.air.devilfish.common.SaDialogueEventListener,
     * java.util.UUID)
     */
    public SaDialogue createDialogue(URI toUrl, String appName, SaDialogueEventListener listener, UUID dialogueId)
            throws IOException{
        SaDialogue dialogue = new SaDialogue(this, toUrl, appName, listener, dialogueId);
        if (log.isDebugEnabled()) {
            log.debug(String.format("DialogueStore.createDialogue() toUrl: %s, appName: %s, id: %s",
                    toUrl, appName, dialogueId));
        }
        storeDialogue(dialogue);
        // The tracer is given the id read back from the dialogue, while the debug line above logs
        // the id that was passed in.
        DevilfishPerfTracerLookup.get().didCreateDialogue(dialogue.getDialogueId());

        return dialogue;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torrotix.air.devilfish.common.SaDialogueStore#
     * createTransientDialogue(java.net.URI, java.lang.String, java.util.UUID)
     */
    public SaDialogue createTransientDialogue(URI toUrl, String appName, UUID dialogueId)
            throws IOException {
        // The null listener and the trailing true are what set this apart from the stored
        // overloads.
        SaDialogue dialogue = new SaDialogue(this, toUrl, appName, null, dialogueId, true);
        if (log.isDebugEnabled()) {
            log.debug(String.format("DialogueStore.createTransientDialogue() toUrl: %s, appName: %s, id: %s",
                            toUrl, appName, dialogueId));
        }
        // Returned without storeDialogue or a tracer call, so no store built on this class holds
        // it.
        return dialogue;
    }

    protected SaDialogueStore getDialogueStore(SaDialogue dialogue) {
        return dialogue.getDialogueStore();
    }

    protected void setDialogueStore(SaDialogue dialogue, SaDialogueStore dialogueStore) {
        dialogue.setDialogueStore(dialogueStore);
    }

    /**
     * Builds a dialogue bound to the given store, which need not be this one, and does not store
     * it or notify the tracer.
     */
    protected SaDialogue createSaDialogue(SaDialogueStore dialogueStore, URI toUrl, String appName,
        SaDialogueEventListener listener) {
        return new SaDialogue(dialogueStore, toUrl, appName, listener);
    }

    protected SaDialogue createSaDialogue(SaDialogueStore dialogueStore, URI toUrl, String appName,
        SaDialogueEventListener listener, UUID dialogueId) {
        return new SaDialogue(dialogueStore, toUrl, appName, listener, dialogueId);
    }
}
