/*
 * Creates a new ServerPublicKeyPinHandler on each call. The server factory, agent factory, DB
 * operator and known-server set are shared across all handlers, while each handler gets its own
 * CertIdentityHelper, UserLookupWrapper and AttrHelper. A fresh handler is needed because each one
 * keeps mutable per-connection state such as its promise and peer ids.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.KnownServerSet;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.CertIdentityHelper;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;

import java.util.Objects;

public class ServerPublicKeyPinHandlerFactory {
    private final ServerFactory serverFactory;
    private final AgentFactory agentFactory;
    private final DBOperator dbOperator;
    private final KnownServerSet knownServerSet;


    public ServerPublicKeyPinHandlerFactory(ServerFactory serverFactory,
                                AgentFactory agentFactory,
                                DBOperator dbOperator,
                                KnownServerSet knownServerSet) {
        this.serverFactory = Objects.requireNonNull(serverFactory);
        this.agentFactory = Objects.requireNonNull(agentFactory);
        this.dbOperator = Objects.requireNonNull(dbOperator);
        this.knownServerSet = Objects.requireNonNull(knownServerSet);
    }


    /**
     * Called once per channel by ServerChannelInitializer.initChannel, so each connection gets its
     * own handler instance.
     */
    public ServerPublicKeyPinHandler create() {
        return new ServerPublicKeyPinHandler(serverFactory,
                                        agentFactory,
                                        dbOperator,
                                        new CertIdentityHelper(),
                                        knownServerSet,
                                        new UserLookupWrapper(),
                                        new AttrHelper());
    }
}
