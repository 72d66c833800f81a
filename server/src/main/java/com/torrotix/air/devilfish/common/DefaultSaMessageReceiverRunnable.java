/*
 * Feeds a copied list of messages, one at a time, into DefaultSaMessageReceiver.handleMessage,
 * logging and skipping any that throws so the rest still run.
 */
package com.torrotix.air.devilfish.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

class DefaultSaMessageReceiverRunnable implements Runnable {
    private final static Logger log = Logger.getLogger(DefaultSaMessageReceiverRunnable.class);

    private final DefaultSaMessageReceiver messageReceiver;
    private final List<SaRawMsg> messageList;

    DefaultSaMessageReceiverRunnable(DefaultSaMessageReceiver messageReceiver, SaRawMsg message) {
        this.messageList = new ArrayList<SaRawMsg>();
        this.messageReceiver = messageReceiver;
        this.messageList.add(message);
    }

    DefaultSaMessageReceiverRunnable(DefaultSaMessageReceiver messageReceiver, List<SaRawMsg> messageList) {
        // Copies the list so later changes to the caller's list do not affect the run.
        this.messageList = new ArrayList<SaRawMsg>();
        this.messageReceiver = messageReceiver;
        this.messageList.addAll(messageList);
    }

    public void run() {
        for (SaRawMsg message: this.messageList) {
            try {
                // handleMessage drops any message that is equal to one still in flight.
                this.messageReceiver.handleMessage(message);
            }
            catch (Exception e) {
                log.error("Error handling message", e);
            }
        }
    }
}
