/*
 * Hands out one pin object per host, keyed by the lowercased host name, creating it on first
 * request and keeping it for the life of the directory. Each pin loads its properties file once
 * when made and rewrites the whole file on every setter, so the file follows memory after each
 * change; with no folder, pins live only in memory. Lookups lock the directory and each pin locks
 * itself, so pins for different hosts can be read and written at the same time.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The public keys of the servers this agent has met, by host name, each kept in a file
 * <code>&lt;host&gt;.properties</code> of a folder, or only in memory.
 */
public class PublicKeyPinDirectory {

    /**
     * Property keys inside each host's file; the two dates are written as decimal strings of the
     * longs given to the setters.
     */
    private static final String CERTIFICATE = "certificate";
    private static final String KEY_MODIFIED = "keyModified";
    private static final String CERTIFICATE_MODIFIED = "certificateModified";

    /**
     * @return a directory that keeps its pins in memory only
     */
    public static PublicKeyPinDirectory createDummyInstance() {
        return new PublicKeyPinDirectory(null);
    }

    private final File directory;
    private final Map<String, Pin> pins = new HashMap<String, Pin>();

    public PublicKeyPinDirectory(File directory) {
        this.directory = directory;
    }

    public synchronized PublicKeyPin getPinForHost(String host) {
        // Lowercasing makes "Server.Local" and "server.local" share one pin and one file.
        String key = host.toLowerCase();
        Pin pin = pins.get(key);
        if (pin == null) {
            pin = new Pin(directory == null ? null : new File(directory, key + ".properties"));
            pins.put(key, pin);
        }
        return pin;
    }

    private static final class Pin implements PublicKeyPin {

        private final File file;
        private final Properties props = new Properties();

        Pin(File file) {
            this.file = file;
            // A file that is missing or is not a regular file leaves the pin empty; a read failure
            // is rethrown unchecked, so getPinForHost fails and caches nothing for that host.
            if (file != null && file.isFile()) {
                try {
                    InputStream in = new FileInputStream(file);
                    try {
                        props.load(in);
                    }
                    finally {
                        in.close();
                    }
                }
                catch (IOException e) {
                    throw new RuntimeException("Unable to read public key pin " + file, e);
                }
            }
        }

        @Override
        public synchronized String getPinnedPublicKeyCertificate() {
            return props.getProperty(CERTIFICATE);
        }

        @Override
        public synchronized void setPinnedPublicKeyCertificate(String certificate) {
            // A null certificate removes the key, so later reads return null again.
            if (certificate == null) {
                props.remove(CERTIFICATE);
            }
            else {
                props.setProperty(CERTIFICATE, certificate);
            }
            store();
        }

        @Override
        public synchronized void setPinnedPublicKeyModifiedDate(long date) {
            props.setProperty(KEY_MODIFIED, String.valueOf(date));
            store();
        }

        @Override
        public synchronized void setPinnedPublicKeyCertificateModifiedDate(long date) {
            props.setProperty(CERTIFICATE_MODIFIED, String.valueOf(date));
            store();
        }

        /**
         * Does nothing for an in-memory pin; otherwise creates the folder first and overwrites the
         * file with every property, and if the folder cannot be made, opening the file fails and
         * surfaces as the RuntimeException below.
         */
        private void store() {
            if (file != null) {
                try {
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        props.store(out, null);
                    }
                    finally {
                        out.close();
                    }
                }
                catch (IOException e) {
                    throw new RuntimeException("Unable to store public key pin " + file, e);
                }
            }
        }
    }
}
