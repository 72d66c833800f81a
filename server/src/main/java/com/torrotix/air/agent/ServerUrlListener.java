package com.torrotix.air.agent;

import com.torrotix.air.devilfish.WebUrlListener;
import com.torrotix.integration.origami.commons.util.SortedProperties;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Updates the server url in the properties injected into this class so that the
 * properties match what is in memory.
 */
public class ServerUrlListener implements WebUrlListener {

    /**
     * The Logger.
     */
    private static final Logger log = 
        Logger.getLogger(ServerUrlListener.class);
    
    /**
     * The properties this listener is listening to.
     */
    SortedProperties props;
    
    /**
     * @param props The properties for this listener to listen to
     */
    public ServerUrlListener(SortedProperties props) {
        this.props = props;
    }
    
    /**
     * Update the server url property to match what is in the in memory version of
     * the update server url.
     * @param webUrl The updated url to the web interface.
     */
    public void updateServerUrl(String webUrl) {
        // Compares against the in-memory properties, so the file is rewritten only when the URL
        // differs.
        if (!doesServerUrlNeedUpdated(webUrl)) {
            log.trace("Skipping server url update. Url is already stored in memory.");
            return;
        }

        storeServerUrlProperty(webUrl);
    }

    /**
     * Check to see if the updated server url differs from the current properties.
     * @param webUrl The web url to check
     * @return True if the url differs from the stored server url, false otherwise
     */
    private boolean doesServerUrlNeedUpdated(String webUrl) {
        String currentUrl = props.getProperty("server.url");
        
        // An absent server.url gives null here, which counts as different and triggers a write.
        return !webUrl.equals(currentUrl);
    }

    /**
     * Store the server url property to disk.
     * @param webUrl The web url to be stored.
     */
    private void storeServerUrlProperty(String webUrl) {
        log.trace("Storing updated server url.");
        
        try {
            // Re-reads the file instead of storing the in-memory copy, so other keys changed on
            // disk are kept. The field then holds the fresh copy for later comparisons.
            props = this.getInstalledPropertiesHelper().readProperties();
            
            props.setProperty("server.url", webUrl);
            
            this.getInstalledPropertiesHelper().storeProperties(props);
        }
        catch (IOException e) {
            // If storing fails after the read, the field already holds the new URL, so the same
            // URL is not retried.
            log.error("Error writing out installed.properties for server update", e);
        }
    }

    /**
     * Returns an instance InstalledPropertiesHelper.
     * @return an instance InstalledPropertiesHelper.
     */
    InstalledPropertiesHelper getInstalledPropertiesHelper() {
        // A new helper is created per call. The method is package-private and overridable, so a
        // subclass in this package can supply another helper.
        return new InstalledPropertiesHelper();
    }

}
