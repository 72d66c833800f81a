/*
 * Reads legacy recovery files from a single directory and turns each one into a
 * LegacyRecoveryObject, keyed by command id. Each file is deserialized with Java object
 * serialization into a PluginRecoveryObject and then wrapped. A file that fails either step is
 * logged and deleted, so later scans drop it instead of retrying it. AgentWSClient.start calls
 * createDiskDirectory before any scan, and a directory that can't be listed yields an empty map.
 */
package com.torrotix.air.agent.cmd;

import com.torrotix.air.plugin_command.PluginRecoveryObject;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class LegacyRecoveryDirectoryImpl implements LegacyRecoveryDirectory {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final Logger log = Logger.getLogger(LegacyRecoveryDirectoryImpl.class);

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    /**
     * The recovery directory.
     */
    private final File directory;

    /**
     * Constructor.
     */
    public LegacyRecoveryDirectoryImpl(File directory) {
        // The path is made absolute so that logged paths are full paths.
        this.directory = directory.getAbsoluteFile();
    }

    /**
     * Creates the disk directory if needed.
     */
    public void createDiskDirectory() throws IOException {
        // mkdirs returns false both when it fails and when the directory already exists, and
        // isDirectory tells the two apart. A plain file at the path also throws.
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException(
                String.format("Cannot create recovery directory path={%s}", directory.getAbsolutePath()));
        }
    }

    public Map<UUID, LegacyRecoveryObject> getLegacyRecoveryObjects() {
        // listFiles returns null when the path can't be listed as a directory. An empty directory
        // gives an empty array instead.
        File[] files = directory.listFiles();
        // if there are no files then return an empty map
        if (files == null) {
            return Collections.emptyMap();
        }

        // create the map with a recovery state object for each file
        Map<UUID, LegacyRecoveryObject> objects = new HashMap<>();
        // If two files carry the same command id, the later one replaces the earlier one in the
        // map.
        for (File file : files) {
            // A null here means the file could not be read and has already been deleted.
            PluginRecoveryObject recoveryState = loadPluginRecoveryObject(file);
            LegacyRecoveryObject object = createLegacyRecoveryObject(file, recoveryState);
            if (object != null) {
                objects.put(object.getId(), object);
            }
        }
        return objects;
    }

    /**
     * Creates a LegacyRecoveryObject instance.
     */
    private LegacyRecoveryObject createLegacyRecoveryObject(File file, PluginRecoveryObject recoveryState) {
        // A null state goes straight through to a null result, so a loader failure needs no
        // separate check.
        if (recoveryState != null) {
            try {
                // Construction can throw, for example when the dialogue id does not parse as a
                // UUID.
                return new LegacyRecoveryObject(file, recoveryState);
            }
            catch (Exception e) {
                // delete the file and return null
                log.info(String.format("Unable construct LegacyRecoveryObject: file={%s}", file.getAbsolutePath()), e);
                file.delete();
            }
        }
        return null;
    }

    /**
     * Reads the recovery object file and either creates a recovery object or
     * null.
     */
    private PluginRecoveryObject loadPluginRecoveryObject(File file) {
        try {
            // Only the raw stream is closed. The ObjectInputStream that wraps it is not closed
            // separately.
            InputStream raw = IO.openInput(file);
            try {
                ObjectInputStream in = new ObjectInputStream(raw);
                // The cast throws ClassCastException if the file holds some other type. Like any
                // read or class-loading error, it lands in the catch below, where the file is
                // deleted.
                return (PluginRecoveryObject) in.readObject();
            }
            finally {
                raw.close();
            }
        }
        catch (Exception e) {
            // delete the file and return null
            log.info(
                String.format("Unable to deserialize recovery file: file={%s}",
                              file.getAbsolutePath()),
                e);
            file.delete();
        }
        return null;
    }
}
