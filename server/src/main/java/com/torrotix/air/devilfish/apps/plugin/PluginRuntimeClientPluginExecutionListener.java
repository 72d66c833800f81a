/*
 * Relays the outcome of one plugin command execution to a child listener, delivering at most one
 * final outcome. handleResponse dispatches on message type. Acknowledgements pass straight
 * through. Execution responses are mapped to completed, cancelled or failed from their status and
 * properties. Log responses report whether an outcome was already delivered, then destroy the log
 * upload's tokens. The three final callbacks share the handled flag, so whichever is called first
 * wins and later calls only write trace logs.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.StatusCode;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

class PluginRuntimeClientPluginExecutionListener
    implements PluginExecutionListener,
               PluginRuntimeConstants,
               SaDialogueEventListener {

    private static final long serialVersionUID = 1L;

    private static final Logger log =
        Logger.getLogger(PluginRuntimeClientPluginExecutionListener.class);

    /**
     * Log upload whose tokens are destroyed when the log response arrives; it is also exposed
     * through getLogUpload.
     */
    private final PluginCommandLogUpload logUpload;
    private final PluginExecutionListener childListener;

    /**
     * Set by the first final callback; getAndSet makes forwarding one-shot even when responses are
     * handled on different threads.
     */
    private final AtomicBoolean handled = new AtomicBoolean(false);

    /**
     * Output properties of the last successful execution response; volatile so other threads see
     * the value written while handling it. It is null until then, or if the response carried no
     * props property.
     */
    volatile Properties outProps;

    PluginRuntimeClientPluginExecutionListener(PluginRuntimeClientReference clientRef,
                                               PluginCommandLogUpload logUpload,
                                               PluginExecutionListener childListener) {

        this.logUpload = logUpload;
        this.childListener = childListener;

    }

    public PluginCommandLogUpload getLogUpload() {
        return logUpload;
    }

    @Override
    public boolean handleResponse(SaIncomingMsg msg) {
        // The result is true only for a log response that arrives after an outcome was delivered,
        // or for an unrecognised type; acknowledgements and execution responses always return
        // false.
        String type = msg.getType();

        boolean result = false;
        SaDialogue dialogue = msg.getDialogue();

        if (MSG_TYPE_LOG_RESPONSE.equals(type)) {
            try {
                if (this.handled.get()) {
                    result = true;
                }
                else {
                    result = false;
                }
            }
            finally {
                // Runs in finally so the tokens are destroyed whichever way the flag check goes.
                logUpload.destroyTokens();
            }
        }

        else if (MSG_TYPE_EXEC_ACK.equals(type)) {
            this.pluginCommandExecAckReceived(dialogue);
        }

        else if (MSG_TYPE_EXEC_RESPONSE.equals(type)) {
            if (StatusCode.SUCCESS.equals(msg.getStatusCode())) {
                // The cast throws ClassCastException if the property holds something other than
                // Properties.
                this.outProps = (Properties) msg.getProperty(PROP_PROPS);
                if (this.outProps != null) {
                    String propsUploaded = outProps.getProperty(OUTPUT_PROPS_UPLOADED);
                    // Boolean.parseBoolean gives false for a missing flag, so only an explicit
                    // "true" (any case) suppresses the outcome; then no callback fires and handled
                    // stays false.
                    if (!Boolean.parseBoolean(propsUploaded)) {
                        String status = this.outProps.getProperty(PROP_STATUS);
                        // Status is matched ignoring case: "success" completes,
                        // "plugin_task_cancelled" cancels, and anything else, including a missing
                        // Status, fails.
                        if (STATUS_SUCCESS_VALUE.equalsIgnoreCase(status)) {
                            pluginCommandCompleted(dialogue, this.outProps);
                        }
                        else if (STATUS_CANCELLED_VALUE.equalsIgnoreCase(status)) {
                            pluginCommandCancelled(dialogue, this.outProps);
                        }
                        else {
                            pluginCommandFailed(dialogue, this.outProps);
                        }
                    }
                }
            }
            else {
                // A non-success status code fails the command with empty properties.
                pluginCommandFailed(dialogue, new Properties());
            }
        }

        else {
            // Unrecognised message types also fail the command, and report true.
            this.pluginCommandFailed(dialogue, new Properties());
            result = true;
        }

        return result;
    }

    @Override
    public void pluginCommandCompleted(SaDialogue dialogue, Properties outProps) {
        if (log.isTraceEnabled()) {
            log.trace("pluginCommandCompleted(): Dialogue="
                      + dialogue.getDialogueId());

            log.trace("OutputProps : ");
            if (outProps != null) {
                for (Map.Entry<Object, Object> property : outProps.entrySet()) {
                   log.trace(property.getKey() + " : " + property.getValue());
                }
            }
        }

        // Only the first of completed, failed or cancelled reaches the child; for example, a
        // failure arriving after completion is only traced and then dropped.
        if (! this.handled.getAndSet(true)) {
            this.childListener.pluginCommandCompleted(dialogue, outProps);
        }
    }

    @Override
    public void pluginCommandFailed(SaDialogue dialogue, Properties outProps) {
        if (log.isTraceEnabled()) {
            log.trace("pluginCommandFailed(): Dialogue="
                      + dialogue.getDialogueId());

            log.trace("OutputProps : ");
            if (outProps != null) {
                for (Map.Entry<Object, Object> property : outProps.entrySet()) {
                   log.trace(property.getKey() + " : " + property.getValue());
                }
            }
        }

        if (! this.handled.getAndSet(true)) {
            this.childListener.pluginCommandFailed(dialogue, outProps);
        }
    }

    @Override
    public void pluginCommandCancelled(SaDialogue dialogue, Properties outProps) {
        if (log.isTraceEnabled()) {
            log.trace("pluginCommandCancelled(): Dialogue="
                      + dialogue.getDialogueId());

            log.trace("OutputProps : ");
            if (outProps != null) {
                for (Map.Entry<Object, Object> property : outProps.entrySet()) {
                    log.trace(property.getKey() + " : " + property.getValue());
                }
            }
        }

        if (! this.handled.getAndSet(true)) {
            this.childListener.pluginCommandCancelled(dialogue, outProps);
        }
    }

    @Override
    public void pluginCommandExecAckReceived(SaDialogue dialogue) {
        if (log.isTraceEnabled()) {
            log.trace("pluginCommandExecAcknowledged(): Dialogue="
                + dialogue.getDialogueId());
        }
        // Acknowledgements are not guarded by the handled flag, so every one is forwarded.
        this.childListener.pluginCommandExecAckReceived(dialogue);
    }
}
