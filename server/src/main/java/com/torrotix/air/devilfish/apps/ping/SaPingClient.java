package com.torrotix.air.devilfish.apps.ping;

import com.torrotix.air.devilfish.common.BaseSaApp;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaIncomingMsg;

import java.io.IOException;
import java.net.URI;

import org.apache.log4j.Logger;

/**
 * ping-pong 'client'.
 * As it can support multiple concurrent 'pings', its not really a client.
 */
public class SaPingClient extends BaseSaApp {
    
    /** logger */
    private static final Logger log = Logger.getLogger(SaPingClient.class);

    /** app name */
    public static final String APP_NAME = "com.torrotix.air.devilfish.apps.ping.SaPing";

    /**
     * ctor.
     */
    public SaPingClient() {
        super();
    }

    /**
     * @see com.torrotix.air.devilfish.common.SaApp#getAppName()
     */
    public String getAppName() {
        // Same name as SaPingServer.APP_NAME, so both ends register under one app name.
        return APP_NAME;
    }

    /**
     * @param type type
     * @return true if initiator
     */
    public boolean isDialogueInitiator(String type) {
        // Returns false for every type.
        return false;
    }

    /**
     * Send a ping to the specified url.
     * 
     * @param uri uri
     * @return new Dialogue
     * @throws Exception if something goes wrong
     * @see com.torrotix.air.devilfish.common.BaseSaApp#sendSimpleInitialMessage(java.net.URI, java.lang.String)
     */
    public SaDialogue sendPing(URI uri) throws Exception {
        // The type "ping" must match the string SaPingServer checks. Any other type gets
        // UNSUPPORTED_MESSAGE_TYPE.
        return sendSimpleInitialMessage(uri, "ping");
    }

    /**
     * @see com.torrotix.air.devilfish.common.SaApp#handleMessage(com.torrotix.air.devilfish.common.SaIncomingMsg)
     */
    public void handleMessage(SaIncomingMsg msg) {
        // Any reply ends the dialogue, whatever its type or status. The reply is not otherwise
        // inspected.
        SaDialogue dialogue = msg.getDialogue();
        
        log.trace("SaPingClient.handleMessage() msg.type: " + msg.getType());

        try {
            dialogue.delete();
        }
        catch (IOException e) {
            // A delete failure is only logged, so this method does not throw for it.
            log.error("Error deleting ping dialogue.", e);
        }
    }

    /**
     * @see com.torrotix.air.devilfish.common.SaApp#destroy()
     */
    public void destroy() {
    }
}
