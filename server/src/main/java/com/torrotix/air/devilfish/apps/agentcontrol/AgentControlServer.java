/*
 * Handles control requests on the agent side. handleMessage dispatches each message type to a
 * handler that acts through the supplied AgentControl, the HttpClient or a LicenseFileUpdater.
 * Metadata handlers reply on the same dialogue with the version, work directory and name, plus the
 * collected properties when their hash has changed. The connectivity handler replies with a text
 * log of two checks. Shutdown and reboot delete the dialogue and send nothing, while upgrade
 * downloads a jar and then calls AgentControl.upgrade. A checked failure in any handler leaves
 * handleMessage as a RuntimeException.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.apps.WebUrlUpdatingApp;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.devilfish.common.StatusCode;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.log4j.Logger;

public class AgentControlServer extends WebUrlUpdatingApp implements AgentControlConstants {
    private static final Logger log
            = Logger.getLogger(AgentControlServer.class);

    private final String agentName;
    private final AgentControl agentControl;
    private final HttpClient httpClient;
    
    /**
     * Only the four-argument constructor can set this to false; handleUpgrade then throws before
     * downloading.
     */
    private boolean allowUpgrades = true;
    
    public AgentControlServer(String agentName, AgentControl agentControl,
                              HttpClient httpClient) {
        this.agentName = agentName;
        this.agentControl = agentControl;
        this.httpClient = httpClient;
    }
    
    
    public AgentControlServer(String agentName, AgentControl agentControl,
            HttpClient httpClient, boolean allowUpgrades) {
        this(agentName, agentControl, httpClient);
        this.allowUpgrades = allowUpgrades;
    }
    
    @Deprecated
    public AgentControlServer(String agentName, AgentControl agentControl, Map<String, String> properties,
            Map<String, String> systemProperties, Map<String, String> environment, HttpClient httpClient) {
        // The property maps are not stored; properties are collected per request in
        // getPropertiesAndSend.
        this.agentName = agentName;
        this.agentControl = agentControl;
        this.httpClient = httpClient;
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
        String type = msg.getType();
        if (log.isTraceEnabled()) {
            log.trace("AgentControlServer.handleMessage() msg.type: " + type + ", msg.fromUrl: " + msg.getFromUrl() + ", msg.status: " + msg.getStatusCode());
        }

        try {
            if (MSG_TYPE_REBOOT.equals(type)) {
                handleReboot(msg);
            } else if (MSG_TYPE_CONNECTIVITY_TEST.equals(type)) {
                handleConnectivityTest(msg);
            } else if (MSG_TYPE_UPGRADE.equals(type)) {
                handleUpgrade(msg);
            } else if (MSG_TYPE_SHUTDOWN.equals(type)) {
                handleShutdown(msg);
            } else if (MSG_TYPE_GET_METADATA.equals(type)) {
                handleGetMetadata(msg);
            } else if (MSG_TYPE_GET_METADATA_AND_UPDATE_LICENSE.equals(type)) {
                handleGetMetadataAndUpdateLicense(msg);
            } else if (MSG_TYPE_UPDATE_LICENSE.equals(type)) {
                handleUpdateLicense(msg);
            } else {
                // Every other type, including error, control_ack and control_response, goes to
                // handleError.
                handleError(msg, type);
            }
        } catch (Exception e) {
            // Wrapped because handleMessage declares no checked exceptions; the handlers' finally
            // blocks have already deleted their dialogues.
            throw new RuntimeException("Error responding to agent control request.", e);
        }
    }

    private void handleGetMetadata(SaIncomingMsg msg) throws Exception {
        log.debug("Got Get Properties message");
        SaDialogue dialogue = msg.getDialogue();
        try {
            getPropertiesAndSend(msg);
        } finally {
            // Deleted even when collecting or sending fails, so each request's dialogue ends here.
            quietlyDeleteDialogue(dialogue);
        }
    }
    
    private void handleGetMetadataAndUpdateLicense(SaIncomingMsg msg) throws Exception {
        log.debug("Got Get Properties message");
        SaDialogue dialogue = msg.getDialogue();
        try {
            // The reply goes out before the license file is written, so a later license update
            // failure is not reflected in the response.
            getPropertiesAndSend(msg);
            String licenseFilename = (String) msg.getProperty(PROP_LICENSE_FILENAME);
            String licenseText = (String) msg.getProperty(PROP_LICENSE_TEXT);
            new LicenseFileUpdater(licenseFilename, licenseText).updateLicenseFile();
        } finally {
            quietlyDeleteDialogue(dialogue);
        }
    }
    
    private void handleUpdateLicense(SaIncomingMsg msg) throws Exception {
        log.debug("Got Update License message");
        SaDialogue dialogue = msg.getDialogue();
        try {
            String licenseFilename = (String) msg.getProperty(PROP_LICENSE_FILENAME);
            String licenseText = (String) msg.getProperty(PROP_LICENSE_TEXT);
            new LicenseFileUpdater(licenseFilename, licenseText).updateLicenseFile();
        } finally {
            quietlyDeleteDialogue(dialogue);
        }
    }
    
    private void getPropertiesAndSend(
            SaIncomingMsg msg) throws Exception {
        SaOutgoingMsg respMsg =
            new SaOutgoingMsg(StatusCode.SUCCESS, msg.getDialogue(), MSG_TYPE_RESPONSE);
        // AGENT_HOME must be set. If it is missing, getenv returns null and the endsWith call
        // below throws NullPointerException.
        String agentHome = System.getenv("AGENT_HOME");
        // Strips every trailing slash. For example, /opt/agent// becomes /opt/agent, which gives a
        // workdir of /opt/agent/var/work/ when File.separator is "/".
        while (agentHome.endsWith("/")) {
            agentHome = agentHome.substring(0, agentHome.length() - 1);
        }
        String workdir
            = agentHome + File.separator + "var" + File.separator +
                    "work" + File.separator;
        respMsg.setProperty(PROP_VERSION, agentControl.getVersion());
        respMsg.setProperty(PROP_WORKDIR, workdir);
        respMsg.setProperty(PROP_NAME, agentName);
        String testWebUrl = (String) msg.getProperty(PROP_TEST_URL);
        updateServerUrl(testWebUrl);
        PropertiesCollector propertiesCollector
             = new PropertiesCollectorImpl(testWebUrl);
        // Unboxing needs this key to be present. AgentControlClient always sets it, sending 0 for
        // a null hash.
        int propertyLastHash = (Integer) msg.getProperty(PROP_PROPERTIES_LAST_HASH);
        Map<String, String> collectedProperties = propertiesCollector.getProperties();
        // Map.hashCode is the sum of the entry hashes, and an equal value is taken as unchanged,
        // so the map is omitted. For example, a client sending 0 receives no properties if the
        // collected map is empty, because an empty map hashes to 0.
        if (collectedProperties.hashCode() != propertyLastHash) {
            respMsg.setProperty(PROP_PROPERTIES, collectedProperties);
            log.trace("Sending " + collectedProperties.size() + " properties");
        } else {
            log.trace("Property hash is unchanged - skipping properties.");
        }
        Map<String, String> errors = propertiesCollector.getErrors();
        if (!errors.isEmpty()) {
            respMsg.setProperty(PROP_ERRORS, errors);
        }
        sendMessage(respMsg);
    }

    private void handleReboot(SaIncomingMsg msg) {
        SaDialogue dialogue = msg.getDialogue();
        // The dialogue is deleted before the restart is triggered, and no reply is sent.
        quietlyDeleteDialogue(dialogue);
        agentControl.restart();
    }
    
    private void handleConnectivityTest(SaIncomingMsg msg) throws Exception {
        SaDialogue dialogue = msg.getDialogue();

        try {
            log.info("Running connectivity test");
            String agentHome = System.getenv("AGENT_HOME");
            // The download URL comes from PROP_TEST_URL; the client sets PROP_JARURL to the same
            // value.
            String jarUrl = (String) msg.getProperty(PROP_TEST_URL);
            String response = runConnectivityTest(agentHome, jarUrl);
            // The status is SUCCESS even when a check fails; failures appear only as [Failed]
            // lines in the PROP_LOG text.
            SaOutgoingMsg respMsg = new SaOutgoingMsg(StatusCode.SUCCESS, dialogue, MSG_TYPE_RESPONSE);
            respMsg.setProperty(PROP_LOG, response);
            sendMessage(respMsg);
        } finally {
            quietlyDeleteDialogue(dialogue);
        }
    }
    
    
    protected void handleUpgrade(SaIncomingMsg msg) {
        // The refusal happens before the dialogue is deleted, so a refused upgrade leaves the
        // dialogue in place.
        if (!allowUpgrades) {
            throw new RuntimeException("Agent does not allow upgrades!");
        }
        SaDialogue dialogue = msg.getDialogue();

        String jarUrl = (String) msg.getProperty(PROP_TEST_URL);

        log.info("Downloading jar file from : " + jarUrl);
        // Deleted before the download starts, so no reply is sent whether the upgrade works or
        // not.
        quietlyDeleteDialogue(dialogue);
        try {
            HttpGet method = new HttpGet(jarUrl);
            try {
                File workingDirectory = new File(".");
                File upgradeJar =
                    new File(workingDirectory, "air-agentupgrade.jar");
                HttpResponse response = this.httpClient.execute(method);
                // Any status other than 200 throws here, before anything is copied to the jar
                // file.
                checkResponse(method, response);
                InputStream dataStream = response.getEntity().getContent();
                IO.copy(dataStream, upgradeJar);
                dataStream.close();
            } finally {
                method.releaseConnection();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Reached only after the jar was copied, because a download failure throws above and skips
        // the upgrade.
        this.agentControl.upgrade();
    }

    private void handleShutdown(SaIncomingMsg msg) {
        SaDialogue dialogue = msg.getDialogue();
        quietlyDeleteDialogue(dialogue);
        agentControl.shutdown();
    }

    private void handleError(SaIncomingMsg msg, String type) throws Exception {
        SaDialogue dialogue = msg.getDialogue();
        StatusCode status = msg.getStatusCode();
        // Error statuses about dialogue or app mismatch, a missing dialogue or app, or INITIAL
        // delete the dialogue. UNSUPPORTED_MESSAGE_TYPE and unknown codes are only logged, which
        // keeps it.
        if("error".equals(type)) {
            if(StatusCode.DIALOGUE_DOES_NOT_MATCH_APP.equals(status)) {
                log.error("REceived DialogueDoesNotMatchApp error from AgentControlClient!");
                quietlyDeleteDialogue(dialogue);
            } else if(StatusCode.DIALOGUE_NOT_FOUND.equals(status)) {
                log.error("Received DialogueNotFound from agentcontrol client!");
                quietlyDeleteDialogue(dialogue);
            } else if(StatusCode.APP_NOT_FOUND.equals(status)) {
                log.error("Received AppNotFound for agentcontrol client!");
                quietlyDeleteDialogue(dialogue);
            } else if(StatusCode.INITIAL.equals(status)) {
                log.error("Received initial from agentcontrol client for something other than reboot or upgrade!");
                quietlyDeleteDialogue(dialogue);
            } else if(StatusCode.UNSUPPORTED_MESSAGE_TYPE.equals(status)) {
                log.error("Received UNSUPPORTED_MESSAGE_TYPE from agentcontrol clent!");
            } else {
                log.error("Received something with a status code i don't know about : " + status);
            }
        } else if (MSG_TYPE_ACK.equals(type)) {
            log.error("Received an ack from the agent control client!");
            // An unexpected ack or response is answered with UNSUPPORTED_MESSAGE_TYPE on the same
            // dialogue, and the dialogue is not deleted.
            SaOutgoingMsg outMsg = new SaOutgoingMsg(StatusCode.UNSUPPORTED_MESSAGE_TYPE, dialogue, type);
            sendMessage(outMsg);
        } else if (MSG_TYPE_RESPONSE.equals(type)) {
            log.error("Received a response from the agent control client!");
            SaOutgoingMsg outMsg = new SaOutgoingMsg(StatusCode.UNSUPPORTED_MESSAGE_TYPE, dialogue, type);
            sendMessage(outMsg);
        }
    }

    @Override
    public boolean isDialogueInitiator(String msgType) {
        boolean result = false;
        // Exactly the seven request types that handleMessage dispatches to a dedicated handler
        // return true.
        if (MSG_TYPE_REBOOT.equals(msgType)
                || MSG_TYPE_UPGRADE.equals(msgType)
                || MSG_TYPE_SHUTDOWN.equals(msgType)
                || MSG_TYPE_GET_METADATA.equals(msgType)
                || MSG_TYPE_GET_METADATA_AND_UPDATE_LICENSE.equals(msgType)
                || MSG_TYPE_UPDATE_LICENSE.equals(msgType)
                || MSG_TYPE_CONNECTIVITY_TEST.equals(msgType)) {
            result = true;
        }
        return result;
    }

    private void checkResponse(
            HttpRequestBase request,
            HttpResponse response) throws IOException {
        String reason = response.getStatusLine().getReasonPhrase();
        int statusCode = response.getStatusLine().getStatusCode();

        // Only 200 passes. 401 and 500 throw IOException, while 404 and every other code throw
        // RuntimeException; for example, a 302 fails with "302 - " followed by its reason phrase.
        switch (statusCode) {
            case 200:
                return;
            case 401: 
                throw new IOException(statusCode + " - Unauthorized access.");
            case 404: throw new RuntimeException(statusCode + " - " +
                    request.getURI() + " not found!");
            // For 500, the response body is read into the exception message.
            case 500: throw new IOException(statusCode + " - " + reason + 
                    ": " + IO.readText(response.getEntity().getContent()));
            default: throw new RuntimeException(statusCode + " - " + reason);
        }
    }
    
    
    private String runConnectivityTest(String agentHome, String url) {
        StringBuilder builder = new StringBuilder();

        // Verify the properties and version return okay
        builder.append("Test server to agent direct connection and agent settings...");
        // A null version counts as the agent failing to read its installation.
        if (this.agentControl.getVersion() != null) {
            builder.append("[OK]\n");
        }
        else {
            builder.append("[Failed]\n");
            builder.append("Result: The agent could not read its version and "
                + "required properties from its installation. Check the agent "
                + "configuration to ensure AGENT_HOME is correct and that the "
                + "agent has permissions to all files in its directory. See the "
                + "agent log for more details.\n");
        }

        // Verify the agent can download files from the server
        builder.append("Testing agent to server HTTP connection by downloading "
                       + url + "...");

        // A random suffix makes it unlikely that two tests collide; nextInt may be negative, which
        // gives a name such as .test-12345.
        File testFile = new File(".test" + new Random().nextInt());
        try {
            downloadServerFile(url, testFile);

            // Only the file's existence is checked; its content is not compared.
            if (testFile.exists()) {
                builder.append("[OK]\n");
            }
            else {
                builder.append("[Failed]\n");
            }
        }
        catch (Exception e) {
            builder.append("[Failed]\n");
            builder.append("Result: Server can communicate with the agent to "
                + "do work but the agent can not download plugins or artifacts "
                + "from the server and can not upload logs to the server. "
                + "Please check the server's 'External URL' setting in "
                + "Settings - System Settings.\n");
            log.error("Error downloading test file!", e);
            // The exception text is added to the log so the client sees the cause in PROP_LOG.
            builder.append("Exception: " + e.getMessage()).append("\n");
        }
        finally {
            // The downloaded file is removed whatever the outcome.
            testFile.delete();
        }

        return builder.toString();
    }
    
    /**
     * Follows the same download steps as handleUpgrade. Every error, including non-200 statuses
     * from checkResponse, becomes a RuntimeException that runConnectivityTest catches and reports
     * as [Failed].
     */
    private void downloadServerFile(String url, File file) {
        try {
            HttpGet method = new HttpGet(url);
            try {
                HttpResponse response = this.httpClient.execute(method);
                checkResponse(method, response);
                InputStream dataStream = response.getEntity().getContent();
                IO.copy(dataStream, file);
                dataStream.close();
            } finally {
                // The connection is released even if checkResponse or the copy throws.
                method.releaseConnection();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
