/*
 * Holds the shared dependencies of WebSocketFrameHandler and returns a new handler on each create
 * call. A handler keeps its own state in initialized, channelInsecure and firstMessageFuture. Each
 * created instance therefore starts uninitialized and accepts only a server init message first.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.cmd.CommandStateMachineService;
import com.torrotix.air.agent.comm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.apps.agentcontrol.AgentControl;

import java.util.concurrent.Executor;

public class WebSocketFrameHandlerFactory {
    private final Executor commPool;
    private final ApiClient client;
    private final AgentProperties properties;
    private final WebSocketFrameFactory wsfFactory;
    private final CommandStateMachineService csmService;
    private final AgentControl agentControl;
    private final ProtocolSerializer serializer;

    public WebSocketFrameHandlerFactory(
            Executor commPool,
            ApiClient client,
            AgentProperties properties,
            WebSocketFrameFactory wsfFactory,
            CommandStateMachineService csmService,
            AgentControl agentControl,
            ProtocolSerializer serializer) {
        // getClass on a null argument throws NullPointerException, so a missing dependency fails
        // when the factory is built rather than at create.
        commPool.getClass();
        client.getClass();
        properties.getClass();
        wsfFactory.getClass();
        csmService.getClass();
        agentControl.getClass();
        serializer.getClass();

        this.commPool = commPool;
        this.client = client;
        this.properties = properties;
        this.wsfFactory = wsfFactory;
        this.csmService = csmService;
        this.agentControl = agentControl;
        this.serializer = serializer;
    }

    /**
     * Returns a fresh handler on every call, while all handlers share the same executor, client,
     * properties, frame factory, service, agent control and serializer.
     */
    public WebSocketFrameHandler create() {
        return new WebSocketFrameHandler(commPool, client, properties, wsfFactory, csmService, agentControl, serializer);
    }
}
