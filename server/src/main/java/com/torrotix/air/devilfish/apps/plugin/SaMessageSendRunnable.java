/*
 * Runnable that checks its sender and message for null and then hands the send to an
 * SaMessageSendTask, so the sending and error logging live in that one class.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaMessageSender;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;

public class SaMessageSendRunnable 
implements Runnable {
    
    private SaMessageSendTask task;

    
    public SaMessageSendRunnable(
            SaMessageSender sender,
            SaOutgoingMsg message) {
        // Both arguments are checked here at construction, so a bad argument shows up where the
        // runnable is built, not later when a thread runs it.
        if (sender == null) {
            throw new IllegalArgumentException("Message Sender must be non-null.");
        }
        if (message == null) {
            throw new IllegalArgumentException("Message must be non-null.");
        }
        this.task = new SaMessageSendTask(message, sender);
    }


    /***********************************************************************************************
     * Send the message.
     */
    public void run() {
        task.run();
    }
}
