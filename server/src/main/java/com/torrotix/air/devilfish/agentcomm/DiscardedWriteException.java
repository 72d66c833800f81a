package com.torrotix.air.devilfish.agentcomm;

import io.netty.channel.ChannelException;

/**
 * Fails a write that was still waiting when its channel closed.
 */
public class DiscardedWriteException extends ChannelException {

    private static final long serialVersionUID = 1L;

    public DiscardedWriteException(String message) {
        super(message);
    }
}
