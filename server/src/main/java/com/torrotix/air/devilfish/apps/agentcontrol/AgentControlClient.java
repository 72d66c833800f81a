/*
 * Sends agent control requests from the server side. Each send method creates a dialogue to an
 * agent URI, sets message properties and sends an INITIAL message. Most of them delete the
 * dialogue only when sending throws; sendUpgrade deletes it after every send. Replies come back
 * through handleMessage, which hands them to the dialogue's event listener. Replies on the fixed
 * transient metadata id go instead to the single metadata listener built in the constructor. Each
 * listener's handleResponse result decides whether a non-transient dialogue is deleted or stored
 * again, and acknowledgements are skipped.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.BaseSaApp;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.devilfish.common.StatusCode;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import org.apache.log4j.Logger;

public class AgentControlClient extends BaseSaApp implements AgentControlConstants {
    private static final Logger log
            = Logger.getLogger(AgentControlClient.class);
            
    /**
     * Dialogue Id to use for metadata transient dialogues
     */
    private static final UUID metaDataDialogueId
        = UUID.fromString("3bd3fb30-da74-4d50-b5cc-ee9d06af6b67");
  
    /**
     * Null when the no-argument constructor is used. In that case replies on the fixed transient
     * id find no listener and are dropped, and sendMetadataRequestWithLicense never picks the
     * transient id.
     */
    private final AgentMetadataSaDialogueEventListener metadataListener;
    
    public AgentControlClient() {
        this(null);
    }
    
    public AgentControlClient(AgentMetadataListener metadataListener) {
        // Wrapped once here so that every reply on the transient id reaches the same listener
        // instance, since those dialogues carry no listener of their own.
        if (metadataListener != null) {
            this.metadataListener = new AgentMetadataSaDialogueEventListener(metadataListener);
        } else {
            this.metadataListener = null;
        }
    }
    
    @Override
    public void destroy() {
        
    }

    @Override
    public String getAppName() {
        return APP_NAME;
    }

    @Override
    public void handleMessage(SaIncomingMsg msg) {
        SaDialogue dialogue = msg.getDialogue();
        String type = msg.getType();
        SaDialogueEventListener listener = dialogue.getListener();
        if (log.isTraceEnabled()) {
            log.trace("AgentControlClient.handleMessage() msg.type: " + type + ", msg.fromUrl: " + msg.getFromUrl() + ", msg.status: " + msg.getStatusCode());
        }
        // control_ack messages are ignored; the dialogue is cleaned up on the other responses.
        if (!MSG_TYPE_ACK.equals(type)) {
            // Defaults to deleting, so the dialogue is removed when no listener is found or when
            // the listener throws before returning.
            boolean deleteDialogue = true;
            try {
                // Responses to transient metadata requests go to the shared metadata listener
                if (listener == null && isNonDialogueMetadataRequestResponse(msg.getDialogueId(), msg.getType())) {
                    listener = metadataListener;
                }
                if (listener != null) {
                    // True deletes the dialogue; false keeps it for further replies by storing it
                    // again below.
                    deleteDialogue = listener.handleResponse(msg);
                }
            } finally {
                // Transient dialogues, such as the shared metadata id, are neither deleted nor
                // stored here.
                if (!dialogue.isTransientDialogue()) {
                    if (deleteDialogue) {
                        quietlyDeleteDialogue(dialogue);
                    } else {
                        try {
                            dialogue.store();
                        } catch (IOException e) {
                            // Rethrown unchecked because handleMessage declares no checked
                            // exceptions.
                            throw new RuntimeException("Unable to store dialogue", e);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean isDialogueInitiator(String msgType) {
        // Returns false for every message type, unlike AgentControlServer, which returns true for
        // each request type it handles.
        return false;
    }
    
    /**
     * @param uri the endpoint of the agent
     */
    public SaDialogue sendShutdown(URI uri) throws Exception {
        log.info("Sending control_shutdown to " + uri);
        return sendSimpleInitialMessage(uri, MSG_TYPE_SHUTDOWN);
    }
    
    /**
     * @param uri the endpoint of the agent
     */
    public SaDialogue sendRestart(URI uri) throws Exception {
        log.info("Sending control_reboot to " + uri);
        return sendSimpleInitialMessage(uri, MSG_TYPE_REBOOT);
    }
    
    public void sendUpgrade(URI uri, String jarUrl) throws Exception {
        log.info("Sending control_upgrade to " + uri);
        // No listener is attached, so any reply on this dialogue finds none in handleMessage.
        SaDialogue dialogue = createDialogue(uri, null);
        try {
            SaOutgoingMsg message = new SaOutgoingMsg(StatusCode.INITIAL, dialogue, MSG_TYPE_UPGRADE);
            // The jar location goes under both keys; AgentControlServer.handleUpgrade reads it
            // from PROP_TEST_URL.
            message.setProperty(PROP_TEST_URL, jarUrl);
            message.setProperty(PROP_JARURL, jarUrl);
            sendMessage(message);
        } catch (Exception e) {
            throw e;
        } finally {
            // Deleted right after sending, whether it succeeded or not, so no reply is tracked and
            // nothing is returned.
            quietlyDeleteDialogue(dialogue);
        }
    }

    /**
     * @param uri The agent URI to send to
     * @param listener
     * @param testUrl Server URL used for connectivity test
     * @param lastPropertiesHash The hash of the properties last retrieved
     * @return The created dialogue
     * @throws Exception
     */
    public SaDialogue sendMetadataRequest(URI uri, AgentMetadataListener listener, String testUrl, Integer lastPropertiesHash)
            throws Exception {
        log.debug("Sending control_get_metadata to " + uri);
        AgentMetadataSaDialogueEventListener eventListener
            = new AgentMetadataSaDialogueEventListener(listener);
        SaDialogue dialogue = createDialogue(uri, eventListener);
        try {
            SaOutgoingMsg message = new SaOutgoingMsg(StatusCode.INITIAL, dialogue, MSG_TYPE_GET_METADATA);
            message.setProperty(PROP_TEST_URL, testUrl);
            // A null hash is sent as 0. The server compares it with the collected map's hashCode,
            // so 0 usually forces the properties into the reply; an empty map also hashes to 0, so
            // it would be left out.
            if (lastPropertiesHash == null) {
                lastPropertiesHash = 0;
            }
            message.setProperty(PROP_PROPERTIES_LAST_HASH, lastPropertiesHash);
            sendMessage(message);
            return dialogue;
        } catch (Exception e) {
            // Deleted before rethrowing, so the listener is not left attached to a request that
            // never went out.
            quietlyDeleteDialogue(dialogue);
            throw e;
        }
    }
    
    /**
     * @param uri The agent URI to send to
     * @param listener
     * @param testUrl Server url used for connection test
     * @param lastPropertiesHash The hash of the properties that were last retrieved.  If they
     *        haven't changed the agent won't send the properties again.
     * @param licenseFilename
     * @param licenseText
     * @return The created dialogue
     * @throws Exception
     */
    public SaDialogue sendMetadataRequestWithLicense(URI uri, AgentMetadataListener listener,
            String testUrl, Integer lastPropertiesHash,
            String licenseFilename, String licenseText) throws Exception {
        log.debug("Sending " + MSG_TYPE_GET_METADATA_AND_UPDATE_LICENSE + " to " + uri);
        SaDialogue dialogue;
        // With no per-call listener but a shared one, the request uses a transient dialogue with
        // the fixed id. handleMessage then routes the reply to metadataListener.
        if (listener == null && metadataListener != null) {
            dialogue = createTransientDialogue(uri, metaDataDialogueId);
        } else {
            dialogue = createDialogue(uri, new AgentMetadataSaDialogueEventListener(listener));
        }
        try {
            SaOutgoingMsg message
                = new SaOutgoingMsg(StatusCode.INITIAL, dialogue,
                        MSG_TYPE_GET_METADATA_AND_UPDATE_LICENSE);
            message.setProperty(PROP_TEST_URL, testUrl);
            message.setProperty(PROP_LICENSE_FILENAME, licenseFilename);
            message.setProperty(PROP_LICENSE_TEXT, licenseText);
            if (lastPropertiesHash == null) {
                lastPropertiesHash = 0;
            }
            message.setProperty(PROP_PROPERTIES_LAST_HASH, lastPropertiesHash);
            sendMessage(message);
            return dialogue;
        } catch (Exception e) {
            // Only a per-call dialogue is deleted on failure; the shared transient one is left
            // alone.
            if (!dialogue.isTransientDialogue()) {
                quietlyDeleteDialogue(dialogue);
            }
            throw e;
        }
    }

    public SaDialogue sendUpdateLicense(URI uri,
            String licenseFilename, String licenseText) throws Exception {
        log.debug("Sending control_update_license to " + uri);
        // No listener is attached; AgentControlServer.handleUpdateLicense writes the license file
        // and sends no reply.
        SaDialogue dialogue = createDialogue(uri, null);
        try {
            SaOutgoingMsg message
                = new SaOutgoingMsg(StatusCode.INITIAL, dialogue, MSG_TYPE_UPDATE_LICENSE);
            message.setProperty(PROP_LICENSE_FILENAME, licenseFilename);
            message.setProperty(PROP_LICENSE_TEXT, licenseText);
            sendMessage(message);
            return dialogue;
        } catch (Exception e) {
            quietlyDeleteDialogue(dialogue);
            throw e;
        }
    }
    
    public SaDialogue sendConnectivityTestRequest(URI agentUrl,
            String url,
            AgentConnectivityListener listener) throws Exception {
        log.debug("Sending control_conn_test to " + agentUrl);
        AgentConnectivitySaDialogueEventListener eventListener =
            new AgentConnectivitySaDialogueEventListener(listener);
        SaDialogue dialogue = createDialogue(agentUrl, eventListener);
        try {
            SaOutgoingMsg message = new SaOutgoingMsg(
                    StatusCode.INITIAL, dialogue, MSG_TYPE_CONNECTIVITY_TEST);
            // The URL goes under both keys. AgentControlServer.handleConnectivityTest downloads
            // from PROP_TEST_URL and sends its test log back in PROP_LOG.
            message.setProperty(PROP_JARURL, url);
            message.setProperty(PROP_TEST_URL, url);
            sendMessage(message);
            return dialogue;
        } catch (Exception e) {
            quietlyDeleteDialogue(dialogue);
            throw e;
        }
    }
    
    /**
     * Asks the agent for its name, version and work directory.
     * @param uri The agent URI to send to
     * @return The created dialogue
     */
    public SaDialogue sendVersionRequest(URI uri, AgentVersionListener listener) throws Exception {
        log.debug("Sending control_get_metadata for the version to " + uri);
        return sendInformationRequest(uri, new AgentVersionSaDialogueEventListener(listener));
    }

    /**
     * Asks the agent for its properties, system properties and environment.
     * @param uri The agent URI to send to
     * @return The created dialogue
     */
    public SaDialogue sendPropertiesRequest(URI uri, AgentPropertiesListener listener) throws Exception {
        log.debug("Sending control_get_metadata for the properties to " + uri);
        return sendInformationRequest(uri, new AgentPropertiesSaDialogueEventListener(listener));
    }

    private SaDialogue sendInformationRequest(URI uri, SaDialogueEventListener eventListener)
            throws Exception {
        // Shared by the version and properties requests. Both send the same control_get_metadata
        // message, and only the event listener that reads the reply differs.
        SaDialogue dialogue = createDialogue(uri, eventListener);
        try {
            SaOutgoingMsg message = new SaOutgoingMsg(StatusCode.INITIAL, dialogue, MSG_TYPE_GET_METADATA);
            // no hash of earlier properties, so the agent always sends them
            message.setProperty(PROP_PROPERTIES_LAST_HASH, 0);
            sendMessage(message);
            return dialogue;
        } catch (Exception e) {
            quietlyDeleteDialogue(dialogue);
            throw e;
        }
    }

    @Override
    public boolean isTransientDialogueUsed(UUID dialogueId, String msgType) {
        // Reports as transient the same replies that handleMessage routes to metadataListener.
        return isNonDialogueMetadataRequestResponse(dialogueId, msgType);
    }
    
    private boolean isNonDialogueMetadataRequestResponse(UUID dialogueId, String msgType) {
        // Only control_response and error messages on the fixed id qualify; a control_ack on that
        // id does not.
        return metaDataDialogueId.equals(dialogueId)
            && (MSG_TYPE_RESPONSE.equals(msgType)
                    || "error".equals(msgType));
    }
}
