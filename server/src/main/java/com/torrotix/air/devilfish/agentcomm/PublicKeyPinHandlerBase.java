/*
 * Holds back application data on a TLS channel until a subclass confirms the peer's public key.
 * After a successful handshake it records the peer identity, certificate and public key as channel
 * attributes, checks the host name, pauses reading and calls startPinCheck with a promise;
 * PinCheckFutureListener then either resumes data flow, replaying buffered writes and reads, or
 * closes the channel. Until then inbound messages wait in readQueue and outbound ones in
 * writeQueue, and once closing is set both directions are discarded. The promise is bound to the
 * channel's event loop, so its listener runs on the same thread as the handler callbacks.
 */
package com.torrotix.air.devilfish.agentcomm;

import io.netty.channel.Channel;
import io.netty.channel.ChannelException;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.PendingWriteQueue;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.DefaultPromise;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.FutureListener;
import io.netty.util.concurrent.Promise;

import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.Queue;

import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;

public abstract class PublicKeyPinHandlerBase extends SslHandshakeEventHandlerBase {

    private static final Logger log = Logger.getLogger(PublicKeyPinHandlerBase.class);

    /**
     * Set in channelActive and used by PinCheckFutureListener, which gets no context argument of
     * its own.
     */
    private ChannelHandlerContext ctx;
    private Queue<Object> readQueue;
    /**
     * Created in channelActive; write, flush and channelInactive rely on that having run first.
     */
    private PendingWriteQueue writeQueue;

    /**
     * True from construction until the pin check succeeds; only resumeDataFlow clears it.
     */
    private boolean buffering = true;
    private boolean publicKeyValid;
    /**
     * Set by closeInsecureChannel and never cleared; from then on reads are released and writes
     * failed.
     */
    private boolean closing;
    /**
     * Records a flush requested while buffering, so flushQueuedWrites flushes only if one was
     * asked for.
     */
    private boolean needsFlush;
    /**
     * Built on the first write after closing and reused for each later rejected write.
     */
    private ChannelException closingWriteError;

    /**
     * Outcome of verifyPeerHostName: OK, or a failure that carries the expected and actual names
     * for the error log.
     */
    public static final class PeerHostNameVerificationResult {
        public static final PeerHostNameVerificationResult OK
            = new PeerHostNameVerificationResult(true, null, null);
        private final boolean ok;
        private final String expected;
        private final String actual;

        public static PeerHostNameVerificationResult failed(String expected, String actual) {
            return new PeerHostNameVerificationResult(false, expected, actual);
        }

        private PeerHostNameVerificationResult(boolean ok, String expected, String actual) {
            this.ok = ok;
            this.expected = expected;
            this.actual = actual;
        }

        public boolean isOk() {
            return ok;
        }

        public String getExpected() {
            // Expected and actual names exist only for failures; asking an OK result throws.
            if (isOk()) {
                throw new IllegalStateException();
            }
            return expected;
        }

        public String getActual() {
            if (isOk()) {
                throw new IllegalStateException();
            }
            return actual;
        }
    }

    public PublicKeyPinHandlerBase(String sslHandlerName) {
        super(sslHandlerName);
    }

    /**
     * The channel stays paused until the subclass completes this promise: true resumes data flow,
     * while false or a failure closes the channel.
     */
    protected abstract void startPinCheck(ChannelHandlerContext ctx, Promise<Boolean> promise);

    /**
     * Returns null while no SSL session details are available.
     */
    protected X509Certificate getPeerCertificate() {
        SslSessionDetails details = getSslSessionDetails();
        if (details != null) {
            return details.getPeerCertificate();
        }
        return null;
    }

    protected X500Principal getPeerIdentity() {
        SslSessionDetails details = getSslSessionDetails();
        if (details != null) {
            return details.getPeerPrincipal();
        }
        return null;
    }

