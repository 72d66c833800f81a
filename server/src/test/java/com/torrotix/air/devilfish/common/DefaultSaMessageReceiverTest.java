/*
 * Drives DefaultSaMessageReceiver with stub collaborators: an app registry whose lookup blocks for
 * every app name except app-20, and a sender that discards all output. Twenty-one transient
 * dialogues get one message each. After all the messages are handed to the started receiver, stop
 * is called. The receiver is then restarted, and app-20's message, delivered again, must reach the
 * registry lookup within ten seconds.
 */
package com.torrotix.air.devilfish.common;

import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A message still waiting for a handler when the receiver stops is handled when it is delivered
 * again after the receiver starts once more.
 */
public class DefaultSaMessageReceiverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aMessageDroppedByStopIsHandledWhenDeliveredAgainAfterStart() throws Exception {
        final CountDownLatch lastHandled = new CountDownLatch(1);
        // The first 20 messages keep all 20 handler threads busy until stop, so the 21st waits.
        SaAppRegistry apps = new SaAppRegistry() {
            public void addApp(SaApp app) {
            }

            public SaApp getAppForName(String appName) {
                if ("app-20".equals(appName)) {
                    // Counting down here records that app-20's message reached app lookup, which
                    // is all the test waits for.
                    lastHandled.countDown();
                }
                else {
                    try {
                        // Awaiting a latch that nobody counts down blocks until the thread is
                        // interrupted. The interrupt is then swallowed and the lookup returns
                        // null, so the blocked threads end only if stop interrupts them.
                        new CountDownLatch(1).await();
                    }
                    catch (InterruptedException e) {
                    }
                }
                return null;
            }

            public Collection<SaApp> getAllApps() {
                return Collections.emptyList();
            }
        };
        SaMessageSender sender = new SaMessageSender() {
            // Outgoing messages are dropped, and the sender always reports itself started, so the
            // receiver has nothing to wait for on the sending side.
            public void sendMessage(SaOutgoingMsg msg) {
            }

            public void start() {
            }

            public boolean isStarted() {
                return true;
            }

            public void stop() {
            }
        };
        FileSaDialogueStore dialogues = new FileSaDialogueStore(folder.newFolder("dialogues"));
        DefaultSaMessageReceiver receiver = new DefaultSaMessageReceiver(apps, dialogues, sender,
                new FileSaMessageStore(folder.newFolder("messages")), false);

        SaRawMsg[] messages = new SaRawMsg[21];
        for (int i = 0; i < messages.length; i++) {
            SaDialogue dialogue = dialogues.createTransientDialogue(URI.create("jms://server"),
                    "app-" + i, UUID.randomUUID());
            // Each message wraps an outgoing message with SUCCESS status on its own dialogue, and
            // the dialogue's app name selects which branch of the registry above it takes.
            messages[i] = new SaRawMsg(new SaOutgoingMsg(StatusCode.SUCCESS, dialogue, "ping"));
        }

        receiver.start();
        for (SaRawMsg message : messages) {
            receiver.handleMessage(message);
        }
        receiver.stop();

        receiver.start();
        try {
            // The same raw message object is delivered again, as a redelivery would bring it.
            receiver.handleMessage(messages[20]);
            assertTrue(lastHandled.await(10, TimeUnit.SECONDS));
        }
        finally {
            receiver.stop();
        }
    }
}
