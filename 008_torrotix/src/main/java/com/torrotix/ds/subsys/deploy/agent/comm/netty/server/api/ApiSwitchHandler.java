/*
 * Authenticates and routes HTTP requests on one server connection, one request at a time. On the
 * first read it takes an agent identity from the client certificate and stores it on the channel.
 * Each request must carry the same identity in a header, or it gets a 401 and the connection
 * closes. A matched request gets its own handler chain, inserted into the pipeline after this
 * handler and removed once the final response is written. The write side decides from the status
 * and keep-alive whether to close or keep the connection, and an idle connection is closed after a
 * timer.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;
import com.torrotix.air.devilfish.agentcomm.PinAttrs;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.ApiPath;
import com.torrotix.air.devilfish.agentcomm.proto.http.ErrorMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.PathMatcher;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.CertIdentityHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.ServerAttrs;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;

public class ApiSwitchHandler
extends ChannelDuplexHandler
{
    private static final Logger log = Logger.getLogger(ApiSwitchHandler.class);

    private final ApiHandlerChainFactory apiHandlerChainFactory;
    private final CertIdentityHelper certIdentityHelper;
    private final ProtocolSerializer serializer;

    /**
     * Non-null only while a routed request is in progress; channelRead rejects a new request while
     * it is set, and removeHandlers clears it.
     */
    private List<ChannelHandler> currentHandlers;
    /**
     * Pending idle-close task, or null; the next request, channel inactivity or the task itself
     * clears it.
     */
    private ScheduledFuture<?> keepAliveTimer;
    /**
     * Listener chosen for the latest response, either CLOSE or CLOSE_ON_FAILURE.
     */
    private ChannelFutureListener closeHandler;
    /**
     * Once set, every later inbound message is released rather than forwarded or routed.
     */
    private boolean closingChannel;
    /**
     * True after a request got an early error response, so that request's remaining body chunks
     * are dropped.
     */
    private boolean discardContent;
    /**
     * Makes the certificate identity check run only on the first read of the channel.
     */
    private boolean channelAgentIdSet;

    /**
     * Per-request state, reset by prepareForRequest and the request fields in channelRead, and
     * read by write and the log lines.
     */
    private boolean keepAlive;
    private boolean expectsContinue;
    private boolean requestPossiblyLarge;
    private long requestCounter;
    private String requestMethod;
    private String requestPath;
    private UUID requestId;
    private int requestAttempt;
    /**
     * Last status code seen; 0 before any response, which matches none of the status ranges below.
     */
    private int responseStatus;

    public ApiSwitchHandler(
        ApiHandlerChainFactory apiHandlerChainFactory,
        ProtocolSerializer serializer,
        CertIdentityHelper certIdentityHelper)
    {
        // Both collaborators are required up front so a bad setup fails at construction rather
        // than on the first request.
        if (apiHandlerChainFactory == null) {
            throw new NullPointerException();
        }
        if (certIdentityHelper == null) {
            throw new NullPointerException();
        }

        this.apiHandlerChainFactory = apiHandlerChainFactory;
        this.serializer = serializer;
        this.certIdentityHelper = certIdentityHelper;
    }

    @Override
    public void close(ChannelHandlerContext ctx, ChannelPromise promise)
    throws Exception
    {
        // Set before closing so reads still arriving during the close are released instead of
        // routed.
        closingChannel = true;
        super.close(ctx, promise);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx)
    throws Exception
    {
        // Drops any pending idle-close task once the connection has ended.
        cancelKeepAliveTimer();

        super.channelInactive(ctx);
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg)
    throws Exception
    {
        final Channel ch = ctx.channel();

        // Body chunks leave request null, so they skip the routing block and are only forwarded or
        // released.
        HttpRequest request = null;
        if (msg instanceof HttpRequest) {
            request = (HttpRequest)msg;
        }

        // Acts only once per connection; if the certificate has no agent identity it sends a 401
        // and sets closingChannel, which skips routing below and releases this message.
        setChannelAgentId(request, ctx);

        if (!closingChannel && request != null) {
            // A pipelined request that arrives before the previous final response is written is an
            // error here.
            if (currentHandlers != null) {
                throw new RuntimeException("request already in progress: ch=" + ch.id());
            }

            HttpRequestHelper helper = new HttpRequestHelper(request);
            requestId = helper.safeGetRequestId();
            requestAttempt = helper.safeGetRequestAttempt();
            requestMethod = request.method().name();
            // Only the path is kept, with no query string; a malformed URI makes the URI
            // constructor throw.
            requestPath = new URI(request.uri()).getPath();
            requestCounter++;

            if (log.isDebugEnabled()) {
                log.debug(String.format(
                    "Starting request: ch=%s local=%s remote=%s remoteId=%s n=%d req=%s:%d call={%s %s}",
                    ch.id(),
                    ch.localAddress(),
                    ch.remoteAddress(),
                    EndpointIdAttrs.getFormattedRemoteId(ctx),
                    requestCounter,
                    requestId,
                    requestAttempt,
                    requestMethod,
                    requestPath));
            }

            // Cancels the idle timer and reloads keep-alive and expect-continue from this request
            // before any response can be chosen.
            prepareForRequest(request);

            // Set on the channel by setChannelAgentId on the first read; the header identity must
            // equal it.
            AgentId certIdentity = ServerAttrs.getAgentId(ctx);
            String endpointId = request.headers().get("X-UCD-Agent-ID");
            if (!AgentId.isAgentId(endpointId)) {
                log.error(String.format(
                    "Client did not supply identity in request: ch=%s local=%s remote=%s remoteId=%s certId=%s",
                    ch.id(),
                    ch.localAddress(),
                    ch.remoteAddress(),
                    EndpointIdAttrs.getFormattedRemoteId(ctx),
                    certIdentity));
                closeWith401UnauthorizedResponse(request, ctx);
                return;
            }

            AgentId agentId = new AgentId(endpointId);
            if (!agentId.equals(certIdentity)) {
                log.error(String.format(
                    "Client certificate identity does not match identity in request: ch=%s local=%s remote=%s remoteId=%s reqId=%s certId=%s",
                    ch.id(),
                    ch.localAddress(),
                    ch.remoteAddress(),
                    EndpointIdAttrs.getFormattedRemoteId(ctx),
                    agentId,
                    certIdentity));
                closeWith401UnauthorizedResponse(request, ctx);
                return;
            }

            // Matches the request to a route; this can also set requestPossiblyLarge, which write
            // later uses when it decides to close.
            final List<ChannelHandler> handlers = getHandlerChain(request);
            if (handlers == null) {
                // No route: the body of this request is dropped, but the connection may stay open
                // for the next request.
                discardContent = true;

                HttpResponseStatus status = HttpResponseStatus.NOT_FOUND;
                ErrorMessage error = createError(request, "invalid API path: call={" + requestMethod + " " + requestPath + "}");
                // Written through ctx, so this response starts at the previous handler and never
                // passes through this handler's write; that is why status and close policy are set
                // here.
                FullHttpResponse response = new DefaultFullHttpResponse(
                    HttpVersion.HTTP_1_1, status, encodeError(error));
                response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
                response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());

                responseStatus = status.code();
                closeHandler = ChannelFutureListener.CLOSE_ON_FAILURE;
                // Without keep-alive the connection closes after the 404; otherwise it closes only
                // if the write fails.
                if (!keepAlive) {
                    closeHandler = ChannelFutureListener.CLOSE;
                }

                logRequestComplete(ctx.channel());

                ctx.writeAndFlush(response)
                    .addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE)
                    .addListener(closeHandler);

                // The idle timer starts here right away rather than after the write completes, as
                // the write path does; startKeepAliveTimer also returns early when keep-alive is
                // off.
                if (closeHandler != ChannelFutureListener.CLOSE) {
                    startKeepAliveTimer(ctx);
                }

                return;
            }

            // Set before the handlers are inserted so body chunks of this request are forwarded to
            // them.
            currentHandlers = handlers;
            discardContent = false;

            // If this handler is named "api", the chain is added as "api-sub-0", "api-sub-1" and
            // so on, each after the previous one, so they run in list order directly after this
            // handler.
            int i = 0;
            String base = ctx.name();
            String prev = base;
            for (ChannelHandler h : handlers) {
                final String name = base + "-sub-" + i;
                {
                    if (log.isDebugEnabled()) {
                        log.debug("Adding handler " + name + ": " + h.getClass().getName());
                    }
                    ChannelPipeline pipeline = ctx.pipeline();
                    pipeline.addAfter(prev, name, h);
                }
                i++;
                prev = name;
            }
        }

        // A body chunk with no request in progress, while not closing or discarding, means the
        // message stream is out of order.
        if (msg instanceof HttpContent && !closingChannel && !discardContent && currentHandlers == null) {
            throw new RuntimeException("no request in progress");
        }

        // A released message goes no further; a forwarded message passes to the inserted handlers,
        // which then own it.
        if (closingChannel || discardContent) {
            ReferenceCountUtil.release(msg);
        } else {
            ctx.fireChannelRead(msg);
        }
    }

    @Override
    public void write(final ChannelHandlerContext ctx, Object msg, ChannelPromise promise)
    throws Exception
    {
        final Channel ch = ctx.channel();

        // Records the status so the status checks below and the completion log see this response.
        if (msg instanceof HttpResponse) {
            HttpResponse response = (HttpResponse)msg;
            responseStatus = response.status().code();
        }

        // Default for non-final writes such as body chunks: the connection closes only if this
        // write fails.
        closeHandler = ChannelFutureListener.CLOSE_ON_FAILURE;
        if (msg instanceof LastHttpContent) {
            // The handlers stay inserted and nothing is logged, because the request is still in
            // progress; the final response later overwrites responseStatus.
            if (msg instanceof HttpResponse && is1xxInformationalStatus()) {
                // we're writing a partial response only, all logic applies to the final response
                promise.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
                promise.addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
                ctx.write(msg, promise);
                return;
            }

            // Example: keep-alive request to SetCommandLog with no Expect header and a 413 reply;
            // 413 is 4xx, the request may be large, and there is no continue, so the connection
            // closes.
            if (keepAlive) {
                if (is5xxServerErrorStatus()) {
                    // something failed on the server, just close the connection
                    closeHandler = ChannelFutureListener.CLOSE;
                } else if (is4xxClientErrorStatus() && requestPossiblyLarge && !expectsContinue) {
                    // response was returned early, the client may still be sending the request
                    // because that client doesn't support `expect-continue`, we can't handle
                    // this elegantly, just close the connection
                    closeHandler = ChannelFutureListener.CLOSE;
                } else {
                    // keep the connection open normally
                    closeHandler = ChannelFutureListener.CLOSE_ON_FAILURE;
                }
            } else {
                closeHandler = ChannelFutureListener.CLOSE;
            }

            logRequestComplete(ch);

            // Captured now because a later write can change closeHandler before this promise
            // completes.
            final boolean needKeepAliveTimer = closeHandler != ChannelFutureListener.CLOSE;
            // Runs whether the write succeeds or fails, so the per-request handlers are always
            // removed; only a successful write that keeps the connection starts the idle timer.
            promise.addListener(future -> {
                removeHandlers(ctx);

                if (future.isSuccess()) {
                    if (needKeepAliveTimer) {
                        startKeepAliveTimer(ctx);
                    }
                }
            });
        }

        // Failures go into the pipeline as exceptions, and then the close listener acts on them.
        promise.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
        promise.addListener(closeHandler);
        ctx.write(msg, promise);
    }

    /**
     * Reads the current request fields, so it has to run before a new request overwrites them.
     */
    private void logRequestComplete(Channel ch) {
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                "Finished request: ch=%s local=%s remote=%s remoteId=%s n=%d req=%s:%d call={%s %s} status=%03d",
                ch.id(),
                ch.localAddress(),
                ch.remoteAddress(),
                EndpointIdAttrs.getFormattedRemoteId(ch),
                requestCounter,
                requestId,
                requestAttempt,
                requestMethod,
                requestPath,
                responseStatus));
        }
    }

    /**
     * Sets both flags so every later read on this connection is released. This response also
     * bypasses write, so the connection is closed after the flush whatever the keep-alive setting.
     */
    private void closeWith401UnauthorizedResponse(HttpRequest request, ChannelHandlerContext ctx) {
        closingChannel = true;
        discardContent = true;

        createError(request, null);

        HttpResponseStatus status = HttpResponseStatus.UNAUTHORIZED;
        ErrorMessage error = createError(request, "access denied");
        FullHttpResponse response = new DefaultFullHttpResponse(
            HttpVersion.HTTP_1_1, status, encodeError(error));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());

        responseStatus = status.code();
        closeHandler = ChannelFutureListener.CLOSE;

        logRequestComplete(ctx.channel());

        ctx.writeAndFlush(response)
            .addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE)
            .addListener(closeHandler);
    }

    /**
     * Closes the connection after 60 seconds with no new request; prepareForRequest cancels the
     * timer when one arrives.
     */
    private void startKeepAliveTimer(final ChannelHandlerContext ctx) {
        final Channel ch = ctx.channel();

        // No timer if the connection is already closed or the client did not ask for keep-alive.
        if (!ch.isOpen() || !keepAlive) {
            return;
        }

        final long t = 60000L;

        if (log.isDebugEnabled()) {
            log.debug(String.format(
                "Started keep alive timer: ch=%s local=%s remote=%s remoteId=%s timeout=%d",
                ch.id(), ch.localAddress(), ch.remoteAddress(),
                EndpointIdAttrs.getFormattedRemoteId(ctx),
                t));
        }

        // The task is scheduled on the channel's event loop, the same loop that delivers this
        // handler's events.
        keepAliveTimer = ch.eventLoop().schedule(() -> {
            // Cleared first so a later cancelKeepAliveTimer does not act on a task that has
            // already fired.
            keepAliveTimer = null;
            if (ch.isOpen()) {
                log.info(String.format(
                    "Closing idle connection: ch=%s local=%s remote=%s remoteId=%s timeout=%d",
                    ch.id(), ch.localAddress(), ch.remoteAddress(),
                    EndpointIdAttrs.getFormattedRemoteId(ctx),
                    t));
                ctx.close().addListener((ChannelFutureListener)future -> {
                    if (!future.isSuccess()) {
                        log.error("Close failed: ch=" + future.channel().id(), future.cause());
                    }
                });
            }
        }, t, TimeUnit.MILLISECONDS);
    }

    private void cancelKeepAliveTimer() {
        if (keepAliveTimer != null) {
            // A close already under way is not interrupted.
            keepAliveTimer.cancel(false /* mayInterruptIfRunning */);
            keepAliveTimer = null;
        }
    }

    /**
     * Called once per final response; a second final response for one request finds
     * currentHandlers null and throws. Handlers are removed by instance, not by their generated
     * names.
     */
    private void removeHandlers(ChannelHandlerContext ctx)
    {
        if (currentHandlers == null) {
            throw new RuntimeException("no request in progress: ch=" + ctx.channel().id());
        }

        ChannelPipeline pipeline = ctx.pipeline();
        for (ChannelHandler h : currentHandlers) {
            pipeline.remove(h);
        }

        currentHandlers = null;
    }

    /**
     * Returns the chain for the first route whose method and path both match, or null for an
     * unknown route, which gives a 404. Only SetCommandLog marks the request as possibly large.
     */
    private List<ChannelHandler> getHandlerChain(HttpRequest request)
    throws Exception
    {
        final HttpMethod method = request.method();
        final String path = new URI(request.uri()).getPath();
        PathMatcher matcher;

        if (method.equals(HttpMethod.GET) &&
            (matcher = ApiPath.GetCommand.matcher(path)).matches())
        {
            final UUID commandId = matcher.getCommandId();

            return apiHandlerChainFactory.createGetCommandHandlerChain(commandId);
        }

        if (method.equals(HttpMethod.GET) &&
            (matcher = ApiPath.GetCommands.matcher(path)).matches())
        {
            final AgentId agentId = matcher.getAgentId();

            return apiHandlerChainFactory.createGetCommandsHandlerChain(agentId);
        }

        if (method.equals(HttpMethod.POST) &&
            (matcher = ApiPath.SetAgentProperties.matcher(path)).matches())
        {
            final AgentId agentId = matcher.getAgentId();

            return apiHandlerChainFactory.createSetAgentPropertiesHandlerChain(agentId);
        }

        if (method.equals(HttpMethod.POST) &&
            (matcher = ApiPath.SetCommTestResult.matcher(path)).matches())
        {
            final AgentId agentId = matcher.getAgentId();

            return apiHandlerChainFactory.createSetCommTestResultHandlerChain(agentId);
        }

        if (method.equals(HttpMethod.POST) &&
            (matcher = ApiPath.SetCommandState.matcher(path)).matches())
        {
            final UUID commandId = matcher.getCommandId();

            return apiHandlerChainFactory.createSetCommandStateHandlerChain(commandId);
        }

        if (method.equals(HttpMethod.POST) &&
            (matcher = ApiPath.SetCommandOutcome.matcher(path)).matches())
        {
            final UUID commandId = matcher.getCommandId();

            return apiHandlerChainFactory.createSetCommandOutcomeHandlerChain(commandId);
        }

        if (method.equals(HttpMethod.POST) &&
            (matcher = ApiPath.SetLogStreamingMode.matcher(path)).matches())
        {
            final UUID commandId = matcher.getCommandId();

            return apiHandlerChainFactory.createSetLogStreamingModeHandlerChain(commandId);
        }

        if (method.equals(HttpMethod.POST) &&
            (matcher = ApiPath.SetCommandLog.matcher(path)).matches())
        {
            requestPossiblyLarge = true;
            final UUID commandId = matcher.getCommandId();

            return apiHandlerChainFactory.createSetCommandLogHandlerChain(commandId);
        }

        return null;
    }

    private void setChannelAgentId(HttpRequest request, ChannelHandlerContext ctx)
    throws Exception
    {
        // We should only be doing this at the start of a connection.

        if (channelAgentIdSet) {
            return;
        }
        channelAgentIdSet = true;

        Channel ch = ctx.channel();

        // The certificate principal is turned into an agent identity; null means the certificate
        // carries no valid one.
        X500Principal certIdentity = PinAttrs.getPeerIdentity(ch);

        AgentId agentId = certIdentityHelper.getAgentId(certIdentity);
        if (agentId == null) {
            log.debug(String.format(
                "Valid agent identity not supplied in client certificate: ch=%s local=%s remote=%s remoteId=%s",
                ch.id(), ch.localAddress(), ch.remoteAddress(),
                EndpointIdAttrs.getFormattedRemoteId(ctx)));
            closeWith401UnauthorizedResponse(request, ctx);
        } else {
            // Stored on the channel so each later request can compare its header identity with it.
            ServerAttrs.setAgentId(ch, agentId);
        }
    }

    /**
     * A null or blank message, for example "  ", which trims to empty, becomes "unknown cause";
     * the error carries the current request id and attempt.
     */
    private ErrorMessage createError(HttpRequest request, String message)
    {
        if (message == null || (message = message.trim()).isEmpty()) {
            message = "unknown cause";
        }

        ErrorMessage msg = new ErrorMessage();
        msg.setRequestId(requestId);
        msg.setRequestAttempt(requestAttempt);
        msg.setMessage(message);
        return msg;
    }

    private ByteBuf encodeError(ErrorMessage msg)
    {
        // The serialized text is copied as UTF-8 into an unpooled buffer that becomes the response
        // body.
        String json = serializer.serialize(msg);
        return Unpooled.copiedBuffer(json, IO.utf8());
    }

    private void prepareForRequest(HttpRequest request) {
        cancelKeepAliveTimer();

        requestPossiblyLarge = false;
        responseStatus = 0;
        // Netty's rule: an HTTP/1.1 request keeps the connection alive unless it says Connection:
        // close, and an HTTP/1.0 request only if it asks for keep-alive.
        keepAlive = HttpUtil.isKeepAlive(request);
        // True when the client sent Expect: 100-continue; write uses it to decide whether an early
        // 4xx on a large request can keep the connection.
        expectsContinue = HttpUtil.is100ContinueExpected(request);
    }

    private boolean is1xxInformationalStatus() {
        // Interim statuses such as 100 Continue, which are not the final response.
        return responseStatus >= 100 && responseStatus < 200;
    }

    private boolean is4xxClientErrorStatus() {
        return responseStatus >= 400 && responseStatus < 500;
    }

    private boolean is5xxServerErrorStatus() {
        return responseStatus >= 500 && responseStatus < 600;
    }
}
