package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.torrotix.air.devilfish.agentcomm.proto.HasMessageId;

/**
 * A message on the WebSocket between an agent and the server.
 */
public abstract class AgentMessage implements HasMessageId {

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
