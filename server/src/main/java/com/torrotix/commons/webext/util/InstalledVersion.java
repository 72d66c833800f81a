/*
 * Loads a version string from a class path properties resource and caches it in one shared
 * instance. getVersion tries the thread's context class loader and falls back to this class's own
 * loader. It logs rather than throws when the resource is missing or unreadable.
 */
package com.torrotix.commons.webext.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The version of the installed product, read from the key "installed.version" of the class path
 * resource "installed.version".
 */
public class InstalledVersion {

    private static final Logger log = Logger.getLogger(InstalledVersion.class);

    private static final String RESOURCE_NAME = "installed.version";
    private static final String VERSION_KEY = "installed.version";

    private static final InstalledVersion instance = new InstalledVersion();

    public static InstalledVersion getInstance() {
        return instance;
    }

    /**
     * Volatile, so a version cached by one thread is seen by the others; concurrent first calls
     * may each read the resource.
     */
    private volatile String version;

    private InstalledVersion() {
    }

    /**
     * @return the version, or null when the resource or the key is missing (tried again on the
     *         next call)
     */
    public String getVersion() {
        if (version == null) {
            // The context loader can be null on threads that never set one, hence the fallback.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = InstalledVersion.class.getClassLoader();
            }
            InputStream in = loader.getResourceAsStream(RESOURCE_NAME);
            if (in == null) {
                log.error("Could not locate " + RESOURCE_NAME + " on the class path");
            }
            else {
                try {
                    Properties props = new Properties();
                    props.load(in);
                    version = props.getProperty(VERSION_KEY);
                }
                catch (IOException e) {
                    log.error("Unable to read " + RESOURCE_NAME, e);
                }
                finally {
                    try {
                        // Closing in finally releases the stream whether or not loading failed,
                        // and a close failure is only logged at debug level.
                        in.close();
                    }
                    catch (IOException e) {
                        log.debug("Unable to close " + RESOURCE_NAME, e);
                    }
                }
            }
        }
        return version;
    }
}
