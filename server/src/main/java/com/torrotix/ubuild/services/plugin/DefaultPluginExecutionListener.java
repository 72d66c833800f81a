/*
 * Adapts plugin-runtime outcome notices to a PluginCommandExecutionCallback, dropping the dialogue
 * argument and keeping only the output properties. Completion goes to pluginCommandCompleted,
 * while both failure and cancellation go to pluginCommandFailed.
 */
package com.torrotix.ubuild.services.plugin;

import com.torrotix.air.devilfish.apps.plugin.PluginExecutionListener;
import com.torrotix.air.devilfish.common.SaDialogue;

import java.util.Properties;

class DefaultPluginExecutionListener
implements PluginExecutionListener {

    private static final long serialVersionUID = 1L;
    
    private final PluginCommandExecutionCallback callback;
    
    
    DefaultPluginExecutionListener(PluginCommandExecutionCallback callbackIn) {
        this.callback = callbackIn;
    }


    /**
     * Passes only the output properties along, so the callback never sees the dialogue.
     */
    @Override
    public void pluginCommandCompleted(SaDialogue dialogueIn, Properties outputPropertiesIn) {
        this.callback.pluginCommandCompleted(outputPropertiesIn);
    }


    @Override
    public void pluginCommandFailed(SaDialogue dialogueIn, Properties outputPropertiesIn) {
        this.callback.pluginCommandFailed(outputPropertiesIn);
    }


    /**
     * A cancelled command did not complete, so the callback hears of a failure.
     */
    @Override
    public void pluginCommandCancelled(SaDialogue dialogueIn, Properties outputPropertiesIn) {
        this.callback.pluginCommandFailed(outputPropertiesIn);
    }


    /**
     * The acknowledgement that execution has started is deliberately ignored; only final outcomes
     * reach the callback.
     */
    @Override
    public void pluginCommandExecAckReceived(SaDialogue dialogueIn) {
    }
}
