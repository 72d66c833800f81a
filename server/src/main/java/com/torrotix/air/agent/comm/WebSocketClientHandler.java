/*
 * Netty inbound handler that runs the client side of a WebSocket connection. When the channel
 * becomes active it sends the handshake request, and the first inbound message is taken as the
 * handshake response. After that response, the agent's local IP is recorded, the handshake promise
 * succeeds and the frame handler is told. Later messages are frames: text goes to the frame
 * handler, pings are answered and close frames close the channel. Idle events keep the link alive
 * or drop it, proxy events store the relay ID, and errors fail a pending handshake and close the
 * channel.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.comm.proxy.UCDProxyConnectionEvent;
import com.torrotix.air.devilfish.agentcomm.PinAttrs;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.apps.agentcontrol.AgentNetworkInfoLookup;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.util.Map;

import org.apache.log4j.Logger;

class WebSocketClientHandler extends SimpleChannelInboundHandler<Object> {

    private static final Logger log = Logger.getLogger(WebSocketClientHandler.class);

    private final WebSocketClientHandshaker handshaker;
    private final AgentNetworkInfoLookup agentIPLookup;
    private final WebSocketFrameHandler frameHandler;

    /**
     * Created lazily by getHandshakeFuture on first use, whether by a caller waiting for the
     * handshake or by this handler, so both see the same promise.
     */
    private ChannelPromise handshakeFuture;

    public WebSocketClientHandler(
            final WebSocketClientHandshaker handshaker,
            final AgentNetworkInfoLookup agentIPLookup,
            final WebSocketFrameHandler frameHandler) {
        if (handshaker == null) {
            throw new NullPointerException("handshaker");
        }
        if (agentIPLookup == null) {
            throw new NullPointerException("agentIPLookup");
        }
        if (frameHandler == null) {
            throw new NullPointerException("frameHandler");
        }

        this.handshaker = handshaker;
        this.agentIPLookup = agentIPLookup;
        this.frameHandler = frameHandler;
    }

    /**
     * Synchronized so that concurrent first calls cannot create two promises; the channel argument
     * is used only on the first call.
     */
    synchronized ChannelPromise getHandshakeFuture(Channel ch) {
        if (this.handshakeFuture != null) {
            return this.handshakeFuture;
        }

        return this.handshakeFuture = ch.newPromise();
    }

    /**
     * The frame handler owns the first-message promise; this only forwards to it.
     */
    ChannelPromise getFirstMessageFuture(Channel ch) {
        return this.frameHandler.getFirstMessageFuture(ch);
    }

    @Override
    public void channelActive(final ChannelHandlerContext handlerContext) {
        this.handshaker.handshake(handlerContext.channel());
    }

    @Override
    public void channelInactive(final ChannelHandlerContext handlerContext) {
        log.info("WebSocket Client disconnected");
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            final IdleStateEvent idleEvt = (IdleStateEvent) evt;
            // Reader idle means nothing arrived within the configured idle time, so the connection
            // is closed. Writer idle sends a NOIDLE text frame so that the peer keeps seeing
            // traffic.
            if (idleEvt.state() == IdleState.READER_IDLE) {
                log.error("Closing idle connection");
                ctx.close();
            }
            else if (idleEvt.state() == IdleState.WRITER_IDLE) {
                log.debug("Sending NOIDLE");
                write(ctx, new TextWebSocketFrame("NOIDLE"));
            }
            // Idle events are consumed here.
            return;
        }
        else if (evt instanceof UCDProxyConnectionEvent) {
            final UCDProxyConnectionEvent connEvt = (UCDProxyConnectionEvent) evt;

            final HttpHeaders headers = connEvt.responseHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> e : headers) {
                    log.info(String.format("Proxy response header: %s=%s",
                        e.getKey(), e.getValue()));
                }

                // A relay ID that fails RelayId.isRelayId is logged and dropped, so the channel's
                // ProxyRelayId attribute is set only for a valid one.
                String id = headers.get("X-UCD-Relay-ID");
                if (id != null) {
                    if (!RelayId.isRelayId(id)) {
                        log.warn("Proxy reported invalid relay ID: relayId=" + id);
                        // Continue
                    }
                    else {
                        RelayId relayId = new RelayId(id);
                        ctx.channel().attr(UCDAttrKeys.ProxyRelayId).set(relayId);
                    }
                }
            }
        }

        // Non-idle events, proxy connection events included, go on to the next handler.
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void channelRead0(final ChannelHandlerContext handlerContext, final Object msg) throws Exception {
        final Channel ch = handlerContext.channel();
        // Until the handshake completes, any message is cast to FullHttpResponse. finishHandshake
        // throws if the response does not accept the upgrade, and that exception reaches
        // exceptionCaught, which fails the handshake promise.
        if (!this.handshaker.isHandshakeComplete()) {
            this.handshaker.finishHandshake(ch, (FullHttpResponse) msg);

            // The cast assumes an IP socket channel; the address recorded is the local end of this
            // connection.
            this.agentIPLookup.setIp(
                ((InetSocketAddress)ch.localAddress()).getAddress().getHostAddress());

            getHandshakeFuture(ch).setSuccess();

            frameHandler.handshakeComplete(handlerContext);

            return;
        }

        // An HTTP response after the handshake is rejected; the thrown exception reaches
        // exceptionCaught, which logs it and closes the channel.
        if (msg instanceof FullHttpResponse) {
            final FullHttpResponse response = (FullHttpResponse) msg;
            throw new IllegalStateException("Unexpected FullHttpResponse (getStatus=" + response.status() + ", content="
                    + response.content().toString(CharsetUtil.UTF_8) + ')');
        }

        final WebSocketFrame frame = (WebSocketFrame) msg;

        if (log.isDebugEnabled()) {
            log.debug(String.format("Received frame: ch=%s local=%s remote=%s peer=%s class=%s",
                ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ch),
                frame.getClass().getSimpleName()));
        }

        if (frame instanceof TextWebSocketFrame) {
            frameHandler.frameReceived(handlerContext, (TextWebSocketFrame) frame);
        }
        else if (frame instanceof PingWebSocketFrame) {
            final PingWebSocketFrame frameData = (PingWebSocketFrame) frame;

            // Increase reference count to avoid release in write() and flush().
            frameData.content().retain();

            // Reference count example: the ping's buffer starts at 1 and retain makes it 2.
            // SimpleChannelInboundHandler releases the ping after channelRead0, leaving 1, and
            // writing the pong releases the last count.
            write(handlerContext, new PongWebSocketFrame(frameData.content()));
        }
        else if (frame instanceof PongWebSocketFrame) {
            // Client expects this type of frames.
        }
        else if (frame instanceof CloseWebSocketFrame) {
            // The channel is closed directly; no close frame is sent back.
            handlerContext.close();
        }
        else {
            log.info("Received unimplemented websocket frame type: " + frame.getClass().getSimpleName());
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        Channel ch = ctx.channel();

        log.error(String.format("Error in websocket channel: ch=%s local=%s remote=%s peer=%s",
            ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ch)), cause);

        ChannelPromise hsfut = getHandshakeFuture(ch);
        if (!hsfut.isDone()) {
            hsfut.setFailure(cause);
        }

        ctx.close();
    }

    /**
     * On a failed write, FIRE_EXCEPTION_ON_FAILURE routes the cause to exceptionCaught and
     * CLOSE_ON_FAILURE closes the channel.
     */
    private void write(final ChannelHandlerContext ctx, final Object obj) {
        ctx.writeAndFlush(obj).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE)
                .addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
    }

}
