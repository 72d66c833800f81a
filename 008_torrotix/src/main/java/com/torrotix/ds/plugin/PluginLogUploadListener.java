/*
 * Polls a log-upload dialogue in the dialogue store until its attributes report the logs received
 * or failed, or until the timeout passes. The dialogue is always removed afterward, and the method
 * throws unless the upload completed without failure. wasSuccessful reports the same outcome from
 * the stored flags.
 */
package com.torrotix.ds.plugin;

import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.commons.service.ServiceRegistry;

import java.io.Serializable;
import java.util.UUID;

import org.apache.log4j.Logger;

public class PluginLogUploadListener {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(PluginLogUploadListener.class);

    private UUID dialogueId;

    private boolean complete;

    private boolean failed;

    public PluginLogUploadListener(UUID dialogueId) {
        this.dialogueId = dialogueId;
    }

    public void waitForLogUpload(long timeoutMillis) throws Exception {
        SaDialogueStore store =
            (SaDialogueStore) ServiceRegistry.getInstance()
                .getInstance(SaDialogueStore.class);
        try {
            // Polls at most 300 ms apart until timeoutMillis has elapsed. Polling stops early once
            // either flag is true.
            long deadline = System.currentTimeMillis() + timeoutMillis;
            // The remaining time is recomputed from the clock after each poll. With a timeout of
            // 3000, the loop sleeps 300 ms at a time for roughly ten polls, and the last sleep is
            // shortened to the time left.
            for (long remaining = timeoutMillis; remaining > 0;
                    remaining = deadline - System.currentTimeMillis()) {
                Thread.sleep(Math.min(300L, remaining));
    
                SaDialogue dialogue = store.getDialogue(this.dialogueId);
                
                Serializable logsReceived = dialogue.getAttribute("LOGS_RECEIVED");
                if (logsReceived != null) {
                    // Any non-null value other than Boolean.TRUE sets the flag to false.
                    this.complete = Boolean.TRUE.equals(logsReceived);
                }
                
                Serializable logsFailed = dialogue.getAttribute("LOGS_FAILED");
                if (logsFailed != null) {
                    this.failed = Boolean.TRUE.equals(logsFailed);
                }
        
                if (log.isTraceEnabled()) {
                    log.trace("Checking log upload state for dialogue " + this.dialogueId 
                                + ": logsReceived=" + logsReceived 
                                + ", logsFailed=" + logsFailed);
                }
        
                if (this.complete || this.failed) {
                    if (log.isTraceEnabled()) {
                        log.trace("Logs were received or upload failed.");
                    }
                    break;
                }
            }
        }
        finally {
            if (log.isTraceEnabled()) {
                log.trace("Deleting log dialogue " + this.dialogueId);
            }
            // The dialogue is removed on every exit, including when a sleep or lookup throws.
            store.removeDialogue(this.dialogueId);
        }
        
        // Completion is checked first, so a failure reported before the logs arrived produces the
        // timeout message, not the upload-failed one.
        if (!this.complete) {
            throw new Exception("Logs were not uploaded in time.");
        }
        else if (this.failed) {
            throw new Exception("Logs failed to upload.");
        }
    }

    public boolean wasSuccessful() {
        return this.complete && !this.failed;
    }

}
