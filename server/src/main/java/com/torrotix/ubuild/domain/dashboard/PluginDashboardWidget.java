/*
 * A widget whose settings live in a property sheet built from a plugin's dashboard definition, and
 * whose content URL points at that plugin's served content. The plugin itself is not stored;
 * getPlugin finds it again through the property sheet's definition on every call.
 */
package com.torrotix.ubuild.domain.dashboard;

import com.torrotix.air.plugin.server.DashboardPlugin;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import java.util.Map;

/**
 * Dashboard widget that gets content from a plug-in
 */
public class PluginDashboardWidget extends DashboardWidget {
    private static final long serialVersionUID = 1L;

    
    /**
     * Package-private so that restore in DashboardWidgetDaoSql can build an empty instance.
     */
    PluginDashboardWidget() {
        super();
    }

    
    public PluginDashboardWidget(DashboardColumn column, int index, String name, 
            DashboardPlugin plugin, Map<String, String> properties) {
        super(column, index, name);
        
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin can not be null");
        }
        
        PropSheetFactory factory = PropSheetFactoryRegistry.getFactory();
        // Creates a sheet from the plugin's definition and the given properties; only its id is
        // kept on the widget.
        PropSheet propSheet = factory.createPropSheet(null, plugin.getDashboardPropSheetDef(), 
                properties);
        
        this.propSheetId = propSheet.getId();
    }

    
    public DashboardPlugin getPlugin() {
        PropSheet propSheet = getPropSheet();
        PropSheetDef propSheetDef = propSheet.getPropSheetDef();
        return (DashboardPlugin) PluginFactory.getInstance()
                .getPluginForPropSheetDef(propSheetDef);
    }

    
    @Override
    public String getWidgetUrl(String path) {
        DashboardPlugin plugin = getPlugin();
        // Normalizes the path: null becomes "", "view" becomes "/view", and "/view" is left
        // unchanged. For plugin id p, version 3 and path "view", the result is
        // "/plugin-content/p_3/view".
        if (path == null) {
            path = "";
        }
        else if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return "/plugin-content/" + plugin.getPluginId() + "_" + plugin.getPluginVersion() + path;
    }
}
