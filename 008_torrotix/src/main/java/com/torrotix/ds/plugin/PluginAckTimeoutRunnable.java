/*
 * Runs a background loop that periodically finds plugin execution records whose agent never
 * acknowledged in time and fails or discards them. Each pass collects expired source-config,
 * discovery and automation task records in one transaction, then handles each record on its own.
 * When the record's dialogue is missing, has no listener, or has a listener of another type, only
 * the record is deleted, in a fresh transaction. Otherwise the plugin listener is told the step
 * failed, with an "ackTimeout" output property, and the dialogue is deleted. The loop ends only
 * when interrupted; any other error is logged and the next pass still runs.
 */
package com.torrotix.ds.plugin;

import com.torrotix.air.devilfish.apps.plugin.PluginExecutionListener;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.PluginTaskRequest;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecordFactory;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecord;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecordFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

public class PluginAckTimeoutRunnable implements Runnable {

    private static final Logger log = Logger.getLogger(PluginAckTimeoutRunnable.class);

    public static final String TIMEOUT_INTERVAL_PROP = "com.torrotix.ds.plugin.PluginAckTimeoutRunnable.TIMEOUT_INTERVAL";
    /**
     * Long.getLong reads the named JVM system property once, at class load; when it is unset or
     * not a valid long, 64000 ms (64 seconds) is used.
     */
    public static final long TIMEOUT_INTERVAL = Long.getLong(PluginAckTimeoutRunnable.TIMEOUT_INTERVAL_PROP, 64000L);

    public static final String ACK_TIMEOUT_OUTPUT_PROP = "ackTimeout";
    public static final String ACK_TIMEOUT_OUTPUT_PROP_VALUE =
        "This step has timed out because the agent did not respond with an acknowledgement within the specified time.";

    /**
     * Used to resolve each expired record's dialogue id to its live dialogue and listener.
     */
    private final SaDialogueStore dialogueStore;
    private final DiscoveryExecutionRecordFactory discoveryExecutionRecordFactory;

    public PluginAckTimeoutRunnable(SaDialogueStore dialogueStore) {
        this.dialogueStore = dialogueStore;
        // The discovery factory is resolved once here, while the source-config and automation
        // factories are looked up again on every pass through the private getters.
        this.discoveryExecutionRecordFactory = FactoryLookup.getDiscoveryExecutionRecordFactory();
    }

    @Override
    public void run() {
        // Only an InterruptedException reaching this catch stops the loop; every other Throwable,
        // Errors included, is logged and the thread sleeps again before retrying.
        while (true) {
            try {
                // Sleeping comes first, so the first cleanup happens one full interval after the
                // thread starts.
                Thread.sleep(TIMEOUT_INTERVAL);
                doCleanup();
            }
            catch (InterruptedException e) {
                break;
            }
            catch (Throwable e) {
                log.error("An error occurred while timing out "
                        + "unacked plugin task requests.",
                    e);
            }
        }
    }

    public void doCleanup() throws Exception {
        if (log.isTraceEnabled()) {
            log.trace("Looking for expirable plugin command records...");
        }

        // The three record kinds are gathered under their shared supertype so one loop can expire
        // them all.
        List<PluginExecutionRecord> expiredRecords = new ArrayList<PluginExecutionRecord>();
        TxManager txman = UDTxManagerLookup.get();
        // All three queries run in a single transaction. If one throws, the finally still ends the
        // transaction and the exception reaches run(), which logs it, so no record is expired on
        // that pass.
        txman.forceBegin();
        try {
            for (SourceConfigExecutionRecord record : this.getSourceConfigExecutionRecordFactory()
                .getExpiredRecords()) {
                expiredRecords.add(record);
            }
            for (DiscoveryExecutionRecord record : this.discoveryExecutionRecordFactory.getExpiredRecords()) {
                expiredRecords.add(record);
            }
            for (PluginTaskRequest record : this.getAutomationPluginFactory().getExpiredRequests()) {
                expiredRecords.add(record);
            }
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }

        if (!expiredRecords.isEmpty()) {
            log.warn(String.format(
                "Found %s expirable record(s). Automatically failing them.",
                expiredRecords.size()));
        }

        // Each record has its own try block, so a failure on one is logged with its dialogue id
        // and the remaining records are still processed.
        for (PluginExecutionRecord expiredRecord : expiredRecords) {
            try {
                if (log.isTraceEnabled()) {
                    log.trace("Expiring dialogue with ID " + expiredRecord.getDialogueId());
                }

                SaDialogue dialogue = this.dialogueStore.getDialogue(expiredRecord.getDialogueId());

                if (dialogue == null) {
                    log.debug("Plugin dialogue does not exist. Deleting record.");
                    // Each deletion opens its own transaction, because the read transaction above
                    // has already ended.
                    txman.forceBegin();
                    try {
                        expiredRecord.delete();
                        txman.commit();
                    }
                    finally {
                        txman.forceEnd();
                    }
                    continue;
                }

                SaDialogueEventListener listener = dialogue.getListener();
                if (listener == null) {
                    log.debug("Plugin dialogue had no listener. Deleting record.");
                    txman.forceBegin();
                    try {
                        expiredRecord.delete();
                        txman.commit();
                    }
                    finally {
                        txman.forceEnd();
                    }
                    continue;
                }

                // A listener of any other type cannot receive the failure callback, so the record
                // is dropped just as when there is no listener.
                if (!(listener instanceof PluginExecutionListener)) {
                    log.debug("Plugin dialogue's listener was not a PluginExecutionListener: " + listener.getClass()
                        + ". Deleting record.");
                    txman.forceBegin();
                    try {
                        expiredRecord.delete();
                        txman.commit();
                    }
                    finally {
                        txman.forceEnd();
                    }
                    continue;
                }

                PluginExecutionListener pluginListener = (PluginExecutionListener) listener;
                Properties ackTimeoutProperties = new Properties();
                ackTimeoutProperties.setProperty(ACK_TIMEOUT_OUTPUT_PROP, ACK_TIMEOUT_OUTPUT_PROP_VALUE);
                // The listener gets the dialogue together with the ackTimeout property carrying
                // the fixed explanation text.
                pluginListener.pluginCommandFailed(dialogue, ackTimeoutProperties);

                // On this path only the dialogue is deleted here; the record itself is not deleted
                // by this method.
                dialogue.delete();
            }
            catch (Exception e) {
                UUID dialogueId = expiredRecord.getDialogueId();
                log.error("Error cleaning up expired command for dialogue: " + dialogueId, e);
            }
        }
    }

    private SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return FactoryLookup.getSourceConfigExecutionRecordFactory();
    }

    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }

}
