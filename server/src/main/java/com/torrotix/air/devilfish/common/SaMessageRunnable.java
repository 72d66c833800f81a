/*
 * Handles one raw incoming message. It finds the target app by name, picks a transient or stored
 * dialogue, then either hands the message to the app or answers with an error reply through the
 * sender. run drives the path, processAppFoundMessage splits on whether a dialogue exists, and
 * processDialogueFound checks the app match and message type before calling the app. The message
 * is deleted from the store only if handling returns without throwing, while the receiver callback
 * and the tracer's end mark run either way.
 */
package com.torrotix.air.devilfish.common;

import com.torrotix.air.devilfish.DevilfishPerfTracer;
import com.torrotix.air.devilfish.DevilfishPerfTracerLookup;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Each instance wraps exactly one raw message; messageReceiver is null-checked before use, the
 * other collaborators are not.
 */
class SaMessageRunnable implements Runnable {
    private static final Logger log = Logger.getLogger(SaMessageRunnable.class);
    
    private final SaAppRegistry appRegistry;
    private final SaDialogueStore dialogueStore;
    private final SaMessageReceiver messageReceiver;
    private final SaMessageSender messageSender;
    private final SaMessageStore messageStore;
    private final SaRawMsg message;
    
    protected SaMessageRunnable(SaAppRegistry appRegistry, 
            SaDialogueStore dialogueStore, SaMessageReceiver messageReceiver,
            SaMessageSender messageSender, SaMessageStore messageStore, 
            SaRawMsg message) {
        this.appRegistry = appRegistry;
        this.dialogueStore = dialogueStore;
        this.messageReceiver = messageReceiver;
        this.messageSender = messageSender;
        this.messageStore = messageStore;
        this.message = message;
    }

    @Override
    public void run() {
        DevilfishPerfTracer tracer = DevilfishPerfTracerLookup.get();
        UUID dialogueId = message.getDialogueId();
        // Dispatch and start of handling are marked for the same dialogue id; didHandleMessage in
        // the finally block closes the pair.
        tracer.didDispatchMessage(message.getDialogueId());
        tracer.willHandleMessage(dialogueId);
        try {
            SaDialogue dialogue = null;
            String appName = message.getAppName();
            SaApp app = appRegistry.getAppForName(appName);
            // The app decides, from the dialogue id and message type, whether a throwaway dialogue
            // built from the sender URL replaces the store lookup; when no app matched, the store
            // is still consulted and may return null.
            if (app != null 
                    && app.isTransientDialogueUsed(dialogueId, 
                            message.getType())) {
                dialogue = dialogueStore.createTransientDialogue(
                        message.getFromUrl(), appName, dialogueId);
            }
            else {
                dialogue = dialogueStore.getDialogue(dialogueId);
            }
            if (app != null) {
                processAppFoundMessage(app, dialogue);
            }
            else {
                sendAppNotFoundResponseErrorMessage(dialogue);
            }
            // Reached only when nothing above threw, so a message whose handling failed stays in
            // the store.
            messageStore.deleteMessage(message);
        }
        catch (Throwable e) {
            log.error("Error processing incoming message.", e);
        }
        finally {
            // Runs even when processing failed, so the receiver is told about every message,
            // successful or not.
            if (messageReceiver != null) {
                messageReceiver.onMessageHandled(message);
            }
            tracer.didHandleMessage(dialogueId);
        }
    }

    protected SaRawMsg getMessage() {
        return message;
    }

    protected void processAppFoundMessage(SaApp app, SaDialogue dialogue) 
            throws Exception {
        if (dialogue == null) {
            processDialogueNotFound(app);
        }
        else {
            processDialogueFound(app, dialogue);
        }
    }

