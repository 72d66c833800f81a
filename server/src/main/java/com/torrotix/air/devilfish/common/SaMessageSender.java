/*
 * Sends outgoing messages, with start and stop from its startable parent.
 */
package com.torrotix.air.devilfish.common;

public interface SaMessageSender extends SaStartable {
    void sendMessage(SaOutgoingMsg msg) throws Exception;
}
