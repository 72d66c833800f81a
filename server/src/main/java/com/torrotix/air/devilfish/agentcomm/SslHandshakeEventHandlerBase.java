package com.torrotix.air.devilfish.agentcomm;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;

import javax.net.ssl.SSLSession;

/**
 * Provides a common base for handling SSL handshake completion events received in
 * userEventTriggered().
 * 
 * Sub-classes implement onHandshakeSuccess() and onHandshakeFailure() to handle these events
 * as needed. The return value from these methods determines whether or not the event should 
 * be propagated.
 */
public abstract class SslHandshakeEventHandlerBase extends ChannelDuplexHandler {
    final private String sslHandlerName;
    /**
     * Holds an empty details object until a handshake completion event arrives, so the getter
     * never returns null.
     */
    private SslSessionDetails sslSessionDetails;
    private boolean handshakeComplete;
    
    public SslHandshakeEventHandlerBase(String sslHandlerName) {
        sslHandlerName.getClass();
        this.sslHandlerName = sslHandlerName;
        this.sslSessionDetails = SslSessionDetails.createEmpty();
    }
    
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        boolean propagateEvent = true;
        
        // Runs on failed handshakes too. handshakeComplete means the handshake finished, not that
        // it succeeded.
        if (evt instanceof SslHandshakeCompletionEvent) {
            // Captured before the callbacks so onHandshakeSuccess and onHandshakeFailure can read
            // getSslSessionDetails(). On failure the session may lack peer data.
            initSslSessionDetails(ctx);
            this.handshakeComplete = true;
            
            SslHandshakeCompletionEvent cevt = (SslHandshakeCompletionEvent) evt;
            
            if (cevt.isSuccess()) {
                propagateEvent = onHandshakeSuccess(ctx, cevt);
            }
            else {
                propagateEvent = onHandshakeFailure(ctx, cevt);
            }
        }
        
        // Events other than handshake completion always propagate.
        if (propagateEvent) {
            super.userEventTriggered(ctx, evt);
        }
    }

    /**
     * Called by userEventTriggered() upon a successful SSL handshake completion event. Return true to 
     * propagate the event or false to stop the propagation.
     */
    protected abstract boolean onHandshakeSuccess(ChannelHandlerContext ctx, SslHandshakeCompletionEvent e) throws Exception;
    
    /**
     * Called by userEventTriggered() upon a failed SSL handshake completion event. Return true to 
     * propagate the event or false to stop the propagation.
     */
    protected abstract boolean onHandshakeFailure(ChannelHandlerContext ctx, SslHandshakeCompletionEvent e) throws Exception;

    /**
     * Return true if the SSL handshake has completed.
     */
    protected boolean isHandshakeComplete() {
        return this.handshakeComplete;
    }
    
    /**
     * Gets the SSL details of this handler's channel or an empty SSL session details 
     * if the SSL handshake has not (yet) completed.
     */
    protected SslSessionDetails getSslSessionDetails() {
        return this.sslSessionDetails;
    }
    
    protected SslHandler getSslHandler(ChannelHandlerContext ctx) {
        // Looked up by name on each call. Returns null if no handler has that name, and the cast
        // throws if the handler is of another type.
        return (SslHandler) ctx.pipeline().get(this.sslHandlerName);
    }

    private void initSslSessionDetails(ChannelHandlerContext ctx) {
        SslHandler sslHandler = getSslHandler(ctx);
        // Throwing here prevents the callbacks from running, so a subclass never sees a completion
        // event without session details.
        if (sslHandler == null) {
            throw new RuntimeException("BUG: SSL handler not available to init SSL session details");
        }
        
        SSLSession session = sslHandler.engine().getSession();
        this.sslSessionDetails = SslSessionDetails.createFromSSLSession(session);
    }
}
