/*
 * Defines Netty attribute keys for endpoint ids, plus helpers that read and write the remote and
 * local ids on anything implementing AttributeMap, such as a Channel or a handler context.
 */
package com.torrotix.air.devilfish.agentcomm;

import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;

public class EndpointIdAttrs {

    public static final AttributeKey<AgentId> AgentId = AttributeKey.valueOf("AgentId");
    public static final AttributeKey<ServerId> ServerId = AttributeKey.valueOf("ServerId");
    public static final AttributeKey<RelayId> RelayId = AttributeKey.valueOf("RelayId");

    /**
     * AttributeKey.valueOf returns the same key for the same name, so these names must not be
     * reused elsewhere with a different value type.
     */
    public static final AttributeKey<EndpointId> RemoteId = AttributeKey.valueOf("RemoteId");
    public static final AttributeKey<EndpointId> LocalId = AttributeKey.valueOf("LocalId");

    public static EndpointId getRemoteId(AttributeMap chOrCtx) {
        return chOrCtx.attr(RemoteId).get();
    }

    public static void setRemoteId(AttributeMap chOrCtx, EndpointId remoteId) {
        chOrCtx.attr(RemoteId).set(remoteId);
    }

    public static String getFormattedRemoteId(AttributeMap chOrCtx) {
        EndpointId id = getRemoteId(chOrCtx);
        // An unset remote id formats as "<unknown>", so log messages get a placeholder instead of
        // "null".
        if (id == null) {
            return "<unknown>";
        }
        return id.toString();
    }

    public static EndpointId getLocalId(AttributeMap chOrCtx) {
        return chOrCtx.attr(LocalId).get();
    }

    public static void setLocalId(AttributeMap chOrCtx, EndpointId localId) {
        chOrCtx.attr(LocalId).set(localId);
    }
}
