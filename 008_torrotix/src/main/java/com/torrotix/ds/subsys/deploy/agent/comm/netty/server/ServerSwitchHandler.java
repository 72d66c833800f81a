/*
 * Routes each new server connection by the path of its first HTTP request, rewiring the Netty
 * pipeline and then removing itself. Two websocket paths each get an idle handler, an aggregator,
 * a websocket protocol handler and a frame handler from their own factory. Every other path gets a
 * handler from the API factory. A 15-second timer, started when the channel becomes active, closes
 * connections that send no request. Decoder failures and malformed URIs are answered with a JSON
 * 400 response, and the channel is closed.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.ErrorMessage;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api.ApiSwitchHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api.HttpRequestHelper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ServerSwitchHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = Logger.getLogger(ServerSwitchHandler.class);
    private final ApiSwitchHandlerFactory apiSwitchHandlerFactory;
    private final A2SServerChannelHandlerFactory a2sServerChannelHandlerFactory;
    private final S2SServerChannelHandlerFactory s2sServerChannelHandlerFactory;
    private final ProtocolSerializer serializer;
    private final AttrHelper attrHelper;
    /**
     * Scheduled on the channel's event loop when the channel becomes active; set back to null once
     * cancelled.
     */
    private ScheduledFuture<?> initialRequestTimer;
    /**
     * Once true, a 400 response and close are pending, so later reads are only released and
     * dropped.
     */
    private boolean closingChannel;

    public ServerSwitchHandler(ApiSwitchHandlerFactory apiSwitchHandlerFactory,
            A2SServerChannelHandlerFactory a2sServerChannelHandlerFactory,
            S2SServerChannelHandlerFactory s2sServerChannelHandlerFactory,
            ProtocolSerializer serializer, AttrHelper attrHelper) {
        this.apiSwitchHandlerFactory = Objects.requireNonNull(apiSwitchHandlerFactory);
        this.a2sServerChannelHandlerFactory = Objects.requireNonNull(a2sServerChannelHandlerFactory);
        this.s2sServerChannelHandlerFactory = Objects.requireNonNull(s2sServerChannelHandlerFactory);
        this.serializer = Objects.requireNonNull(serializer);
        this.attrHelper = Objects.requireNonNull(attrHelper);
    }

    ScheduledFuture<?> getInitialRequestTimer() {
        return initialRequestTimer;
    }

    void setInitialRequestTimer(ScheduledFuture<?> initialRequestTimer) {
        this.initialRequestTimer = initialRequestTimer;
    }

    boolean isClosingChannel() {
        return closingChannel;
    }

    void setClosingChannel(boolean closingChannel) {
        this.closingChannel = closingChannel;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Started before the event is propagated, so a client that connects but never sends a
        // request is closed after the timeout.
        startInitialRequestTimer(ctx);
        ctx.fireChannelActive();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Cancels a pending close task so it does not outlive the channel; this also covers
        // decoder failures, which leave the timer running.
        cancelInitialRequestTimer();
        ctx.fireChannelInactive();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Messages such as trailing content chunks arriving after a rejected request must be
        // released here, because nothing downstream will consume them.
        if (closingChannel) {
            ReferenceCountUtil.release(msg);
            return;
        }
        // Messages that are not requests skip the switch and fall through to the forward at the
        // end unchanged.
        if (msg instanceof HttpRequest) {
            HttpRequest req = (HttpRequest) msg;
            // The flag is set before sending, so any message read while the 400 is being written
            // is discarded.
            if (req.decoderResult().isFailure()) {
                closingChannel = true;
                ReferenceCountUtil.release(msg);
                send400BadRequest(ctx, req, req.decoderResult().cause());
                return;
            }

            // A decodable request ends the idle wait even if its URI is then rejected, because
            // that path closes the channel anyway.
            cancelInitialRequestTimer();
            // A malformed URI is answered with 400 Bad Request and the channel is closed.
            URI uri;
            try {
                uri = new URI(req.uri());
            }
            catch (URISyntaxException e) {
                closingChannel = true;
                ReferenceCountUtil.release(msg);
                send400BadRequest(ctx, req, e);
                return;
            }
            
            ChannelPipeline pipeline = ctx.pipeline();
            Channel ch = ctx.channel();
            // Matching uses only the path, so "/agent-api/v1/wss/event?x=1" still matches, while a
            // trailing slash does not.
            if (uri.getPath().equals("/agent-api/v1/wss/event")) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Switching to agent websocket: ch=%s local=%s remote=%s peer=%s uri={%s}",
                            ch.id(), ch.localAddress(), ch.remoteAddress(), attrHelper.getPeerName(ch), req.uri()));
                }
                // Names derive from this handler's context name; for "sw" they are
                // "sw-aggregator", "sw-websocket" and "sw-frame", chained in that order right
                // after this handler.
                String injectorName = ctx.name();
                String aggregatorName = injectorName + "-aggregator";
                String websocketName = injectorName + "-websocket";
                String frameName = injectorName + "-frame";
                // Placed at the pipeline head: reader idle after 90 s, writer idle after 30 s,
                // all-idle disabled; it only emits idle events for later handlers.
                pipeline.addFirst(new IdleStateHandler(90_000, 30_000, 0, TimeUnit.MILLISECONDS));
                // The websocket handshake needs a full request, so the aggregator builds one,
                // limited to 65536 bytes of content.
                pipeline.addAfter(injectorName, aggregatorName, new HttpObjectAggregator(65536));
                // Subprotocols are null and extensions are allowed; the path passed here must
                // equal the matched path for the handshake to be recognised.
                pipeline.addAfter(aggregatorName, websocketName, new WebSocketServerProtocolHandler(
                        "/agent-api/v1/wss/event", null, true));
                pipeline.addAfter(websocketName, frameName, a2sServerChannelHandlerFactory.create());
                // Removal makes later reads bypass the switch; the current request is still
                // forwarded below through this context to the new handlers.
                pipeline.remove(this);
            }
            else if (uri.getPath().equals("/agent-api/v1/wss/server-event")) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Switching to server websocket: ch=%s local=%s remote=%s peer=%s uri={%s}",
                            ch.id(), ch.localAddress(), ch.remoteAddress(), attrHelper.getPeerName(ch), req.uri()));
                }
                String injectorName = ctx.name();
                String aggregatorName = injectorName + "-aggregator";
                String websocketName = injectorName + "-websocket";
                String frameName = injectorName + "-frame";
                // Same chain as the agent path, except the frame handler comes from the
                // server-to-server factory.
                pipeline.addFirst(new IdleStateHandler(90_000, 30_000, 0, TimeUnit.MILLISECONDS));
                pipeline.addAfter(injectorName, aggregatorName, new HttpObjectAggregator(65536));
                pipeline.addAfter(aggregatorName, websocketName, new WebSocketServerProtocolHandler(
                        "/agent-api/v1/wss/server-event", null, true));
                pipeline.addAfter(websocketName, frameName, s2sServerChannelHandlerFactory.create());
                pipeline.remove(this);
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Switching to HTTP API: ch=%s local=%s remote=%s peer=%s uri={%s}",
                            ch.id(), ch.localAddress(), ch.remoteAddress(), attrHelper.getPeerName(ch), req.uri()));
                }
                // Any other path gets a single "<name>-switch" handler and no idle handler or
                // aggregator from this class.
                String injectorName = ctx.name();
                String switchName = injectorName + "-switch";
                pipeline.addAfter(injectorName, switchName, apiSwitchHandlerFactory.create());
                pipeline.remove(this);
            }
        }
        // Reached after a successful switch and for non-request messages, so the triggering
        // request is not lost.
        ctx.fireChannelRead(msg);
    }

    private void startInitialRequestTimer(ChannelHandlerContext ctx) {
        // Timeout in milliseconds; it is also logged when the connection is closed.
        long t = 15_000;
        initialRequestTimer = ctx.channel().eventLoop().schedule(() -> {
            Channel ch = ctx.channel();
            log.info(String.format("Closing connection with no request: ch=%s local=%s remote=%s peer=%s timeout=%d",
                    ch.id(), ch.localAddress(), ch.remoteAddress(), attrHelper.getPeerName(ch), t));
            // Closing through the context lets channelInactive run and clear the timer field.
            ctx.close();
        }, t, TimeUnit.MILLISECONDS);
    }

    private void cancelInitialRequestTimer() {
        if (initialRequestTimer != null) {
            // Passing false does not interrupt a close task already running; nulling the field
            // makes repeated cancels no-ops.
            initialRequestTimer.cancel(false);
            initialRequestTimer = null;
        }
    }

    protected void send400BadRequest(ChannelHandlerContext ctx, HttpRequest request, Throwable cause) {
        // The channel is closed after the write completes, whether or not it succeeded; a failed
        // write is also fired into the pipeline as an exception.
        ctx.writeAndFlush(create400BadRequest(ctx, request, cause))
        .addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE)
        .addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * A null cause or a blank message becomes "unknown cause" in createError, so the logged and
     * returned message is never empty.
     */
    private FullHttpResponse create400BadRequest(ChannelHandlerContext ctx, HttpRequest request, Throwable cause) {
        HttpResponseStatus status = HttpResponseStatus.BAD_REQUEST;
        String message = null;
        if (cause != null) {
            message = cause.getMessage();
        }
        ErrorMessage msg = createError(request, status.code(), message);
        Channel ch = ctx.channel();
        log.info(String.format("HTTP bad request error: ch=%s local=%s remote=%s peer=%s req=%s:%d errId=%s message={%s}",
                ch.id(), ch.localAddress(), ch.remoteAddress(), attrHelper.getPeerName(ch),
                msg.getRequestId(), msg.getRequestAttempt(), msg.getErrorId(), msg.getMessage()));
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                status, encodeError(msg));
        // Content-Length is taken from the encoded body, so it counts UTF-8 bytes rather than
        // characters.
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        return response;
    }

    private ByteBuf encodeError(ErrorMessage msg) {
        String json = serializer.serialize(msg);
        // The JSON text is copied into a new unpooled buffer as UTF-8, which the response then
        // owns.
        return Unpooled.copiedBuffer(json, IO.utf8());
    }

    /**
     * The message is trimmed before the emptiness check, so "  bad uri " becomes "bad uri" and "
     * " becomes "unknown cause".
     */
    private ErrorMessage createError(HttpRequest request, int status, String message) {
        HttpRequestHelper helper = new HttpRequestHelper(request);
        if (message == null || (message = message.trim()).isEmpty()) {
            message = "unknown cause";
        }
        ErrorMessage msg = new ErrorMessage();
        // The request id and attempt are read through HttpRequestHelper from the request that
        // failed decoding or URI parsing.
        msg.setRequestId(helper.safeGetRequestId());
        msg.setRequestAttempt(helper.safeGetRequestAttempt());
        msg.setMessage(message);
        return msg;
    }
}
