/*
 * Holds the one property sheet definition of an automation plug-in version, stored in the plug-in
 * table under discriminator "automation". PluginLoader creates it when plugin.xml has
 * automation-properties and no source elements, and fills it through the package-private setter.
 */
package com.torrotix.air.plugin.server;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * A plug-in that integrates another tool: the properties of one configured integration.
 */
@Entity
@DiscriminatorValue("automation")
public class AutomationPlugin extends Plugin {
    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "automation_prop_sheet_def_id")
    private PropSheetDef automationPropSheetDef;

    /**
     * JPA needs a no-argument constructor to build entities read from the database. Code in this
     * package uses the other constructor.
     */
    protected AutomationPlugin() {
    }

    AutomationPlugin(String pluginId, Long pluginVersion, String name) {
        super(pluginId, pluginVersion, name);
    }

    public PropSheetDef getAutomationPropSheetDef() {
        return automationPropSheetDef;
    }

    void setAutomationPropSheetDef(PropSheetDef automationPropSheetDef) {
        this.automationPropSheetDef = automationPropSheetDef;
    }
}
