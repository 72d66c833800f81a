/*
 * Told whether a step's logs were uploaded or failed. Returning false from isAutoDeleteDialogue
 * keeps the log dialogue stored after its response.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaMessage;

import java.io.Serializable;

public interface PluginLogListener extends Serializable {
    public static final String LOGS_RECEIVED = "LOGS_RECEIVED";

    public static final String LOGS_FAILED = "LOGS_FAILED";

    void pluginLogUploaded(SaMessage msg);

    void pluginLogUploadFailed(SaMessage msg);

    boolean isAutoDeleteDialogue();
}
