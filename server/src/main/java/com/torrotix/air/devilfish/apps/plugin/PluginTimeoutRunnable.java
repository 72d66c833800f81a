/*
 * Reports an acknowledgement timeout for one dialogue. It reloads the dialogue from the store by
 * id. If the dialogue's listener is a PluginExecutionListener, it calls pluginCommandFailed with
 * properties where "ackTimeout" is "true".
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaDialogueStore;

import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

public class PluginTimeoutRunnable
implements Runnable {
    
    private final static Logger log = Logger.getLogger(PluginTimeoutRunnable.class);
    
    private SaDialogueStore store;
    private UUID diaId;
    
    
    public PluginTimeoutRunnable(SaDialogueStore store, UUID diaId) {
        this.store = store;
        this.diaId = diaId;
    }

    
    public void run() {
        SaDialogue dia = null;
        try {
            dia = store.getDialogue(diaId);
        } catch (IOException e) {
            log.error("Error restoring dialogue for timeout task.", e);
        }
        if (dia != null) {
            SaDialogueEventListener list = dia.getListener();
            // A missing listener, or a listener of another type, gets no callback; the instanceof
            // test is false for null anyway.
            if (list != null && list instanceof PluginExecutionListener) {
                PluginExecutionListener pluginListener = (PluginExecutionListener)list;
                Properties ackTimeoutProperties = new Properties();
                ackTimeoutProperties.setProperty("ackTimeout", "true");
                pluginListener.pluginCommandFailed(dia, ackTimeoutProperties);
            }
        }
    }
}
