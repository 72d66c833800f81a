package com.torrotix.air.plugin.runtime;

import java.util.Map;

/**
 * Gives the values a property resolver looks names up in: the properties first, then the
 * environment.
 */
public interface PluginPropertyProvider {

    Map<String, String> getProperties();

    Map<String, String> getCombinedEnvironment();
}
