/*
 * Runs one inbound full HTTP request through a fixed path: channelRead0 records timing, reads the
 * request id and attempt, lets the subclass decode the request, releases it, and then calls the
 * subclass's handleRequest. A decode failure becomes a 400 and any other throwable becomes a 500,
 * both as serialized ErrorMessage JSON carrying the request id and attempt. sendResponse and
 * send500ServerError share a compare-and-set flag, so only the first of them writes a response.
 * The context captured in handlerAdded must be set before any send method or duration log runs.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.ErrorMessage;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.ServerAttrs;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ReferenceCountUtil;

import java.nio.CharBuffer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/*
 * Note: This class is NOT thread-safe.
 * Note: This class is intended to be added to the channel pipeline ONCE PER INBOUND MESSAGE.
 */
public abstract class BaseApiHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    /**
     * Optional hook; completeRequest runs it only when it is non-null.
     */
    protected Runnable requestCompletionCallback;
    /**
     * Flipped to true by the first successful compareAndSet in sendResponse or send500ServerError
     * and never reset, so one handler instance answers one request.
     */
    protected final AtomicBoolean responseSent;

    protected final ProtocolSerializer serializer;

    /**
     * Captured in handlerAdded; every send method and the duration log dereference it, so calling
     * them earlier fails with a NullPointerException.
     */
    protected ChannelHandlerContext ctx;
    private Logger log;
    protected String requestDescription;
    /**
     * Both timestamps stay 0 until set, and logRequestDuration treats 0 as "not recorded" and
     * skips logging.
     */
    protected long requestStartNanos;
    protected long requestEndNanos;
    protected UUID requestId;
    protected int requestAttempt;
    
    public BaseApiHandler(ProtocolSerializer serializer) {
        // 'false' here means: do not auto-release messages when they are read - the handler will do that explicitly
        super(false);
        
        // The serializer is required because every JSON and error response goes through it.
        if (serializer == null) {
            throw new NullPointerException();
        }
        
        this.serializer = serializer;
        this.responseSent = new AtomicBoolean();
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        this.ctx = ctx;
    }

    /**
     * Runs after the request has been released, so it should work from state captured in
     * decodeRequest rather than from the request's content.
     */
    protected abstract void handleRequest() throws Exception;
    /**
     * Any exception thrown here is answered with a 400 and handleRequest is then skipped.
     */
    protected abstract void decodeRequest(FullHttpRequest request) throws Exception;
    
    /**
     * Lazily created per runtime class, so log lines are attributed to the concrete subclass.
     */
    protected Logger getLog() {
        if(log == null) {
            log = Logger.getLogger(getClass());
        }
        return log;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
        try {
            // Record the start timestamp and a description of the request.
            startRequestTiming(request);
        
            // Failures in initRequestInfo are also treated as a bad request, because they happen
            // inside the same try block.
            try {
                initRequestInfo(request);
                decodeRequest(request);
            }
            catch (Exception e) {
                send400BadRequest(e);
                // Returning here skips handleRequest; the finally block still releases the
                // request.
                return;
            }
            finally {
                // TODO handle differently, decodeRequest might rely on ref-counted content
                ReferenceCountUtil.release(request);
            }
            
            // Any exception from handleRequest reaches the outer catch and becomes a 500.
            this.handleRequest();
        }
        catch (Throwable t) {
            // Catches Throwable, including anything thrown while sending the 400 itself.
            send500ServerError(t);
        }
    }

    protected void startRequestTiming(HttpRequest request) {
        requestStartNanos = System.nanoTime();
        // For example, a GET on /status is described as "GET /status".
        requestDescription = request.method() + " " + request.uri();
    }
    
    protected boolean isResponseSent() {
        return responseSent.get();
    }

    protected ChannelFuture send204NoContent() {
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(
            HttpVersion.HTTP_1_1, HttpResponseStatus.NO_CONTENT);
        
        return sendResponse(response);
    }
    
    protected ChannelFuture send200OkWithJson(Object object) {
        String json = this.serializer.serialize(object);
        ByteBuf content = encodeString(json);
        FullHttpResponse response = new DefaultFullHttpResponse(
            HttpVersion.HTTP_1_1, HttpResponseStatus.OK, content);
        
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        
        return sendResponse(response);
    }

    protected ChannelFuture send409ConflictWithJson(Object object) {
        String json = this.serializer.serialize(object);
        ByteBuf content = encodeString(json);
        FullHttpResponse response = new DefaultFullHttpResponse(
            HttpVersion.HTTP_1_1, HttpResponseStatus.CONFLICT, content);
        
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        
        return sendResponse(response);
    }
    
    protected ChannelFuture send400BadRequest(Throwable cause) {
        HttpResponseStatus status = HttpResponseStatus.BAD_REQUEST;
        // A null or blank exception message is replaced in createError with "unknown cause".
        ErrorMessage msg = createError(status.code(), cause.getMessage());
        getLog().info(String.format("HTTP bad request error: req=%s:%d errId=%s message={%s}",
                this.requestId, this.requestAttempt, msg.getErrorId(), msg.getMessage()));
        
        FullHttpResponse response = new DefaultFullHttpResponse(
            HttpVersion.HTTP_1_1, status, encodeError(msg));
        
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        
        return sendResponse(response);
    }
    
    protected ChannelFuture send404NotFound(String message) {
        HttpResponseStatus status = HttpResponseStatus.NOT_FOUND;
        ErrorMessage msg = createError(status.code(), message);
        getLog().info(String.format("HTTP not found error: req=%s:%d errId=%s message={%s}",
                this.requestId, this.requestAttempt, msg.getErrorId(), msg.getMessage()));
        
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(
            HttpVersion.HTTP_1_1, status, encodeError(msg));
        
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        
        return sendResponse(response);
    }
    
    protected ChannelFuture sendResponse(FullHttpResponse response) {
        // Only the first caller wins the flag; a later call on the same handler falls into the
        // else branch.
        if(this.responseSent.compareAndSet(false, true)) {
            int code = response.status().code();
            // no Content-Length in 1xx, 204 or 304 responses
            if(code >= 200 && code != 204 && code != 304) {
                if(!HttpUtil.isContentLengthSet(response)) {
                    int contentLength = response.content().readableBytes();
                    HttpUtil.setContentLength(response, contentLength);
                }
            }
            
            ChannelFuture f = ctx.writeAndFlush(response);
            // The end time is taken when writeAndFlush returns, which does not wait for the
            // asynchronous write to finish.
            this.requestEndNanos = System.nanoTime();
            logRequestDuration(response.status());
        
            return f;
        }
        else {
            // The response was already sent; only warn about it.
            getLog().warn("Cannot resend response: status=" + response.status());
            // The response never reached writeAndFlush, which would otherwise take ownership of
            // it, so it must be released here.
            ReferenceCountUtil.release(response);
            return ctx.newSucceededFuture();
        }
    }
    
    /**
     * The error is always logged at error level with its stack trace, even when no response can be
     * sent.
     */
    protected void send500ServerError(Throwable cause) {
        HttpResponseStatus status = HttpResponseStatus.INTERNAL_SERVER_ERROR;
        ErrorMessage msg = createError(status.code(), cause.getMessage());
        getLog().error(String.format("Internal server error: req=%s:%d errId=%s message={%s}",
                this.requestId, this.requestAttempt, msg.getErrorId(), msg.getMessage()), cause);
        
        // If a response already went out, no second one can be written, so the else branch closes
        // the channel instead.
        if(this.responseSent.compareAndSet(false, true)) {
            FullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, status, encodeError(msg));
            
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
            // Content-Length is set unconditionally here, because a 500 always has a body.
            HttpUtil.setContentLength(response, response.content().readableBytes());
            
            ChannelFuture f = ctx.writeAndFlush(response);
            // The channel is closed if the error response cannot be written.
            f.addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
            
            this.requestEndNanos = System.nanoTime();
            logRequestDuration(response.status());
        }
        else {
            /* The response was already sent,
             * so close channel to prevent the remote endpoint from waiting indefinitely.
             */
            ctx.close();
        }
    }

    /**
     * Bypasses the responseSent flag, so a final response can still follow this interim one.
     */
    protected ChannelFuture send100Continue() {
        return getCtx().writeAndFlush(new DefaultFullHttpResponse(
            HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE));
    }
    
    protected AgentId getAuthenticatedEndpointId() {
        // A null agent id throws a RuntimeException; when this happens inside handleRequest it is
        // turned into a 500.
        AgentId endpointId = ServerAttrs.getAgentId(this.ctx);
        if (endpointId == null) {
            throw new RuntimeException("no authenticated endpoint ID associated with channel");
        }
        return endpointId;
    }
    
    protected void completeRequest() {
        if (requestCompletionCallback != null) {
            requestCompletionCallback.run();
        }
    }
    
    protected long getRequestStartNanos() {
        return this.requestStartNanos;
    }
    
    protected long getRequestEndNanos() {
        return this.requestEndNanos;
    }
    
    protected String getRequestDescription() {
        return this.requestDescription;
    }
    
    protected void logRequestDuration(HttpResponseStatus responseStatus) {
        Logger log = getLog();
        final long start = getRequestStartNanos();
        final long end = getRequestEndNanos();
        if(start != 0 && end != 0 && log.isDebugEnabled()) {
            // Nanoseconds are converted to seconds; for example, a start of 1,000,000 and an end
            // of 251,000,000 log a duration of 0.250000000.
            double duration = (end - start) / 1_000_000_000d;
            log.debug(String.format("Agent API request complete: duration=%.9f "
                        + "request={%s} response=%d ch=%s local=%s remote=%s",  
                        duration,
                        getRequestDescription(), responseStatus.code(),
                        this.ctx.channel().id(),
                        this.ctx.channel().localAddress(),
                        this.ctx.channel().remoteAddress()));
        }
    }
    
    protected void initRequestInfo(HttpRequest request) {
        HttpRequestHelper helper = new HttpRequestHelper(request);
        // The id and attempt are kept for the error messages and log lines built later.
        this.requestId = helper.getRequestId();
        this.requestAttempt = helper.getRequestAttempt();
    }

    protected ErrorMessage createError(int status, String message) {
        // The message is trimmed before the emptiness check; " oops " becomes "oops" and "   "
        // becomes "unknown cause".
        if (message == null || (message = message.trim()).isEmpty()) {
            message = "unknown cause";
        }
        
        ErrorMessage msg = new ErrorMessage();
        msg.setRequestId(this.requestId);
        msg.setRequestAttempt(this.requestAttempt);
        msg.setMessage(message);
        return msg;
    }

    protected ByteBuf encodeError(ErrorMessage msg) {
        String json = this.serializer.serialize(msg);
        return encodeString(json);
    }
    
    protected ChannelHandlerContext getCtx() {
        return ctx;
    }
    
    protected ByteBuf encodeString(String str) {
        if (str == null || str.isEmpty()) {
            // Null or empty text yields the shared empty buffer instead of an allocation.
            return Unpooled.EMPTY_BUFFER;
            
        }
        // The buffer comes from the channel's allocator and is encoded with IO.utf8(), matching
        // the charset declared in the Content-Type headers.
        return ByteBufUtil.encodeString(getCtx().alloc(), CharBuffer.wrap(str), IO.utf8());
    }
}
