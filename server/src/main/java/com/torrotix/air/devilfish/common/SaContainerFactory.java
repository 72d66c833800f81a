/*
 * Wires a container in which dialogues and messages are kept on disk, each in its own directory,
 * with dialogue reads going through a caching layer.
 */
package com.torrotix.air.devilfish.common;

import java.io.File;

public class SaContainerFactory {
    public SaContainer createSaContainerWithCachingAndFileStorage(
            SaTransport transport,
            File dialogueStoreDir,
            File inboundStoreDir,
            File outboundStoreDir,
            boolean retryOnStart) {

        // The caching store wraps the file store, so everything the container's parts use goes
        // through the cache.
        SaDialogueStore dialogueStore = new CachingSaDialogueStore(new FileSaDialogueStore(
            dialogueStoreDir));

        // Inbound and outbound messages use separate stores and directories; if they were given
        // the same directory, each restore would also read the other side's messages.
        SaMessageStore inboundStore = new FileSaMessageStore(inboundStoreDir);
        SaMessageStore outboundStore = new FileSaMessageStore(outboundStoreDir);

        SaMessageSender messageSender = new DefaultSaMessageSender(outboundStore,
            transport,
            retryOnStart);

        // The registry, the receiver and the container all share this single dialogue store and
        // message sender.
        SaAppRegistry appRegistry = new DefaultSaAppRegistry(dialogueStore, messageSender);

        SaMessageReceiver messageReceiver = new DefaultSaMessageReceiver(appRegistry,
            dialogueStore,
            messageSender,
            inboundStore,
            retryOnStart);

        // No extra startables are passed, so the container's extra startables array is empty.
        SaContainer container = new SaContainer(appRegistry,
            dialogueStore,
            messageReceiver,
            messageSender,
            transport);

        return container;
    }
}
