/*
 * Builds pin-check handlers for one peer server ID at a time, sharing a single server factory and
 * database operator across all of them.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import java.util.Objects;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;

/**
 * Creates {@link S2SClientPublicKeyPinHandler}s specific to a peer server
 * ID.
 */
public class S2SClientPublicKeyPinHandlerFactory {
    private final ServerFactory serverFactory;
    private final DBOperator dbOperator;

    public S2SClientPublicKeyPinHandlerFactory(ServerFactory serverFactory,
            DBOperator dbOperator) {
        Objects.requireNonNull(serverFactory);
        Objects.requireNonNull(dbOperator);

        this.serverFactory = serverFactory;
        this.dbOperator = dbOperator;
    }

    /**
     * Each handler gets its own new UserLookupWrapper, so the user set during one handler's
     * transaction lives in that handler's wrapper only.
     */
    public S2SClientPublicKeyPinHandler create(ServerId peerServerId) {
        return new S2SClientPublicKeyPinHandler(serverFactory,
            new UserLookupWrapper(), dbOperator, peerServerId);
    }
}
