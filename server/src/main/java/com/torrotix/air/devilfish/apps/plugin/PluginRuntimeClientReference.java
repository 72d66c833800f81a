/*
 * Serializable handle through which a plugin runtime client is obtained.
 */
package com.torrotix.air.devilfish.apps.plugin;

import java.io.Serializable;

public interface PluginRuntimeClientReference
    extends Serializable {

    public PluginRuntimeClient getClient();
}
