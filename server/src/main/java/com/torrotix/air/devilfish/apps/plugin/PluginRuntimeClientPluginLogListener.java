/*
 * Tracks the upload of a plugin command's log and records its result on the dialogue.
 * handleResponse acts only on the first log response. A success status code marks the dialogue
 * with LOGS_RECEIVED and any other code marks LOGS_FAILED, and each result is then forwarded to
 * the optional child listener. Other message types are ignored, and handleResponse returns false
 * in every case.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.SaMessage;
import com.torrotix.air.devilfish.common.StatusCode;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

class PluginRuntimeClientPluginLogListener
    implements PluginLogListener, PluginRuntimeConstants, SaDialogueEventListener {

    //****************************************************************************
    // Class
    //****************************************************************************
    private static final long serialVersionUID = 1L;

    private static final Logger log =
        Logger.getLogger(PluginRuntimeClientPluginLogListener.class);
    
    //****************************************************************************
    // Instance
    //****************************************************************************
    private final AtomicBoolean handled = new AtomicBoolean(false);
    /**
     * Set once in a constructor and reported unchanged by isAutoDeleteDialogue.
     */
    private boolean autoDeleteDialogue = false;

    /**
     * Also told of the outcome, or null.
     */
    private final PluginLogListener childListener;

    
    //****************************************************************************
    // Constructors
    //****************************************************************************
    PluginRuntimeClientPluginLogListener(boolean autoDeleteDialogue) {
        // With no child listener, outcomes only mark the dialogue.
        this(autoDeleteDialogue, null);
    }

    PluginRuntimeClientPluginLogListener(boolean autoDeleteDialogue, PluginLogListener childListener) {
        this.autoDeleteDialogue = autoDeleteDialogue;
        this.childListener = childListener;
    }
    
    //****************************************************************************
    // Methods
    //****************************************************************************
    @Override
    public boolean handleResponse(SaIncomingMsg msg) {
        String type = msg.getType();
        if (log.isTraceEnabled()) {
            log.trace("Received response in log listener: " + msg);
        }

        if (MSG_TYPE_LOG_RESPONSE.equals(type)) {
            // getAndSet lets only the first log response through; later duplicates are traced and
            // otherwise ignored.
            if (!this.handled.getAndSet(true)) {
                if (StatusCode.SUCCESS.equals(msg.getStatusCode())) {
                    pluginLogUploaded(msg);
                }
                else {
                    pluginLogUploadFailed(msg);
                }
            }
        }

        // False whatever the type and whether or not the response was acted on.
        return false;
    }

    @Override
    public void pluginLogUploaded(SaMessage msg) {
        // The attribute is set before the child is called, so the child already sees it on the
        // dialogue.
        msg.getDialogue().setAttribute("LOGS_RECEIVED", Boolean.TRUE);
        if (childListener != null) {
            childListener.pluginLogUploaded(msg);
        }
    }

    @Override
    public void pluginLogUploadFailed(SaMessage msg) {
        // Mirrors pluginLogUploaded with its own attribute; since only one response is handled,
        // this listener never marks a dialogue with both attributes.
        msg.getDialogue().setAttribute("LOGS_FAILED", Boolean.TRUE);
        if (childListener != null) {
            childListener.pluginLogUploadFailed(msg);
        }
    }
    
    @Override
    public boolean isAutoDeleteDialogue() {
        return autoDeleteDialogue;
    }
}
