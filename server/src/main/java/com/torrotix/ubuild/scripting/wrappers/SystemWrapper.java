/*
 * Exposes server settings to scripts: the external URL and the name of the Maven artifact set.
 */
package com.torrotix.ubuild.scripting.wrappers;

import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.runtime.scripting.helpers.ServerSettingsLookup;

public class SystemWrapper {
    
    private final ServerSettings settings;
    
    /**
     * Settings are fetched once at construction and reused by every getter.
     */
    public SystemWrapper() {
        settings = ServerSettingsLookup.getCurrent();
    }
    
    public String getExternalUrl() {
        return settings.getExternalUrl();
    }
    
    public String getMavenArtifactSet() {
        return settings.getMavenArtifactSet().getName();
    }
    
}
