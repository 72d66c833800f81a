/*
 * Retries an outgoing exec request until its dialogue is acknowledged or times out. It needs a
 * sender and a dialogue store, and callers cancel the retries by dialogue id.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.air.devilfish.common.SaMessageSender;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;

import java.util.UUID;

public interface ExecReqResender {
    void setMessageSender(SaMessageSender sender);

    void setDialogueStore(SaDialogueStore store);

    void scheduleExecReqResendAndTimeout(SaOutgoingMsg execReqMessage);

    void cancelExecReqResends(UUID dialogueId);
}
