/*
 * Ties the app registry, dialogue store, message receiver, message sender, transport and any extra
 * startables into one unit, and starts and stops them in a fixed order. start and stop are
 * synchronized and do nothing if the container is already in the requested state. The app-registry
 * methods simply pass through to the wrapped registry.
 */
package com.torrotix.air.devilfish.common;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class SaContainer implements SaAppRegistry, SaContainerConstants, SaStartable {
    private static final Logger log = Logger.getLogger(SaContainer.class);

    // ================================================================================
    // Members
    // ================================================================================

    private final AtomicBoolean started;
    private final SaAppRegistry appRegistry;
    private final SaDialogueStore dialogueStore;
    private final SaMessageReceiver messageReceiver;
    private final SaMessageSender messageSender;
    private final SaTransport transport;
    /**
     * Set from the varargs parameter; it is an empty array when none are given, and null only if a
     * caller passes null explicitly.
     */
    private final SaStartable[] otherStartables;

    public SaContainer(
            SaAppRegistry appRegistry,
            SaDialogueStore dialogueStore,
            SaMessageReceiver messageReceiver,
            SaMessageSender messageSender,
            SaTransport transport,
            SaStartable... otherStartables) {
        this.started = new AtomicBoolean(false);
        this.appRegistry = appRegistry;
        this.dialogueStore = dialogueStore;
        this.messageReceiver = messageReceiver;
        this.messageSender = messageSender;
        this.transport = transport;
        this.otherStartables = otherStartables;
    }
    
    @Override
    public synchronized void start() throws Exception {
        if (!isStarted()) {
            log.info("Starting SaContainer...");

            // The receiver is started before it is handed to the transport and before the
            // transport starts, so incoming traffic always has a running receiver. The sender
            // starts after the transport it sends through.
            messageReceiver.start();
            transport.setSaMessageReceiver(messageReceiver);
            transport.start();
            messageSender.start();

            if (otherStartables != null) {
                for (SaStartable startable : otherStartables) {
                    startable.start();
                }
            }

            // Apps are started last, and only those that also implement SaStartable.
            for (SaApp app : appRegistry.getAllApps()) {
                if (app instanceof SaStartable) {
                    ((SaStartable) app).start();
                }
            }

            // The flag is set only after every part has started. If one throws, the parts already
            // started keep running and the flag stays false, so calling start again calls start on
            // all of them once more.
            started.set(true);

            log.info("Started SaContainer");
        }
    }

    @Override
    public boolean isStarted() {
        // Not synchronized; the AtomicBoolean gives a current read without waiting for a start or
        // stop in progress.
        return started.get();
    }

    @Override
    public synchronized void stop() {
        if (isStarted()) {
            log.info("Stopping SaContainer...");

            // Extra startables are stopped first, then the receiver, the sender, the transport and
            // finally the apps, which is not the reverse of the start order.
            if (otherStartables != null) {
                for (SaStartable startable : otherStartables) {
                    startable.stop();
                }
            }

            messageReceiver.stop();
            messageSender.stop();
            
            transport.stop();

            for (SaApp app : appRegistry.getAllApps()) {
                if (app instanceof SaStartable) {
                    ((SaStartable) app).stop();
                }
            }

            started.set(false);
            
            log.info("Stopped SaContainer");
        }
    }

    // ================================================================================
    // Getters/Setters
    // ================================================================================

    public SaAppRegistry getAppRegistry() {
        return appRegistry;
    }

    public SaDialogueStore getDialogueStore() {
        return dialogueStore;
    }

    public SaMessageReceiver getMessageReceiver() {
        return messageReceiver;
    }

    public SaMessageSender getMessageSender() {
        return messageSender;
    }

    // ================================================================================
    // Public
    // ================================================================================

    @Override
    public void addApp(SaApp app) {
        // Adds the app to the wrapped registry only; an app added after start is not started by
        // this container.
        getAppRegistry().addApp(app);
    }

    @Override
    public SaApp getAppForName(String appName) {
        return getAppRegistry().getAppForName(appName);
    }

    @Override
    public Collection<SaApp> getAllApps() {
        return getAppRegistry().getAllApps();
    }
}
