package com.torrotix.air.plugin.server.ext.ubuild;

/**
 * The role a command plays in a source plug-in; ordinary step commands have none.
 */
public enum PluginCommandType {
    SCM_Populate,
    SCM_Changelog,
    SCM_Label,
    SCM_QuietPeriod,
    SCM_Cleanup
}
