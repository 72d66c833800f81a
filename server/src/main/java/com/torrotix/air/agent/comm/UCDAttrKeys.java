package com.torrotix.air.agent.comm;

import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;

import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;

import java.net.URI;

/**
 * This class centralizes and types all custom attributes codified in this
 * application.
 */
public final class UCDAttrKeys {

    /**
     * This attribute represents where the agent is connecting to the
     * TorroTix Deploy server. It does not include the proxy
     * (if used).
     */
    public static final AttributeKey<URI> ServerUri = AttributeKey.valueOf("ServerUri");

    /**
     * This attribute represents the proxy the agent is connecting through.
     */
    public static final AttributeKey<ProxyAddress> ProxyAddress = AttributeKey.valueOf("ProxyAddress");

    /**
     * This attribute represents which relay the channel is connected to.
     * The value is set from the relay ID in the response headers of the
     * proxy connection.
     */
    public static final AttributeKey<RelayId> ProxyRelayId = AttributeKey.valueOf("ProxyRelayId");


    /**
     * newInstance throws if a key with this name already exists, unlike the valueOf keys above,
     * which reuse an existing key.
     */
    public static final AttributeKey<ServerId> ServerId = AttributeKey.newInstance("ServerId");


    public static final AttributeKey<ServerConnectionPath> ServerConnectionPath = AttributeKey.newInstance("ServerConnectionPath");


    /**
     * These helpers return null when the attribute was never set on the channel or context.
     */
    public static ServerConnectionPath getServerConnectionPath(AttributeMap chOrCtx) {
        return chOrCtx.attr(UCDAttrKeys.ServerConnectionPath).get();
    }

    public static void setServerId(AttributeMap chOrCtx, ServerId serverId) {
        chOrCtx.attr(UCDAttrKeys.ServerId).set(serverId);
    }

    public static ServerId getServerId(AttributeMap chOrCtx) {
        return chOrCtx.attr(UCDAttrKeys.ServerId).get();
    }

    private UCDAttrKeys() {
    }

}
