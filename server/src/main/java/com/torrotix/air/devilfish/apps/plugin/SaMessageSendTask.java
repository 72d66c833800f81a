/*
 * TimerTask that sends one outgoing message through a sender. It logs the message type and
 * dialogue id before sending, and again with the exception if sending fails.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaMessageSender;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;

import java.util.TimerTask;

import org.apache.log4j.Logger;

public class SaMessageSendTask
extends TimerTask {
    // --------------------------------------
    // Constants
    
    /** Logger */
    final static Logger log =
        Logger.getLogger(SaMessageSendTask.class);
    
    
    // --------------------------------------
    // Data Members
    
    /***********************************************************************************************
     * The message to send
     */
    private final SaOutgoingMsg message;
    
    /***********************************************************************************************
     * The thing that sends the message
     */
    private final SaMessageSender sender;
    

    // --------------------------------------
    // Constructors

    /***********************************************************************************************
     * Constructor
     * 
     * @param response the response to send
     */
    public SaMessageSendTask(SaOutgoingMsg response, SaMessageSender sender) {
        // Neither argument is checked here; SaMessageSendRunnable checks both for null before it
        // builds a task.
        this.message = response;
        this.sender = sender;
    }

    
    // --------------------------------------
    // Methods

    /***********************************************************************************************
     * The timer runnable
     */
    public void run() {
        log.debug("Sending " + message.getType() + " for " + message.getDialogueId());

        try {
            // Any exception from the sender is caught and logged, not rethrown. An exception
            // escaping a TimerTask's run cancels its java.util.Timer, so catching it keeps later
            // tasks on the same timer running.
            sender.sendMessage(message);
        }
        catch (Exception e) {
            log.error("Error sending " + message.getType() + " for " + message.getDialogueId(),
                e);
        }
    }
}
