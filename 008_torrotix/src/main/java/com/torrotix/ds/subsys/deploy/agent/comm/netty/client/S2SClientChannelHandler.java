/*
 * Drives the client side of a WebSocket connection inside a Netty pipeline. When the channel
 * becomes active it sends the handshake request, and it takes the first inbound message as the
 * handshake response that completes the handshake promise. Every later message must be a WebSocket
 * frame: text frames go to the frame listener and other frames are only logged. Read idleness
 * closes the channel, and write idleness after the handshake sends a NOIDLE keep-alive. Exceptions
 * close the channel and fail the promise if it is still pending. The promise comes from
 * trySetWebsocketHandshakeFuture or handlerAdded, whichever runs first.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import com.torrotix.air.devilfish.agentcomm.NoIdleMessage;
import com.torrotix.air.devilfish.agentcomm.PinAttrs;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.SendHelperFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.nio.channels.ClosedChannelException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class S2SClientChannelHandler extends SimpleChannelInboundHandler<Object>
{
    private static final Logger log = Logger.getLogger(S2SClientChannelHandler.class);

    /**
     * Thin delegate to Netty's WebSocketClientHandshaker; the package-private outer constructor
     * accepts it directly, so code in the same package can supply its own subclass.
     */
    static class Handshaker
    {
        private final WebSocketClientHandshaker handshaker;

        Handshaker(WebSocketClientHandshaker handshaker)
        {
            handshaker.getClass();
            this.handshaker = handshaker;
        }

        void handshake(Channel ch)
        {
            handshaker.handshake(ch);
        }

        boolean isHandshakeComplete()
        {
            return handshaker.isHandshakeComplete();
        }

        void finishHandshake(Channel ch, FullHttpResponse msg)
        {
            handshaker.finishHandshake(ch, msg);
        }
    }

// instance data ///////////////////////////////////////////////////////////////////////////////

    private final Handshaker handshaker;
    private final S2SClientFrameListener frameHandler;
    private final SendHelperFactory sendHelperFactory;

    /**
     * Set once any exception is logged at ERROR; after that, ClosedChannelException is logged only
     * at DEBUG.
     */
    private boolean firstExceptionLogged;

    /**
     * Created on the first NOIDLE send and reused for the rest of this handler's life.
     */
    private SendHelper sender;

    /**
     * Written only under this object's lock, and the first writer wins; volatile so
     * handshakeFuture() and exceptionCaught see it from any thread.
     */
    private volatile ChannelPromise websocketHandshakeFuture;

// constructor /////////////////////////////////////////////////////////////////////////////////

    public S2SClientChannelHandler(WebSocketClientHandshaker handshaker, S2SClientFrameListener frameHandler,
            SendHelperFactory sendHelperFactory)
    {
        this(new Handshaker(handshaker), frameHandler, sendHelperFactory);
    }

    S2SClientChannelHandler(Handshaker handshaker, S2SClientFrameListener frameHandler,
            SendHelperFactory sendHelperFactory)
    {
        handshaker.getClass();
        frameHandler.getClass();
        sendHelperFactory.getClass();
        this.handshaker = handshaker;
        this.sendHelperFactory = sendHelperFactory;
        this.frameHandler = frameHandler;
    }

    /**
     * Installs the promise only if none is set, and returns whichever promise is now in effect, so
     * callers and the handler share a single promise.
     */
    public synchronized ChannelPromise trySetWebsocketHandshakeFuture(ChannelPromise promise)
    {
        if (this.websocketHandshakeFuture != null) {
            return this.websocketHandshakeFuture;
        }
        this.websocketHandshakeFuture = promise;
        return promise;
    }

