/*
 * Message extending AgentMessage that carries a single ServerId, null until setId is called.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.torrotix.air.devilfish.agentcomm.ServerId;

public class AgentServerInitMessage extends AgentMessage {
    
    private ServerId id;
    
    public ServerId getId() {
        return id;
    }
    public void setId(ServerId id) {
        this.id = id;
    }

}
