package com.torrotix.air.plugin_command.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Java options for the processes of plug-in steps, read from a file of one option per line
 * (blank lines and lines starting with # are skipped). A missing file gives no options.
 */
public class PluginJavaOpts {
    private final List<String> javaOpts = new ArrayList<String>();

    public PluginJavaOpts(File javaOptsFile) throws IOException {
        if (javaOptsFile != null && javaOptsFile.isFile()) {
            for (String line : Files.readAllLines(javaOptsFile.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    javaOpts.add(line);
                }
            }
        }
    }

    public List<String> getJavaOpts() {
        return Collections.unmodifiableList(javaOpts);
    }
}