    protected ChannelHandlerContext getChannelHandlerContext() {
        return ctx;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        this.ctx = ctx;
        writeQueue = new PendingWriteQueue(ctx);
        ctx.fireChannelActive();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (closing) {
            if (log.isDebugEnabled()) {
                Channel ch = ctx.channel();
                log.debug(String.format("Discarding incoming data on closing insecure channel: "
                            + "ch=%s local=%s remote=%s",
                        ch.id(), ch.localAddress(), ch.remoteAddress()));
            }
            // Released here because nothing further along the pipeline will see the message.
            ReferenceCountUtil.safeRelease(msg);
            return;
        }
        // While buffering, messages are kept in arrival order for later replay; the queue is
        // created on first use with room for two.
        if (buffering) {
            if (readQueue == null) {
                readQueue = new ArrayDeque<Object>(2);
            }
            readQueue.offer(msg);
        }
        else {
            ctx.fireChannelRead(msg);
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise)
            throws Exception {
        if (closing) {
            ReferenceCountUtil.safeRelease(msg);
            if (closingWriteError == null) {
                Channel ch = ctx.channel();
                closingWriteError = new ChannelException(String.format(
                        "discarding outgoing data on closing insecure channel: "
                        + "ch=%s local=%s remote=%s",
                        ch.id(), ch.localAddress(), ch.remoteAddress()));
            }
            promise.setFailure(closingWriteError);
            return;
        }
        // Writes are always queued, even after buffering ends, and leave this handler only when
        // flush or resumeDataFlow calls removeAndWriteAll.
        writeQueue.add(msg, promise);
    }

    @Override
    public void flush(ChannelHandlerContext ctx) throws Exception {
        if (buffering) {
            // Nothing is flushed yet; the request is remembered for flushQueuedWrites.
            needsFlush = true;
        }
        else {
            writeQueue.removeAndWriteAll();
            ctx.flush();
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        // Read-complete events are withheld while buffering; flushQueuedReads fires one after
        // replaying the queued messages.
        if (!buffering) {
            ctx.fireChannelReadComplete();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Buffered reads were never passed on, so they are released here instead of leaking
        // reference-counted buffers.
        if (readQueue != null) {
            Object msg;
            while ((msg = readQueue.poll()) != null) {
                ReferenceCountUtil.safeRelease(msg);
            }
        }
        if (!writeQueue.isEmpty()) {
            Channel ch = ctx.channel();
            // Pending writes fail with DiscardedWriteException, which GenericExceptionHandler logs
            // at DEBUG only.
            writeQueue.removeAndFailAll(new DiscardedWriteException(
                    String.format("pending write discarded by inactive channel: "
                            + "ch=%s local=%s remote=%s",
                        ch.id(), ch.localAddress(), ch.remoteAddress())));
        }

        ctx.fireChannelInactive();
    }

    @Override
    protected boolean onHandshakeSuccess(ChannelHandlerContext ctx,
            SslHandshakeCompletionEvent evt) {
        SslSessionDetails details = getSslSessionDetails();
        Channel ch = ctx.channel();
        log.info(String.format("SSL handshake complete: "
                    + "ch=%s local=%s remote=%s proto=%s cipher=%s peer=%s pubkey=%s",
                ch.id(), ch.localAddress(), ch.remoteAddress(),
                details.getProtocol(), details.getCipherSuite(),
                details.getPeerName(), details.getPeerPublicKeyString()));

        X509Certificate peerCertificate = details.getPeerCertificate();
        // The peer attributes are set before any check, so they are present even when the channel
        // is then closed.
        ch.attr(PinAttrs.PeerIdentity).set(details.getPeerPrincipal());
        ch.attr(PinAttrs.PeerCertificate).set(peerCertificate);
        ch.attr(PinAttrs.PeerPublicKey).set(details.getPeerPublicKey());

        PeerHostNameVerificationResult verifyResult = verifyPeerHostName(ctx);

        if (!verifyResult.isOk()) {
            log.error(String.format("Peer failed host name verification: "
                        + "ch=%s local=%s remote=%s expected={%s} actual={%s}",
                    ch.id(), ch.localAddress(), ch.remoteAddress(),
                    verifyResult.getExpected(), verifyResult.getActual()));
            closeInsecureChannel(ctx);
        }
        else if (peerCertificate == null) {
            log.error(String.format("Peer provided no identifying certificate: "
                        + "ch=%s local=%s remote=%s",
                    ch.id(), ch.localAddress(), ch.remoteAddress()));
            closeInsecureChannel(ctx);
        }
        else {
            // Turning off autoRead stops new socket reads; messages already in flight still arrive
            // while buffering is true and go to readQueue.
            pauseDataFlow(ctx);
            // Binding the promise to the channel's event loop makes PinCheckFutureListener run
            // there, alongside the handler's other callbacks.
            DefaultPromise<Boolean> promise = new DefaultPromise<Boolean>(ch.eventLoop());
            promise.addListener(new PinCheckFutureListener());
            if (log.isDebugEnabled()) {
                log.debug(String.format("Checking pinned public key: ch=%s local=%s remote=%s peer=%s",
                        ch.id(), ch.localAddress(), ch.remoteAddress(),
                        getSslSessionDetails().getPeerName()));
            }
            startPinCheck(ctx, promise);
        }

        // intercept (do not propagate)
        return false;
    }

    @Override
    protected boolean onHandshakeFailure(ChannelHandlerContext ctx, SslHandshakeCompletionEvent evt)
    {
        Channel ch = ctx.channel();
        log.error(String.format("SSL handshake failed: ch=%s local=%s remote=%s",
                ch.id(), ch.localAddress(), ch.remoteAddress()), evt.cause());
        closeInsecureChannel(ctx);

        // intercept (do not propagate)
        return false;
    }

    protected void closeInsecureChannel(ChannelHandlerContext ctx) {
        // closing is set before close so that reads and writes arriving during the close are
        // discarded, not queued.
        closing = true;
        ctx.channel().close();
    }

    protected PeerHostNameVerificationResult verifyPeerHostName(ChannelHandlerContext ctx) {
        // The default accepts any host name; subclasses override this to enforce one.
        return PeerHostNameVerificationResult.OK;
    }

    private void pauseDataFlow(ChannelHandlerContext ctx) {
        ctx.channel().config().setAutoRead(false);
    }

    private void resumeDataFlow(ChannelHandlerContext ctx) {
        // buffering is cleared first so that flushes from handlers reacting to replayed reads go
        // straight out instead of only setting needsFlush.
        buffering = false;
        ctx.channel().config().setAutoRead(true);
        // Queued writes go out before queued reads are replayed, so outbound data buffered during
        // the check precedes any writes the replayed input triggers.
        flushQueuedWrites(ctx);
        flushQueuedReads(ctx);
    }

    private void flushQueuedReads(ChannelHandlerContext ctx) {
        if (readQueue != null) {
            int consumed = 0;
            for (Object msg = null; (msg = readQueue.poll()) != null; msg = null) {
                ++consumed;
                ctx.fireChannelRead(msg);
            }
            // A single read-complete follows the whole batch, and only if at least one message was
            // replayed.
            if (consumed > 0) {
                ctx.fireChannelReadComplete();
            }
            // buffering is already false, so the queue is not recreated once dropped.
            readQueue = null;
        }
    }

    private void flushQueuedWrites(ChannelHandlerContext ctx) {
        writeQueue.removeAndWriteAll();
        if (needsFlush) {
            needsFlush = false;
            ctx.flush();
        }
    }

    /**
     * Handles the pin-check result: only a successful promise with value true resumes data flow,
     * and false or a failed promise closes the channel as insecure.
     */
    class PinCheckFutureListener implements FutureListener<Boolean> {
        @Override // override abstract method
        public void operationComplete(Future<Boolean> result) {
            Channel ch = ctx.channel();
            if (result.isSuccess()) {
                publicKeyValid = result.getNow();
                if (publicKeyValid) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Pin is valid: ch=%s local=%s remote=%s peer=%s",
                                ch.id(), ch.localAddress(), ch.remoteAddress(),
                                getSslSessionDetails().getPeerName()));
                    }
                    resumeDataFlow(ctx);
                }
                else {
                    log.error(String.format("Public key invalid: ch=%s local=%s remote=%s peer=%s",
                            ch.id(), ch.localAddress(), ch.remoteAddress(),
                            getSslSessionDetails().getPeerName()));
                    closeInsecureChannel(ctx);
                }
            }
            else {
                log.error(String.format("Public key pin check failed: ch=%s local=%s remote=%s "
                            + "peer=%s",
                        ch.id(), ch.localAddress(), ch.remoteAddress(),
                        getSslSessionDetails().getPeerName()), result.cause());
                closeInsecureChannel(ctx);
            }
        }
    }
}
