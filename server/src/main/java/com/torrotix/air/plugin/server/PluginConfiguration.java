package com.torrotix.air.plugin.server;

import com.torrotix.persistence.hibernate.HibernateUtil2;

import java.io.File;

import org.hibernate.cfg.Configuration;

/**
 * The plug-in store's settings, set once at server start.
 */
public class PluginConfiguration {
    private static final PluginConfiguration instance = new PluginConfiguration();

    public static PluginConfiguration getInstance() {
        return instance;
    }

    public static void configurePersistentClasses(Configuration configuration) {
        configuration.addAnnotatedClass(Plugin.class);
        configuration.addAnnotatedClass(SourcePlugin.class);
        configuration.addAnnotatedClass(AutomationPlugin.class);
        configuration.addAnnotatedClass(DashboardPlugin.class);
        configuration.addAnnotatedClass(PluginCommand.class);
    }

    private volatile HibernateUtil2 hibernateUtil;
    private volatile File pluginDir;
    private volatile File dashboardPluginContentDir;
    private volatile boolean ignoreAPIChanges = false;

    private PluginConfiguration() {
    }

    public HibernateUtil2 getHibernateUtil() {
        return hibernateUtil;
    }

    public void setHibernateUtil(HibernateUtil2 hibernateUtil) {
        this.hibernateUtil = hibernateUtil;
    }

    /**
     * @return where the zips of the loaded plug-ins are kept, as <plugin id>_<version>.zip
     */
    public File getPluginDir() {
        return pluginDir;
    }

    public void setPluginDir(File pluginDir) {
        this.pluginDir = pluginDir;
    }

    public File getDashboardPluginContentDir() {
        return dashboardPluginContentDir;
    }

    public void setDashboardPluginContentDir(File dashboardPluginContentDir) {
        this.dashboardPluginContentDir = dashboardPluginContentDir;
    }

    /**
     * @return whether a zip may replace a loaded one of the same plug-in version whose content differs
     */
    public boolean isIgnoreAPIChanges() {
        return ignoreAPIChanges;
    }

    public void setIgnoreAPIChanges(Boolean ignoreAPIChanges) {
        this.ignoreAPIChanges = Boolean.TRUE.equals(ignoreAPIChanges);
    }
}
