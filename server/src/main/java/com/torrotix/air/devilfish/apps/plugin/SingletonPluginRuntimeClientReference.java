/*
 * Every instance returns the same client, held in a static field that setClient replaces;
 * getClient returns null until setClient has been called.
 */
package com.torrotix.air.devilfish.apps.plugin;

public class SingletonPluginRuntimeClientReference implements PluginRuntimeClientReference {
    private static final long serialVersionUID = 1L;
    
    private static PluginRuntimeClient singleton = null;
    
    public static void setClient(PluginRuntimeClient client) {
        singleton = client;
    }
    
    public PluginRuntimeClient getClient() {
        return singleton;
    }
}
