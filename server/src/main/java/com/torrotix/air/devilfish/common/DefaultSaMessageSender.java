/*
 * Sends outgoing messages synchronously over the transport. Each message is written to the store
 * first and deleted only after the send returns, so a message whose send throws stays stored.
 * start requires a started transport and, with retryOnStart, resends every stored message on the
 * calling thread.
 */
package com.torrotix.air.devilfish.common;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * DefaultSaMessageSender sends messages blocking and, if enabled, retries
 * all stored messages immediately on start.
 *
 */
public class DefaultSaMessageSender
        implements SaMessageSender {
    Logger logger = Logger.getLogger(DefaultSaMessageSender.class);

    private final AtomicBoolean started = new AtomicBoolean(false);
    private final SaMessageStore messageStore;

    private final SaTransport transport;
    private final boolean retryOnStart;

    public DefaultSaMessageSender(SaMessageStore messageStore, SaTransport transport, boolean retryOnStart) {
        this.messageStore = messageStore;
        this.transport = transport;
        this.retryOnStart = retryOnStart;
    }

    public void sendMessage(SaOutgoingMsg msg)
            throws Exception {
        // Sending before start, or after stop, throws at once, and nothing is stored.
        if (!this.isStarted()) {
            throw new Exception("SaMessageSender is not started.");
        }

        SaRawMsg saRawMessage = new SaRawMsg(msg);
        try {
            // A store failure is only logged, and the send still goes ahead; that message just has
            // no stored copy to retry.
            this.messageStore.storeMessage(saRawMessage);
        } catch (IOException e) {
            logger.warn(String.format("Exception storing message %s", saRawMessage), e);
        }

        // blocking send
        this.transport.sendMessage(saRawMessage);

        // Skipped when the transport throws, which leaves the message stored for a later retry.
        this.messageStore.deleteMessage(saRawMessage);
    }

    public synchronized void start()
            throws Exception {
        // The transport must be started first because recovery below sends through it straight
        // away.
        if (!this.transport.isStarted()) {
            throw new IllegalStateException("SaTransport must be started before the SaMessageSender.");
        }

        this.started.set(true);

        if (this.retryOnStart) {
            List<SaRawMsg> messageList = this.messageStore.restoreAllMessages();
            DefaultSaMessageSenderRunnable recovery = new DefaultSaMessageSenderRunnable(this.transport,
                    this.messageStore, messageList);
            // run is called directly, not on a thread, so start blocks until every stored message
            // has been tried.
            recovery.run();
        }
    }

    public boolean isStarted() {
        return this.started.get();
    }

    public synchronized void stop() {
        this.started.set(false);
    }
}
