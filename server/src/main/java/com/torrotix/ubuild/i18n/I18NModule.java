/*
 * Guice module whose configure step sets up the shared TranslateUtil instance. It picks the
 * default locale, initialises translation for the supported locales, turns off resource bundle
 * caching, then loads four fixed server bundles and one optional bundle per plugin. Nothing is
 * bound; the module only performs this setup as a side effect.
 */
package com.torrotix.ubuild.i18n;

import com.google.inject.AbstractModule;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.plugin.server.Plugin;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.commons.webext.util.InstalledVersion;
import com.torrotix.ubuild.main.server.FeatureFlag;
import com.torrotix.ubuild.main.server.ServerConstants;
import com.torrotix.ubuild.main.server.UBuildServer;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class I18NModule extends AbstractModule {

    private static final Logger log = Logger.getLogger(I18NModule.class);

    @Override
    protected void configure() {
        log.info("Loading internationalization files...");

        // Falls back to DEFAULT_LOCALE unless the install.server.locale property equals, ignoring
        // case, a supported locale's language. For example, a value of DE picks the first
        // supported locale whose language is de. A null property matches nothing.
        Locale defaultLocale = ServerConstants.DEFAULT_LOCALE;
        String serverLocaleName = System.getProperty("install.server.locale");
        List<Locale> supportedLocales = UBuildServer.getInstance().getSupportedLocales();
        for (Locale locale : supportedLocales) {
            if (locale.getLanguage().equalsIgnoreCase(serverLocaleName)) {
                defaultLocale = locale;
                break;
            }
        }

        // We only use the emptyValueOverride on dev builds with the DevModeMissingTranslations
        // feature flag enabled.
        String installedVersion = InstalledVersion.getInstance().getVersion();
        // Stays null in every other case. The version is null-checked, so an unknown version just
        // leaves the override off, with no exception.
        String emptyValueOverride = null;
        if (FeatureFlag.DevModeMissingTranslations.isEnabled() && installedVersion != null && installedVersion.endsWith("-dev")) {
            emptyValueOverride = "ಠ_ಠ";
        }

        // The default locale is set before init, and the bundle control is set before any
        // loadBundle call, so every bundle below is loaded through it.
        TranslateUtil.setDefaultLocale(defaultLocale);
        TranslateUtil.init(supportedLocales, true, emptyValueOverride);
        TranslateUtil instance = TranslateUtil.getInstance();

        // Don't allow caching of resource bundles.
        ResourceBundle.Control bundleControl = new ResourceBundle.Control() {
            @Override
            public long getTimeToLive(String baseName, Locale locale) {
                // TTL_DONT_CACHE tells ResourceBundle not to keep bundles loaded through this
                // control in its cache.
                return ResourceBundle.Control.TTL_DONT_CACHE;
            }
        };

        instance.setResourceBundleControl(bundleControl);

        log.info("Loading server bundle...");
        instance.loadBundle("ServerBundle");

        log.info("Loading database bundle...");
        instance.loadBundle("DatabaseBundle");

        log.info("Loading reporting bundle...");
        instance.loadBundle("ReportingBundle");

        log.info("Loading security bundle...");
        instance.loadBundle("SecurityBundle");

        List<Plugin> plugins = PluginFactory.getInstance().getAllPlugins();
        for (Plugin plugin : plugins) {
            try {
                // Plugin ids become bundle names by replacing each dot with a dash, so an id a.b.c
                // loads bundle a-b-c. A plugin with no bundle raises MissingResourceException,
                // which is logged at debug level and skipped.
                String pluginBundleName = plugin.getPluginId().replaceAll("\\.", "-");
                instance.loadBundle(pluginBundleName);
            }
            catch (MissingResourceException e) {
                log.debug("No internationalization files found for the " + plugin.getName() + " plugin.");
            }
        }

        log.info("Default locale is " + defaultLocale);
        log.info("Finished loading internationalization files.");
    }
}
