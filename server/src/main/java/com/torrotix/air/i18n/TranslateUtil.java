package com.torrotix.air.i18n;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Looks up translated text in the loaded resource bundles for the current thread's locale.
 * Bundles are found on the class path and in the folders the server keeps translations in
 * (its own and the plug-ins'). A key found in no bundle is used as the text itself, so
 * untranslated English keys such as "Create Role" read as they are written. Text with
 * arguments is formatted with java.text.MessageFormat for the locale ("{0}", "{1}" ...); where
 * the text has more than one argument and a caller passes one text, the caller has joined the
 * arguments with "|" and its parts fill them in order. An English key written with "%s" is
 * formatted with String.format.
 */
public class TranslateUtil {

    private static final Logger log = Logger.getLogger(TranslateUtil.class);

    /** Folders, relative to the working directory, searched for bundle files. */
    private static final String[] BUNDLE_DIRS = {"../conf/locale", "../plugin/locale"};

    private static Locale defaultLocale = Locale.getDefault();
    private static TranslateUtil instance;

    public static synchronized TranslateUtil getInstance() {
        if (instance == null) {
            instance = new TranslateUtil(Collections.singletonList(defaultLocale), true, null);
        }
        return instance;
    }

    /**
     * Starts over with no bundles loaded.
     * @param supportedLocales the locales bundles are loaded for
     * @param fallBackToDefault whether a key missing (or empty) for the current locale is looked
     *        up for the default locale
     * @param emptyValueOverride text returned for a key without a (non-empty) translation, or null
     *        to return the key
     */
    public static synchronized void init(List<Locale> supportedLocales, boolean fallBackToDefault,
            String emptyValueOverride) {
        instance = new TranslateUtil(supportedLocales, fallBackToDefault, emptyValueOverride);
    }

    public static void setDefaultLocale(Locale locale) {
        defaultLocale = locale;
    }

    /**
     * Translates with the current instance.
     */
    public static String i18n(String key, Object... args) {
        return getInstance().getValue(key, args);
    }

    /**
     * @param acceptLanguageHeader an HTTP Accept-Language value such as "fr-CA,fr;q=0.8,en;q=0.5"
     * @return the supported locale best matching the header, or null if none does
     */
    public static Locale getLocaleForRequestHeader(String acceptLanguageHeader) {
        if (acceptLanguageHeader == null || acceptLanguageHeader.trim().length() == 0) {
            return null;
        }
        List<Locale.LanguageRange> ranges;
        try {
            ranges = Locale.LanguageRange.parse(acceptLanguageHeader);
        }
        catch (IllegalArgumentException e) {
            log.debug("Ignoring malformed Accept-Language header: " + acceptLanguageHeader);
            return null;
        }
        List<Locale> supported = getInstance().supportedLocales;
        for (Locale.LanguageRange range : ranges) {
            if (range.getWeight() == 0.0) {
                continue;
            }
            Locale wanted = Locale.forLanguageTag(range.getRange());
            Locale languageMatch = null;
            for (Locale locale : supported) {
                if (locale.equals(wanted)) {
                    return locale;
                }
                if (languageMatch == null && locale.getLanguage().equals(wanted.getLanguage())) {
                    languageMatch = locale;
                }
            }
            if (languageMatch != null) {
                return languageMatch;
            }
        }
        return null;
    }

    private final List<Locale> supportedLocales;
    private final boolean fallBackToDefault;
    private final String emptyValueOverride;
    private final ThreadLocal<Locale> currentLocale = new ThreadLocal<Locale>();
    private ResourceBundle.Control resourceBundleControl = ResourceBundle.Control.getControl(
            ResourceBundle.Control.FORMAT_DEFAULT);
    /** bundle name to the bundle loaded for each locale, in load order */
    private final Map<String, Map<Locale, ResourceBundle>> bundles =
        new LinkedHashMap<String, Map<Locale, ResourceBundle>>();

    private TranslateUtil(List<Locale> supportedLocales, boolean fallBackToDefault, String emptyValueOverride) {
        this.supportedLocales = new ArrayList<Locale>(supportedLocales);
        this.fallBackToDefault = fallBackToDefault;
        this.emptyValueOverride = emptyValueOverride;
    }

    public void setResourceBundleControl(ResourceBundle.Control control) {
        this.resourceBundleControl = control;
    }

    /**
     * Sets the locale of the calling thread.
     */
    public void setCurrentLocale(Locale locale) {
        currentLocale.set(locale);
    }

    /**
     * Loads (or loads again) the named bundle for every supported locale and the default one.
     * @throws MissingResourceException if no file of the bundle is found
     */
    public void loadBundle(String bundleName) throws MissingResourceException {
        ClassLoader loader = getBundleClassLoader();
        Map<Locale, ResourceBundle> loaded = new LinkedHashMap<Locale, ResourceBundle>();
        for (Locale locale : getLocales()) {
            try {
                loaded.put(locale, ResourceBundle.getBundle(bundleName, locale, loader, resourceBundleControl));
            }
            catch (MissingResourceException e) {
                log.debug("No " + bundleName + " bundle for locale " + locale);
            }
        }
        if (loaded.isEmpty()) {
            throw new MissingResourceException("Bundle not found: " + bundleName, bundleName, "");
        }
        synchronized (bundles) {
            bundles.put(bundleName, loaded);
        }
    }

    /**
     * @return the translation of the key for the current locale, formatted with the arguments
     */
    public String getValue(String key, Object... args) {
        Locale locale = getCurrentLocale();
        String value = lookup(key, locale);
        if ((value == null || value.length() == 0) && fallBackToDefault && !locale.equals(defaultLocale)) {
            value = lookup(key, defaultLocale);
        }
        if (value == null || value.length() == 0) {
            value = emptyValueOverride != null ? emptyValueOverride : key;
        }
        if (value != null && args != null && args.length > 0) {
            try {
                if (value.contains("%s")) {
                    value = String.format(locale, value, args);
                }
                else {
                    MessageFormat format = new MessageFormat(value, locale);
                    int count = format.getFormatsByArgumentIndex().length;
                    Object[] values = args;
                    if (args.length == 1 && args[0] instanceof String && count > 1) {
                        values = ((String) args[0]).split("\\|", count);
                    }
                    value = format.format(values);
                }
            }
            catch (IllegalArgumentException e) {
                log.warn("Could not format text for key " + key + ": " + e.getMessage());
            }
        }
        return value;
    }

    /**
     * @return every key of the loaded bundles with its translation for the locale (falling back
     *         as getValue does)
     */
    Map<String, String> getValues(Locale locale) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (fallBackToDefault) {
            collect(defaultLocale, result);
        }
        collect(locale, result);
        return result;
    }

    private void collect(Locale locale, Map<String, String> result) {
        for (ResourceBundle bundle : getBundles(locale)) {
            for (String key : bundle.keySet()) {
                String value = bundle.getString(key);
                if (value.length() > 0) {
                    result.put(key, value);
                }
            }
        }
    }

    private Locale getCurrentLocale() {
        Locale result = currentLocale.get();
        return result != null ? result : defaultLocale;
    }

    private String lookup(String key, Locale locale) {
        if (key == null) {
            return null;
        }
        for (ResourceBundle bundle : getBundles(locale)) {
            if (bundle.containsKey(key)) {
                return bundle.getString(key);
            }
        }
        return null;
    }

    private List<ResourceBundle> getBundles(Locale locale) {
        List<ResourceBundle> result = new ArrayList<ResourceBundle>();
        synchronized (bundles) {
            for (Map<Locale, ResourceBundle> byLocale : bundles.values()) {
                ResourceBundle bundle = byLocale.get(locale);
                if (bundle == null) {
                    // a locale not loaded (e.g. fr_CA) uses its language's bundle
                    bundle = byLocale.get(new Locale(locale.getLanguage()));
                }
                if (bundle != null) {
                    result.add(bundle);
                }
            }
        }
        return result;
    }

    private Set<Locale> getLocales() {
        Set<Locale> result = new LinkedHashSet<Locale>(supportedLocales);
        result.add(defaultLocale);
        return result;
    }

    private ClassLoader getBundleClassLoader() {
        List<URL> urls = new ArrayList<URL>();
        for (String dir : BUNDLE_DIRS) {
            File file = new File(dir);
            if (file.isDirectory()) {
                try {
                    urls.add(file.toURI().toURL());
                }
                catch (MalformedURLException e) {
                    log.warn("Skipping bundle folder " + file, e);
                }
            }
        }
        return new URLClassLoader(urls.toArray(new URL[urls.size()]), TranslateUtil.class.getClassLoader());
    }
}
