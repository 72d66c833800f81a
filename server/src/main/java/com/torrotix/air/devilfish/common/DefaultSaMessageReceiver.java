/*
 * Accepts incoming raw messages, persists each one through the message store, and runs it on a
 * 20-thread pool as a SaMessageRunnable. A synchronized set holds messages in flight so equal ones
 * are dropped. A message leaves the set through onMessageHandled, when dispatch fails, or when
 * stop discards its pending task. start must run before handleMessage because the pool is created
 * there. With retryOnStart, stored messages are replayed from a separate thread.
 */
package com.torrotix.air.devilfish.common;

import com.torrotix.air.devilfish.DevilfishPerfTracer;
import com.torrotix.air.devilfish.DevilfishPerfTracerLookup;
import com.torrotix.integration.origami.commons.util.concurrent.NamedThreadFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * DefaultSaMessageReceiver is responsible for receiving incoming Dialogue
 * messages and dispatching them to an AppRegistry via an Executor.
 */
public class DefaultSaMessageReceiver
        implements SaMessageReceiver {

    private static final Logger log = Logger.getLogger(DefaultSaMessageReceiver.class);

    private final Set<SaRawMsg> queuedMessages;
    private final AtomicBoolean started;
    private final SaAppRegistry appRegistry;
    private final SaDialogueStore dialogueStore;
    private final SaMessageSender messageSender;
    private final SaMessageStore messageStore;
    private final boolean retryOnStart;

    private ExecutorService executor;

    public DefaultSaMessageReceiver(SaAppRegistry appRegistry, SaDialogueStore dialogueStore, SaMessageSender messageSender, SaMessageStore messageStore, boolean retryOnStart) {
        this.appRegistry = appRegistry;
        this.dialogueStore = dialogueStore;
        this.messageSender = messageSender;
        this.messageStore = messageStore;
        this.retryOnStart = retryOnStart;
        this.queuedMessages = Collections.synchronizedSet(new HashSet<SaRawMsg>());
        this.started = new AtomicBoolean(false);
    }

    @Override
    public synchronized void start()
            throws Exception {
        if (!isStarted()) {
            // A new pool is created on every start after a stop, since stop shuts the old one
            // down.
            this.executor = Executors.newFixedThreadPool(20,
                new NamedThreadFactory("SaContainer", NamedThreadFactory.ThreadMode.NON_DAEMON));
            this.started.set(true);

            if (this.retryOnStart) {
                List<SaRawMsg> messages = this.messageStore.restoreAllMessages();
                // Replay is handed to a daemon thread so start returns without waiting for the
                // restored messages to be dispatched.
                DelayedDefaultSaMessageReceiverRunnable recovery = new DelayedDefaultSaMessageReceiverRunnable(this, messages,5000L);
                Thread thread = new Thread(recovery, "MessageReceiverRecovery");
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    @Override
    public boolean isStarted() {
        return this.started.get();
    }

    @Override
    public synchronized void stop() {
        if (isStarted()) {
            // shutdownNow returns tasks that never started. Their messages are removed from the
            // set so an equal message can be accepted again. The cast holds because
            // handleStoredMessage is the only code that submits to this pool.
            for (Runnable dropped : this.executor.shutdownNow()) {
                this.queuedMessages.remove(((SaMessageRunnable) dropped).getMessage());
            }
            this.started.set(false);
        }
    }

    @Override
    public void handleMessage(SaRawMsg message)
        throws Exception {
        if (log.isTraceEnabled()) {
            log.trace("Queueing message: " + message);
        }

        DevilfishPerfTracer tracer = DevilfishPerfTracerLookup.get();
        // Duplicate detection relies on SaRawMsg equality: add returns false while an equal
        // message is still queued.
        if (this.queuedMessages.add(message)) {
            boolean ok = false;

            try {
                tracer.willDispatchMessage(message.getDialogueId());
                this.messageStore.storeMessage(message);
                this.handleStoredMessage(message);
                ok = true;
            }
            finally {
                // Any exception from the tracer, the store or the dispatch removes the message
                // from the set and reports a discard. The exception still reaches the caller.
                if (!ok) {
                    if (log.isTraceEnabled()) {
                        log.trace("Dequeueing message on error: " + message);
                    }

                    this.queuedMessages.remove(message);
                    tracer.didDiscardMessage(message.getDialogueId());
                }
            }
        }
        else {
            if (log.isTraceEnabled()) {
                log.trace("Dropping duplicate message: " + message);
            }
        }
    }

    /**
     * Synchronized with start and stop so the executor cannot be replaced or shut down while a
     * task is being submitted.
     */
    synchronized void handleStoredMessage(SaRawMsg message)
            throws Exception {
        Runnable runner = new SaMessageRunnable(this.appRegistry,
                this.dialogueStore, this, this.messageSender, this.messageStore,
                message);
        this.executor.execute(runner);
    }

    public void onMessageHandled(SaRawMsg message) {
        if (log.isTraceEnabled()) {
            log.trace("Dequeueing handled message: " + message);
        }
        // Removing the message lets an equal message be accepted and dispatched again.
        this.queuedMessages.remove(message);
    }
}
