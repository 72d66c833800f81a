package com.torrotix.air.plugin_command.runtime;

import java.io.File;
import java.nio.charset.Charset;

/**
 * The agent's help for the processes of plug-in steps: the character set their output is read
 * in, access to their directories, and stopping them.
 */
public class ShellHelper {
    private static volatile ShellHelper instance = new ShellHelper(Charset.defaultCharset());

    public static ShellHelper getInstance() {
        return instance;
    }

    public static void setInstance(ShellHelper shellHelper) {
        instance = shellHelper;
    }

    private final Charset charset;

    public ShellHelper(Charset charset) {
        this.charset = charset;
    }

    /**
     * @return the character set of the processes' output
     */
    public Charset getCharset() {
        return charset;
    }

    public void abort(StepExecutionInfo info) {
        info.abort();
    }

    /**
     * Gives every user the permissions ("r", "w", "x", in any combination) on the directory and
     * what it holds, so that a step run as another user can use it.
     */
    public void chmodDirectory(File directory, String permissions) {
        if (permissions.contains("r")) {
            directory.setReadable(true, false);
        }
        if (permissions.contains("w")) {
            directory.setWritable(true, false);
        }
        directory.setExecutable(true, false);
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    chmodDirectory(file, permissions);
                }
                else {
                    if (permissions.contains("r")) {
                        file.setReadable(true, false);
                    }
                    if (permissions.contains("w")) {
                        file.setWritable(true, false);
                    }
                    if (permissions.contains("x")) {
                        file.setExecutable(true, false);
                    }
                }
            }
        }
    }
}
