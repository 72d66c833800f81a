/*
 * Holds the one property sheet definition of a dashboard plug-in version, stored in the plug-in
 * table under discriminator "dashboard". PluginLoader creates it from dashboard-properties when no
 * source or automation elements are present, and extracts the zip's content/ entries for it when a
 * content directory is configured.
 */
package com.torrotix.air.plugin.server;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * A plug-in that adds a dashboard widget: the properties of one widget, and web content served
 * from /plugin-content/<plugin id>_<version>/.
 */
@Entity
@DiscriminatorValue("dashboard")
public class DashboardPlugin extends Plugin {
    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "dashboard_prop_sheet_def_id")
    private PropSheetDef dashboardPropSheetDef;

    /**
     * JPA needs a no-argument constructor to build entities read from the database.
     */
    protected DashboardPlugin() {
    }

    DashboardPlugin(String pluginId, Long pluginVersion, String name) {
        super(pluginId, pluginVersion, name);
    }

    public PropSheetDef getDashboardPropSheetDef() {
        return dashboardPropSheetDef;
    }

    void setDashboardPropSheetDef(PropSheetDef dashboardPropSheetDef) {
        this.dashboardPropSheetDef = dashboardPropSheetDef;
    }
}
