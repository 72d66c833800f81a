/*
 * Base of the server-to-server messages, giving each one the message id that HasMessageId
 * requires, in the same form AgentMessage uses for agent messages.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.s2s;

import com.torrotix.air.devilfish.agentcomm.proto.HasMessageId;

/**
 * A message on the WebSocket between two servers.
 */
public abstract class ServerMessage implements HasMessageId {

    private String messageId;

    @Override
    public String getMessageId() {
        return messageId;
    }

    @Override
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
