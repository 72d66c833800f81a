/*
 * Resends a copied list of stored raw messages over the transport, deleting each one from the
 * store only once its send has returned.
 */
package com.torrotix.air.devilfish.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

class DefaultSaMessageSenderRunnable implements Runnable {
    private final static Logger log = Logger.getLogger(DefaultSaMessageSenderRunnable.class);

    private final SaTransport transport;
    private final SaMessageStore messageStore;
    private final List<SaRawMsg> messageList;

    DefaultSaMessageSenderRunnable(SaTransport transport, SaMessageStore messageStore, SaRawMsg message) {
        this.transport = transport;
        this.messageStore = messageStore;
        this.messageList = new ArrayList<SaRawMsg>();
        this.messageList.add(message);
    }

    DefaultSaMessageSenderRunnable(SaTransport transport, SaMessageStore messageStore, List<SaRawMsg> messageList) {
        this.transport = transport;
        this.messageStore = messageStore;
        this.messageList = new ArrayList<SaRawMsg>();
        this.messageList.addAll(messageList);
    }

    public void run() {
        for (SaRawMsg message: this.messageList) {
            try {
                this.transport.sendMessage(message);
                // Deletion follows the send, so a message whose send throws stays in the store.
                this.messageStore.deleteMessage(message);
            }
            catch (Exception e) {
                // A failure on one message, in either send or delete, is logged, and the loop
                // moves on to the next.
                log.error("Error sending message", e);
            }
        }
    }
}
