/*
 * Receives the outcome of a plugin command's dialogue: completion, failure or cancellation with
 * output properties, plus receipt of the exec acknowledgement.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaDialogue;

import java.io.Serializable;
import java.util.Properties;

public interface PluginExecutionListener extends Serializable {
    void pluginCommandCompleted(SaDialogue dia, Properties output);

    void pluginCommandFailed(SaDialogue dia, Properties output);

    void pluginCommandCancelled(SaDialogue dia, Properties output);

    void pluginCommandExecAckReceived(SaDialogue dia);
}
