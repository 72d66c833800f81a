/*
 * Event reporting that an S2SClientConnection was destroyed. It carries the connection, gives its
 * remote ServerId, and routes itself to a ServerConnectionListener through
 * clientConnectionDestroyed.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.ServerId;

import io.netty.channel.Channel;

import java.util.Objects;

public class S2SClientConnectionDestructionEvent extends S2SConnectionEvent {
    private final S2SClientConnection connection;

    /**
     * @param connection non-null.
     */
    public S2SClientConnectionDestructionEvent(S2SClientConnection connection) {
        Objects.requireNonNull(connection);
        this.connection = connection;
    }

    @Override
    public ServerId getRemoteServerId() {
        return getConnection().getRemoteId();
    }

    public S2SClientConnection getConnection() {
        return connection;
    }

    @Override
    public String toString() {
        Channel ch = getConnection().getChannel();
        return String.format(
                "%s{id=%s, ch=%s, local=%s, remote=%s}",
                getClass().getSimpleName(),
                getRemoteServerId(),
                ch.id(),
                ch.localAddress(),
                ch.remoteAddress());
    }

    @Override
    void visitServerConnectionListener(AgentCommunicationManager.ServerConnectionListener listener) {
        // Double dispatch: the subclass picks the listener callback, so the caller needs no type
        // check on the event.
        listener.clientConnectionDestroyed(this);
    }
}
