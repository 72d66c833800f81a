package com.torrotix.air.plugin.server;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Finds the loaded plug-ins in the current Hibernate session.
 */
public class PluginFactory {
    private static final Logger log = Logger.getLogger(PluginFactory.class);

    private static final PluginFactory instance = new PluginFactory();

    public static PluginFactory getInstance() {
        return instance;
    }

    private PluginFactory() {
    }

    private Session getSession() {
        return PluginConfiguration.getInstance().getHibernateUtil().getCurrentSession();
    }

    public Plugin getPluginForId(UUID id) {
        return (Plugin) getSession().get(Plugin.class, id);
    }

    public PluginCommand getCommandForId(UUID id) {
        return (PluginCommand) getSession().get(PluginCommand.class, id);
    }

    /**
     * @return the highest version of the plug-in with this identifier, or null
     */
    public Plugin getLatestPluginVersion(String pluginId) {
        return (Plugin) getSession()
            .createQuery("from Plugin p where p.pluginId = :pluginId order by p.pluginVersion desc")
            .setParameter("pluginId", pluginId)
            .setMaxResults(1)
            .uniqueResult();
    }

    /**
     * @return the given version of the plug-in with this identifier, or null
     */
    public Plugin getPluginVersion(String pluginId, Long pluginVersion) {
        return (Plugin) getSession()
            .createQuery("from Plugin p where p.pluginId = :pluginId and p.pluginVersion = :pluginVersion")
            .setParameter("pluginId", pluginId)
            .setParameter("pluginVersion", pluginVersion)
            .uniqueResult();
    }

    /**
     * @return the highest version of a plug-in of this name, or null
     */
    public Plugin getLatestPluginForName(String name) {
        return (Plugin) getSession()
            .createQuery("from Plugin p where p.name = :name order by p.pluginVersion desc")
            .setParameter("name", name)
            .setMaxResults(1)
            .uniqueResult();
    }

    /**
     * @return the plug-in whose property definitions include this one, or null
     */
    public Plugin getPluginForPropSheetDef(PropSheetDef propSheetDef) {
        return (Plugin) getSession()
            .createQuery("from Plugin p where p.propSheetGroup = :group")
            .setParameter("group", propSheetDef.getPropSheetGroup())
            .uniqueResult();
    }

    /**
     * Plug-ins are known by name through their latest version.
     */
    public Plugin getPluginForName(String name) {
        return getLatestPluginForName(name);
    }

    /**
     * @return every loaded version of every plug-in, by name and version
     */
    public List<Plugin> getAllPlugins() {
        return list(Plugin.class);
    }

    /**
     * @return the highest version of each plug-in, by name
     */
    public List<Plugin> getLatestPlugins() {
        return latest(list(Plugin.class));
    }

    public List<AutomationPlugin> getAllAutomationPlugins() {
        return latest(list(AutomationPlugin.class));
    }

    public List<DashboardPlugin> getAllDashboardPlugins() {
        return latest(list(DashboardPlugin.class));
    }

    public List<SourcePlugin> getAllSourcePlugins() {
        return latest(list(SourcePlugin.class));
    }

    /**
     * Removes the plug-in version, its commands, its property definitions and its zip.
     */
    public void deletePlugin(Plugin plugin) {
        Session session = getSession();
        session.delete(plugin);
        PropSheetGroup group = plugin.getPropSheetGroup();
        if (group != null) {
            for (PropSheetDef propSheetDef : group.getPropSheetDefSet()) {
                PropSheetDefFactoryRegistry.getFactory().deletePropSheetDef(propSheetDef);
            }
            session.flush();
            PropSheetGroupFactoryRegistry.getFactory().deletePropSheetGroup(group);
        }
        File pluginDir = PluginConfiguration.getInstance().getPluginDir();
        File zip = new File(pluginDir, plugin.getPluginId() + "_" + plugin.getPluginVersion() + ".zip");
        if (zip.exists() && !zip.delete()) {
            log.warn("Unable to delete the plugin file " + zip);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Plugin> List<T> list(Class<T> type) {
        return getSession()
            .createQuery("from " + type.getSimpleName() + " p order by p.name, p.pluginVersion")
            .list();
    }

    /**
     * @param plugins ordered by version within each plug-in
     */
    private <T extends Plugin> List<T> latest(List<T> plugins) {
        Map<String, T> latest = new LinkedHashMap<String, T>();
        for (T plugin : plugins) {
            T previous = latest.get(plugin.getPluginId());
            if (previous == null || isNewer(plugin, previous)) {
                latest.put(plugin.getPluginId(), plugin);
            }
        }
        return new ArrayList<T>(latest.values());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean isNewer(Plugin plugin, Plugin other) {
        Comparable version = (Comparable) plugin.getPluginVersion();
        return version.compareTo(other.getPluginVersion()) > 0;
    }
}
