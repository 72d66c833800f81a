package com.torrotix.air.plugin_command.runtime;

import java.io.File;
import java.io.IOException;

/**
 * Brings the zip of a plug-in version to the agent, for the {@link CacheManager} to unpack.
 */
public interface Fetcher {

    /**
     * @return the folder that holds the fetched plug-ins
     */
    File getPluginStorageDir();

    /**
     * Writes the zip of the plug-in version to the file.
     * @throws IOException if the zip cannot be had
     */
    void fetch(String pluginId, long pluginVersion, File zipFile) throws IOException;
}
