package com.torrotix.air.plugin_command.cli;

import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;
import com.torrotix.air.plugin_command.runtime.Fetcher;
import com.torrotix.air.plugin_command.xml.AutomationPluginRuntimeMarshallEngine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Runs a plug-in command from a plug-in zip on disk, as an agent would, for trying a plug-in out.
 * The arguments are pairs of a flag and its value: -z plug-in zip, -p plug-in id, -v version,
 * -s step name, -ip input property file, -ep environment property file, -op output property file,
 * -w working directory, -ol output log, -el error log, -c folder the plug-in is unpacked in.
 * The property files are read as they are; the output properties are written to -op.
 */
public class PluginCommandRuntimeCli {

    private final Map<String, String> options = new HashMap<String, String>();

    public PluginCommandRuntimeCli(String[] args) {
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("Every flag needs a value.");
        }
        for (int i = 0; i < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
    }

    public void run() throws Exception {
        final File pluginZip = file("-z");
        final File cacheDir = file("-c");
        String pluginId = option("-p");
        long version = Long.parseLong(option("-v"));
        // the zip on disk may have changed since it was last unpacked
        FileUtils.deleteDirectory(new File(cacheDir, pluginId + "_" + version));
        Fetcher fetcher = new Fetcher() {
            @Override
            public File getPluginStorageDir() {
                return cacheDir;
            }

            @Override
            public void fetch(String id, long pluginVersion, File zipFile) throws IOException {
                Files.copy(pluginZip.toPath(), zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        };
        AutomationPluginRuntime runtime = new AutomationPluginRuntime(fetcher,
                AutomationPluginRuntimeMarshallEngine.getInstance());
        runtime.setDisplayDetailsInOutput(true);
        runtime.getPluginRunner()
            .withPluginId(pluginId)
            .withPluginVersion(version)
            .withCommandName(option("-s"))
            .withInputPropFile(file("-ip"))
            .withEnvPropFile(file("-ep"))
            .withOutputPropFile(file("-op"))
            .withWorkingDirectory(file("-w"))
            .withOutputLog(file("-ol"))
            .withErrorLogFile(file("-el"))
            .run();
    }

    private String option(String flag) {
        String value = options.get(flag);
        if (value == null) {
            throw new IllegalArgumentException("The flag " + flag + " is missing.");
        }
        return value;
    }

    private File file(String flag) {
        return new File(option(flag));
    }
}
