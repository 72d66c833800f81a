package com.torrotix.air.devilfish.agentcomm.proto.ws.s2s;

import com.torrotix.air.devilfish.agentcomm.ServerId;

/**
 * The first message of a server on a server-to-server connection.
 */
public class ServerInitMessage extends ServerMessage {
    private ServerId id;

    public ServerId getId() {
        return id;
    }

    public void setId(ServerId id) {
        this.id = id;
    }
}