    protected void processDialogueNotFound(SaApp app) throws Exception {
        // Only message types the app marks as dialogue initiators get a new store dialogue; it
        // reuses the incoming dialogue id and is then processed as if it had been found.
        if (app.isDialogueInitiator(message.getType())) {
            log.debug("No dialogue on message! Creating one for app : " 
                    + app.getAppName());
            SaDialogue dialogue = dialogueStore.createDialogue(
                    message.getFromUrl(), app.getAppName(), null, 
                    message.getDialogueId());
            processDialogueFound(app, dialogue);
        }
        else {
            // DIALOGUE_NOT_FOUND means the peer reports that it lacked the dialogue our message
            // named, so the app gets a separate callback from the plain missing-dialogue case.
            if (message.getStatusCode().getCode() == 
                    StatusCode.DIALOGUE_NOT_FOUND.getCode()) {
                log.warn(message.getFromUrl() 
                        + " responded with a message that our request did not "
                        + "have a dialogue and one could not be created for "
                        + "app '" + app.getAppName() + "': " 
                        + message.getDialogueId());
                app.handleDialogueNotFoundResponse(message);
            }
            else {
                app.handleDialogueNotFound(message);
            }
        }
    }

    protected void processDialogueFound(SaApp app, SaDialogue dialogue) 
            throws Exception {
        // Checks run in order, app mismatch and then a null or empty type; either one sends an
        // error reply and the app never sees the message.
        if (!app.getAppName().equals(dialogue.getAppName())) {
            sendDialogueDoesNotMatchAppResponseErrorMessage(dialogue);
        }
        else if (message.getType() == null 
                || message.getType().length() == 0) {
            sendMessageTypeMissingResponseErrorMessage(dialogue);
        }
        else {
            SaIncomingMsg incomingMessage = new SaIncomingMsg(
                    message.getStatusCode(), dialogue, message);
            try {
                log.trace("Sending message type '" + message.getType() 
                        + "' to app '" + app.getAppName() 
                        + "' from '" + message.getFromUrl()
                        + "' in dialogue '" + dialogue.getDialogueId() + "'."); 
                app.handleMessage(incomingMessage);
            }
            catch (Exception e) {
                log.error("Error processing message type '" + message.getType() 
                        + "' with app '" + app.getAppName() 
                        + "' from '" + message.getFromUrl()
                        + "' in dialogue '" + dialogue.getDialogueId() + "'.", 
                        e);
                sendResponseErrorMessage(StatusCode.INTERNAL_SERVER_ERROR, 
                        dialogue);
            }
        }
    }
    
    protected void sendDialogueDoesNotMatchAppResponseErrorMessage(
            SaDialogue dialogue) 
            throws Exception {
        log.error("Message from '" + message.getFromUrl() 
                + "' contains a dialogue '" + dialogue.getDialogueId()
                + "' to app '" + dialogue.getAppName()
                + "' but the message requested app '" + message.getAppName() 
                + "'.");
        sendResponseErrorMessage(StatusCode.DIALOGUE_DOES_NOT_MATCH_APP, 
                dialogue);
    }

    /**
     * dialogue may be null here, since with no app run only looks it up in the store.
     */
    protected void sendAppNotFoundResponseErrorMessage(SaDialogue dialogue) 
            throws Exception {
        log.error("Message from '" + message.getFromUrl() 
                + "' requested a unrecognized app '" + message.getAppName() 
                + "'.");
        log.error("Unrecognized app requested with name '" 
                + message.getAppName() + "'");
        sendResponseErrorMessage(StatusCode.APP_NOT_FOUND, dialogue);
    }

    protected void sendMessageTypeMissingResponseErrorMessage(
            SaDialogue dialogue) 
            throws Exception {
        log.error("Message from '" + message.getFromUrl() 
                + "' is missing a message type.");
        sendResponseErrorMessage(StatusCode.REQUEST_MSG_TYPE_MISSING, dialogue);
    }

    /**
     * For a null dialogue, a transient one built from the sender URL, requested app name and
     * dialogue id lets the error reach the sender; the reply type is the literal "error" with no
     * in-response-to id.
     */
    protected void sendResponseErrorMessage(StatusCode status, 
            SaDialogue dialogue) throws Exception {
        SaOutgoingMsg outgoingMsg;
        if (dialogue == null) {
            dialogue = dialogueStore.createTransientDialogue(
                    message.getFromUrl(), message.getAppName(), 
                    message.getDialogueId());
        }
        outgoingMsg = new SaOutgoingMsg(status, dialogue, "error");
        messageSender.sendMessage(outgoingMsg);
    }
}
