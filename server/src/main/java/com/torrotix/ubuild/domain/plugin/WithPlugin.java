package com.torrotix.ubuild.domain.plugin;

import com.torrotix.air.plugin.server.Plugin;

/**
 * An object that is backed by a plugin.
 */
public interface WithPlugin {
    /**
     * Get the plugin that this object is backed with.
     * @return the plugin.
     */
    public Plugin getPlugin();
}
