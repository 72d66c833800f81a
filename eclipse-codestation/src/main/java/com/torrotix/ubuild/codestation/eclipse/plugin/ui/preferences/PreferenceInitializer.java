/*
 * Registers empty-string defaults for the username and password keys in the plugin's preference
 * store; no URL default is set.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.ui.preferences;

import com.torrotix.ubuild.codestation.eclipse.plugin.CodestationPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer 
extends AbstractPreferenceInitializer {

    /**
     * Called by the preferences runtime before stored values are read.
     */
    public void initializeDefaultPreferences() {
        IPreferenceStore pref = 
            CodestationPlugin.getInstance().getPreferenceStore();
        
        // Username
        pref.setDefault("username", "");
        
        // Password
        pref.setDefault("password", "");
    }

}
