/*
 * Catches failures along a channel: inbound exceptions reach exceptionCaught, while failures of
 * outbound write, connect and bind are seen by listeners attached to their promises. On both paths
 * the failure is logged, at DEBUG for closed-channel and discarded-write errors and at ERROR
 * otherwise, and the channel is closed.
 */
package com.torrotix.air.devilfish.agentcomm;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.net.SocketAddress;
import java.nio.channels.ClosedChannelException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Handles uncaught exceptions from further downstream in the pipeline.
 */
public class GenericExceptionHandler extends ChannelDuplexHandler {

    private static final Logger log = Logger.getLogger(GenericExceptionHandler.class);

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        log(ctx.channel(), cause);
        // The exception is not fired further, so handling ends here with the channel closed.
        ctx.close();
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // The message passes on unchanged; only its promise gains failure handling.
        ctx.write(msg, injectExceptionHandling(promise));
    }

    @Override
    public void connect(ChannelHandlerContext ctx, SocketAddress remoteAddress,
            SocketAddress localAddress, ChannelPromise promise) throws Exception {
        ctx.connect(remoteAddress, localAddress, injectExceptionHandling(promise));
    }

    @Override
    public void bind(ChannelHandlerContext ctx, SocketAddress localAddress, ChannelPromise promise)
            throws Exception {
        ctx.bind(localAddress, injectExceptionHandling(promise));
    }

    private void log(Channel ch, Throwable cause) {
        Level level = Level.DEBUG;
        if (!isExceptionSuppressed(cause)) {
            level = Level.ERROR;
        }

        if (log.isEnabledFor(level)) {
            log.log(level, String.format("Closing channel on exception: ch=%s local=%s remote=%s",
                    ch.id(), ch.localAddress(), ch.remoteAddress()), cause);
        }
    }

    private ChannelPromise injectExceptionHandling(ChannelPromise promise) {
        // Listeners run in the order added, so a failure is logged before CLOSE_ON_FAILURE closes
        // the channel; on success neither acts.
        return promise
                .addListener(new ChannelFutureListener() {
                        @Override // override abstract method
                        public void operationComplete(ChannelFuture future) throws Exception {
                            if (!future.isSuccess()) {
                                log(future.channel(), future.cause());
                            }
                        }
                    })
                .addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
    }

    private boolean isExceptionSuppressed(Throwable cause) {
        // These occur on channels already closing, such as writes failed by
        // PublicKeyPinHandlerBase.channelInactive, so they are logged at DEBUG only.
        if (cause instanceof ClosedChannelException) {
            return true;
        }
        if (cause instanceof DiscardedWriteException) {
            return true;
        }
        return false;
    }
}
