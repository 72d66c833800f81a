package com.torrotix.ubuild.domain.plugin;

/**
 * Enum that describes the types of plugins.
 */
public enum PluginType {
    /**
     * Constant order fixes ordinal(), so inserting a constant in the middle shifts the values of
     * later ones.
     */
    Automation,

    Dashboard,

    Source;
}
