/*
 * Answers a ping message with a SUCCESS pong reply and any other type with
 * UNSUPPORTED_MESSAGE_TYPE. It then deletes the dialogue whether or not the reply was sent. It
 * uses the same app name string as SaPingClient, and claims dialogue initiation only for the ping
 * type.
 */
package com.torrotix.air.devilfish.apps.ping;

import com.torrotix.air.devilfish.common.BaseSaApp;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.devilfish.common.StatusCode;

import org.apache.log4j.Logger;

/**
 * Ping-pong server.
 */
public class SaPingServer extends BaseSaApp {

    /** app name */
    public final static String APP_NAME = "com.torrotix.air.devilfish.apps.ping.SaPing";

    /** logger */
    private static final Logger log = Logger.getLogger(SaPingServer.class);

    /**
     * ctor.
     */
    public SaPingServer() {
    }

    /**
     * @see com.torrotix.air.devilfish.common.SaApp#getAppName()
     */
    public String getAppName() {
        return APP_NAME;
    }

    /**
     * @see com.torrotix.air.devilfish.common.SaApp#handleMessage(com.torrotix.air.devilfish.common.SaIncomingMsg)
     */
    public void handleMessage(SaIncomingMsg msg) {
        SaDialogue dialogue = msg.getDialogue();
        
        try {
            SaOutgoingMsg response = null;
            // A null type falls to the else branch, because "ping".equals(null) is false.
            if ("ping".equals(msg.getType())) {
                response = new SaOutgoingMsg(StatusCode.SUCCESS, dialogue, "pong");
            }
            else {
                log.error("Ping App received not ping msg!");
                response = 
                        new SaOutgoingMsg(StatusCode.UNSUPPORTED_MESSAGE_TYPE, dialogue, "unsupported");
            }
            
            sendMessage(response);
        }
        catch (Exception e) {
            // A send failure is rethrown unchecked, but only after the finally block has deleted
            // the dialogue.
            throw new RuntimeException("Error responding to ping request.", e);
        }
        finally {
            // Runs after a reply, after an unsupported reply, and after an exception, so no ping
            // dialogue stays open.
            quietlyDeleteDialogue(dialogue);
        }
    }

    /**
     * @see com.torrotix.air.devilfish.common.SaApp#destroy()
     */
    public void destroy() {
    }

    /**
     * @param type type
     * @return true if initiator
     */
    public boolean isDialogueInitiator(String type) {
        // Only the exact, case-sensitive string ping returns true; null returns false.
        return "ping".equals(type);
    }
}
