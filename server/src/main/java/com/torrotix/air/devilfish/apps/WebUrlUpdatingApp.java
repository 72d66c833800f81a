package com.torrotix.air.devilfish.apps;

import com.torrotix.air.devilfish.WebUrlListener;
import com.torrotix.air.devilfish.common.BaseSaApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Base class for BaseSaApp apps able to handle web URL updates.
 */
public abstract class WebUrlUpdatingApp extends BaseSaApp implements WebUrlListener {

    private static final Logger log = Logger.getLogger(WebUrlUpdatingApp.class);

    /**
     * Copy-on-write, so listeners may be added while updateServerUrl iterates. Each pass sees the
     * list as it was when the pass started.
     */
    private final List<WebUrlListener> webUrlListeners = new CopyOnWriteArrayList<>();

    @Override
    public void updateServerUrl(String webUrl) {
        // Listeners run in registration order, and a listener added twice is called twice. An
        // exception from one listener stops the remaining ones.
        for (WebUrlListener listener : webUrlListeners) {
            listener.updateServerUrl(webUrl);
        }
    }
    
    /**
     * Adds the given listener to the list of listeners to be notified of changes to the server Web UI
     * URL.
     * @param listener the WebUrlListener to be notified
     */
    public void addWebUrlListener(WebUrlListener listener) {
        webUrlListeners.add(listener);
    }

}
