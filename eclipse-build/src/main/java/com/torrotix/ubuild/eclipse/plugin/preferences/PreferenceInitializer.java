/*
 * Registers default preference values in the plugin's preference store. Field editors fall back to
 * these values when the user restores defaults.
 */
package com.torrotix.ubuild.eclipse.plugin.preferences;

import com.torrotix.ubuild.eclipse.plugin.UBuildPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {
    
    @Override
    public void initializeDefaultPreferences() {
        IPreferenceStore store = UBuildPlugin.getInstance().getPreferenceStore();
        store.setDefault("username", "");
        store.setDefault("password", "");
        // The count is stored as the text "5". The page's integer editor reads it back and accepts
        // only 1 to 999.
        store.setDefault("activity-count", "5");
     }
}
