package com.torrotix.air.devilfish.common;

import java.util.UUID;

/**
 * An application in the messaging container, addressed by its name; it receives the messages of
 * its dialogues.
 */
public interface SaApp {

    String getAppName();

    void setMessageSender(SaMessageSender messageSender);

    void setDialogStore(SaDialogueStore dialogueStore);

    void initialize();

    void destroy();

    /**
     * @return true if a message of this type without a known dialogue starts a new one
     */
    boolean isDialogueInitiator(String msgType);

    boolean isTransientDialogueUsed(UUID dialogueId, String msgType);

    void handleMessage(SaIncomingMsg msg) throws Exception;

    void handleDialogueNotFound(SaRawMsg msg);

    void handleDialogueNotFoundResponse(SaRawMsg msg);
}
