/*
 * Gives the folder of an unpacked plug-in version, fetching and unpacking it only when that folder
 * is absent. getPluginHome reuses <pluginId>_<version> under the fetcher's storage folder if it
 * exists. Otherwise the fetcher writes <name>.zip, unpack extracts it into <name>.tmp, and that
 * folder is renamed into place, with the zip and temporary folder removed afterwards. The method
 * is synchronized, so within one instance two callers never fetch into the same zip at once.
 */
package com.torrotix.air.plugin_command.runtime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Keeps the plug-ins a runtime has fetched, each version unpacked in its own folder
 * <code>&lt;pluginId&gt;_&lt;version&gt;</code> of the fetcher's storage folder, and fetches a
 * version on its first use.
 */
public class CacheManager {

    private static final Logger log = Logger.getLogger(CacheManager.class);

    private final Fetcher fetcher;

    public CacheManager(Fetcher fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * @return the folder holding the unpacked files of the plug-in version
     * @throws IOException if the plug-in cannot be fetched or unpacked
     */
    public synchronized File getPluginHome(String pluginId, long pluginVersion) throws IOException {
        File storageDir = fetcher.getPluginStorageDir();
        // For plug-in "deploy" at version 7 the name is "deploy_7", giving deploy_7.zip,
        // deploy_7.tmp and the final folder deploy_7.
        String name = pluginId + "_" + pluginVersion;
        File pluginHome = new File(storageDir, name);
        if (pluginHome.isDirectory()) {
            return pluginHome;
        }
        if (!storageDir.isDirectory() && !storageDir.mkdirs()) {
            throw new IOException("Unable to create the plugin folder " + storageDir);
        }
        File zipFile = new File(storageDir, name + ".zip");
        // The final folder only appears by a rename once unpacking has finished, so the check
        // above never takes a half-unpacked folder for a cached version.
        File unpackDir = new File(storageDir, name + ".tmp");
        try {
            fetcher.fetch(pluginId, pluginVersion, zipFile);
            // Clears a temporary folder left by an earlier failed attempt before extracting into
            // it.
            FileUtils.deleteQuietly(unpackDir);
            unpack(zipFile, unpackDir);
            if (!unpackDir.renameTo(pluginHome)) {
                throw new IOException("Unable to move " + unpackDir + " to " + pluginHome);
            }
        }
        finally {
            // After a successful rename the temporary folder no longer exists, so this only
            // removes what a failure left behind; the zip is deleted in both cases.
            FileUtils.deleteQuietly(unpackDir);
            FileUtils.deleteQuietly(zipFile);
        }
        log.info("Plugin " + pluginId + " version " + pluginVersion + " is in " + pluginHome);
        return pluginHome;
    }

    private void unpack(File zipFile, File dir) throws IOException {
        ZipFile zip;
        try {
            zip = new ZipFile(zipFile);
        }
        catch (IOException e) {
            throw new IOException("The file fetched for " + dir.getName() + " is not a plugin zip: " + e.getMessage(), e);
        }
        try {
            // The trailing separator makes the prefix check exact: with root /s/a_1/, a target
            // /s/a_1x/f is refused, and an entry such as ../b, which resolves outside, is refused
            // too.
            String root = dir.getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("The plugin file " + entry.getName() + " lies outside its folder.");
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created for each file because a zip need not list a directory
                // entry before the files in it, or at all.
                target.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                try {
                    OutputStream out = new FileOutputStream(target);
                    try {
                        in.transferTo(out);
                    }
                    finally {
                        out.close();
                    }
                }
                finally {
                    in.close();
                }
                // zips keep no permissions; the plug-in's scripts must run
                target.setExecutable(true, false);
            }
        }
        finally {
            zip.close();
        }
    }
}