// public api //////////////////////////////////////////////////////////////////////////////////

    /**
     *
     * @return
     *      The {@link ChannelFuture} that is notified once the handshake completes, which means
     *      {@link SimpleChannelInboundHandler#channelRead0(ChannelHandlerContext, Object)} has finished for the
     *      websocket response.
     */
    public ChannelFuture handshakeFuture()
    {
        return websocketHandshakeFuture;
    }

    /**
     * Creates the handshake promise unless one has already been supplied.
     */
    public synchronized void handlerAdded(ChannelHandlerContext ctx)
    {
        // A promise already installed by trySetWebsocketHandshakeFuture is kept, so listeners
        // attached to it by callers still get notified.
        if (websocketHandshakeFuture == null) {
            websocketHandshakeFuture = ctx.newPromise();
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx)
    {
        // The upgrade request goes out as soon as TCP is active, so the first inbound message
        // should be the server's handshake response.
        handshaker.handshake(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx)
    {
        log.info("WebSocket Client disconnected");
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception
    {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent idleEvt = (IdleStateEvent)evt;
            // READER_IDLE and WRITER_IDLE come from the IdleStateHandler that
            // S2SClientChannelInitializer installs with WS_READ_IDLE and WS_WRITE_IDLE.
            if (idleEvt.state() == IdleState.READER_IDLE) {
                log.error("Closing idle connection");
                ctx.close();
            }
            else if (idleEvt.state() == IdleState.WRITER_IDLE &&
                     handshaker.isHandshakeComplete())
            {
                // Reached only once the handshake is complete, because before that the channel
                // carries no WebSocket frames.
                log.debug("Sending NOIDLE");
                getSender(ctx).send(NoIdleMessage.INSTANCE);
            }
        }
        else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception
    {
        Channel ch = ctx.channel();
        // Before the handshake completes, the message is cast to FullHttpResponse. A non-response
        // or a rejected handshake throws here and ends in exceptionCaught, which fails the
        // promise.
        if (!handshaker.isHandshakeComplete())
        {
            handshaker.finishHandshake(ch, (FullHttpResponse) msg);
            // Completing the promise notifies handshake listeners, such as the one in
            // S2SClientChannelManager that resets the reconnect back-off.
            websocketHandshakeFuture.setSuccess();
            frameHandler.websocketHandshakeComplete(ctx);
            return;
        }

        if (msg instanceof FullHttpResponse) {
            FullHttpResponse response = (FullHttpResponse)msg;
            // An HTTP response after the handshake is a protocol error; throwing routes it to
            // exceptionCaught, which closes the channel.
            throw new IllegalStateException(
                    "Unexpected FullHttpResponse: status=" + response.status());
        }

        // A message that is neither a FullHttpResponse nor a WebSocketFrame fails this cast.
        WebSocketFrame frame = (WebSocketFrame)msg;

        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Received frame: ch=%s local=%s remote=%s peer=%s class=%s",
                    ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ch),
                    frame.getClass().getSimpleName()));
        }

        if (frame instanceof TextWebSocketFrame) {
            frameHandler.frameReceived(ctx, (TextWebSocketFrame)frame);
        }
        else {
            log.info("Received unimplemented websocket frame type: " +
                    frame.getClass().getSimpleName());
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable exception)
    {
        Channel ch = ctx.channel();
        Level logLevel = Level.DEBUG;
        // Every exception is logged at ERROR, except a ClosedChannelException that follows an
        // earlier ERROR, which drops to DEBUG.
        if (!isExceptionSuppressed(exception)) {
            firstExceptionLogged = true;
            logLevel = Level.ERROR;
        }

        if (log.isEnabledFor(logLevel)) {
            log.log(logLevel, String.format(
                    "Error in websocket channel: ch=%s local=%s remote=%s peer=%s",
                    ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ch)),
                    exception);
        }
        // Fails the handshake only while it is still pending; a promise that already succeeded is
        // left as it is.
        if (!websocketHandshakeFuture.isDone()) {
            websocketHandshakeFuture.setFailure(exception);
        }
        // Closing completes the channel's close future, which in S2SClientChannelManager triggers
        // a reconnect.
        ctx.close();
    }

/////////////////////////////////////////////////////////////////////////////////////////////////

    private SendHelper getSender(ChannelHandlerContext ctx)
    {
        if (sender == null) {
            sender = sendHelperFactory.createFromContext(ctx);
        }
        return sender;
    }

    /**
     * Filter out ClosedChannelException for subsequent writes after the channel is closed.
     */
    private boolean isExceptionSuppressed(Throwable t)
    {
        return firstExceptionLogged && t instanceof ClosedChannelException;
    }
}
