package com.torrotix.air.devilfish.common;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Holds the message sender and dialogue store that the app registry sets before calling
 * initialize. Subclasses reach them through the protected getters.
 */
public abstract class BaseSaApp
    implements
        SaApp {
    private static final Logger log = Logger.getLogger(BaseSaApp.class);

    private SaMessageSender messageSender;

    private SaDialogueStore dialogueStore;

    /* (non-Javadoc)
     * @see com.torrotix.air.devilfish.common.SaApp#setMessageSender(com.torrotix.air.devilfish.common.SaMessageSender)
     */
    public void setMessageSender(SaMessageSender messageSender) {
        this.messageSender = messageSender;
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.devilfish.common.SaApp#setDialogStore(com.torrotix.air.devilfish.common.SaDialogueStore)
     */
    public void setDialogStore(SaDialogueStore dialogueStore) {
        this.dialogueStore = dialogueStore;
    }

    protected SaMessageSender getMessageSender() {
        return messageSender;
    }

    protected SaDialogueStore getDialogueStore() {
        return dialogueStore;
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.devilfish.common.SaApp#initialize()
     */
    public void initialize() {
        // No-op by default. The registry calls it after the sender and store are set, so overrides
        // may use them.
        return;
    }

    /**
     * Ignores the response by default. Subclasses override it to react.
     */
    public void handleDialogueNotFoundResponse(SaRawMsg msg) {
        return;
    }

    /**
     * Default action when receiving a message for an unknown dialogue is to
     * send the DIALOGUE_NOT_FOUND status. <code>BaseSaApp</code> does this
     * automatically on behalf of its children.  <code>SaApp</code>
     * implementations extended from <code>BaseSaApp</code> should override this
     * default behavior so that <code>handleDialogueNotFound</code> method  does
     * what is desired when receiving messages for unknown dialogues.
     * @param msg containing useful application specific information
     */
    public void handleDialogueNotFound(SaRawMsg msg) {
        // return "not found" message to sender
        log.debug(String.format(
            "Received message for unknown dialogue: source=%s dialogueId=%s type=%s",
            msg.getFromUrl(), msg.getDialogueId(), msg.getType()));

        // With a null dialogue, sendResponseErrorMessage answers on a transient dialogue that
        // reuses the sender's dialogue id.
        sendResponseErrorMessage(StatusCode.DIALOGUE_NOT_FOUND, null, msg);
    }

    /**
     * Default behavior of a <code>SaApp</code> is for its children not to
     * use transient dialogues. If child applications are using transient
     * dialogues rather than permanent dialogues, they should override this
     * method and return true for any dialogue ids and message types they
     * consider to be transient.
     * @param dialogueId to be used
     * @param msgType to be used
     * @return true if the dialogueId and msgType are transient.
     */
    public boolean isTransientDialogueUsed(UUID dialogueId, String msgType) {
        return false;
    }

    protected SaDialogue createDialogue(URI uri,
            SaDialogueEventListener listener) throws IOException {
        return getDialogueStore().createDialogue(uri, getAppName(), listener);
    }

    protected SaDialogue createTransientDialogue(URI uri, UUID dialogueId) throws IOException{
        return getDialogueStore().createTransientDialogue(uri, getAppName(), dialogueId);
    }

    protected SaDialogue createDialogue(URI uri,
        SaDialogueEventListener listener, UUID predefinedId) throws IOException{
        return getDialogueStore().createDialogue(uri, getAppName(), listener,
            predefinedId);
    }

    protected SaDialogue sendSimpleInitialMessage(URI uri, String msgType)
            throws Exception {
        return sendInitialMessageWithListener(uri, msgType, null);
    }

    protected SaDialogue sendInitialMessageWithListener(URI uri, String msgType,
            SaDialogueEventListener listener) throws Exception {

        // If the first send fails, the new dialogue is deleted so no stored dialogue is left
        // without its initial message. The send exception is then rethrown.
        SaDialogue dialogue = createDialogue(uri, listener);
        try {
            sendMessage(new SaOutgoingMsg(StatusCode.INITIAL, dialogue, msgType));
            return dialogue;
        } catch (Exception e) {
            quietlyDeleteDialogue(dialogue);
            throw e;
        }
    }

    protected void sendMessage(SaOutgoingMsg message)
            throws Exception {
        if (log.isTraceEnabled()) {
            log.trace("Sending " + message.getAppName() + " ["
                + message.getType() + "] to " + message.getToUrl());
        }
        getMessageSender().sendMessage(message);
    }

    /**
     * A failed delete is only logged, so a caller's own exception is not replaced by the delete
     * failure.
     */
    protected void quietlyDeleteDialogue(SaDialogue dialogue) {
        try {
            dialogue.delete();
        } catch (IOException ioe) {
            log.warn("Unable to delete dialogue", ioe);
        }
    }

    protected void sendResponseErrorMessage(StatusCode status,
            SaDialogue dialogue, SaRawMsg message) {
        // Every failure, including creating the transient dialogue, is logged and swallowed, so an
        // error reply never throws into the caller.
        try {
            // without a dialogue, answer on a transient one for the sender's id
            if (dialogue == null) {
                // With BaseSaDialogueStore this dialogue is neither stored nor reported to the
                // tracer.
                dialogue = dialogueStore.createTransientDialogue(
                    message.getFromUrl(), getAppName(),
                    message.getDialogueId());
            }

            SaOutgoingMsg outgoingMsg = new SaOutgoingMsg(status, dialogue,
                "error");
            messageSender.sendMessage(outgoingMsg);
        }
        catch (Exception e) {
            log.error("Sending error message failed: " + e.getMessage(), e);
        }
    }

}
