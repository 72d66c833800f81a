/*
 * Message sent out on a dialogue, addressed to the dialogue's to-URL with no from-URL, and
 * optionally carrying the id of the incoming message it answers.
 */
package com.torrotix.air.devilfish.common;

import java.io.Serializable;
import java.util.UUID;

public class SaOutgoingMsg extends SaMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID inResponseToId;

    private SaOutgoingMsg() {
        super();
        inResponseToId = null;
    }

    public SaOutgoingMsg(StatusCode code, SaDialogue dialogue, String type) {
        this(code, dialogue, type, null);
    }

    public SaOutgoingMsg(StatusCode code, SaDialogue dialogue, String type, 
            SaIncomingMsg respondingToMsg) {
        // dialogue must not be null, since its to-URL is read before anything else.
        super(code, dialogue, null, dialogue.getToUrl(), type);
        inResponseToId = (respondingToMsg == null 
                ? null
                : respondingToMsg.getId());
    }

    public UUID getInResponseToId() {
        return inResponseToId;
    }
}
