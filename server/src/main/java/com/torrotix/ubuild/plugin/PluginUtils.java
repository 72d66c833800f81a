/*
 * Locates plugin archives and installs their translations. The archive path joins the directory
 * named by the "server/plugin.dir" property with a name built from the plugin id and version. The
 * translation copy uses the registered PluginLoader to extract that archive's files into
 * "../plugin/locale" under a bundle name derived from the id. It then loads that bundle through
 * TranslateUtil.
 */
package com.torrotix.ubuild.plugin;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.plugin.server.Plugin;
import com.torrotix.air.plugin.server.PluginLoader;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ubuild.runtime.scripting.PropertyEvaluator;

import java.io.File;
import java.io.IOException;
import java.util.MissingResourceException;

import org.apache.log4j.Logger;

public class PluginUtils {

    private static final Logger log = Logger.getLogger(PluginUtils.class);

    private static PluginUtils instance = new PluginUtils();

    public static PluginUtils getInstance() {
        return instance;
    }

    /**
     * Copy any translations to the translation folder.
     * @param plugin
     */
    public void copyPluginTranslationFiles(Plugin plugin) throws IOException {
        PluginLoader loader = ServiceRegistry.getInstance().getInstance(PluginLoader.class);
        File pluginFile = new File(getPluginDir(), getPluginFileName(plugin));
        // Dots become hyphens in the bundle name, so the id "com.acme.scm" gives "com-acme-scm".
        String pluginBundleName = plugin.getPluginId().replaceAll("\\.", "-"); //$NON-NLS-1$ //$NON-NLS-2$

        loader.copyAllTranslationFilesToDirectory(pluginFile, pluginBundleName, "../plugin/locale");

        try {
            // The bundle loads only after the copy step has placed its files. A plugin without
            // translations just logs at debug and is not treated as a failure.
            TranslateUtil.getInstance().loadBundle(pluginBundleName);
        }
        catch (MissingResourceException e) {
            log.debug("No internationalization files found for the "  + plugin.getName() + " plugin.");
        }
    }

    public File getPluginDir() {
        String pluginDirPath = PropertyEvaluator.resolve("server/plugin.dir");
        return new File(pluginDirPath);
    }

    public String getPluginFileName(Plugin plugin) {
        return getPluginFileName(plugin.getPluginId(), plugin.getPluginVersion());
    }

    public String getPluginFileName(String pluginId, Long version) {
        // For id "com.acme.scm" and version 3 this gives "com.acme.scm_3.zip". A null version
        // gives "com.acme.scm_null.zip".
        return pluginId + "_" + version + ".zip";
    }
}
