/*
 * A message received for a dialogue, built from a raw message plus a status code.
 */
package com.torrotix.air.devilfish.common;

public class SaIncomingMsg extends SaMessage {

    public SaIncomingMsg(StatusCode statusCode, SaDialogue dialogue, SaRawMsg raw) {
        super(statusCode, dialogue, raw);
    }
}
