package com.torrotix.air.plugin_command.runtime;

import java.io.File;

/**
 * Creates the files a plug-in runner works with, so that they can be placed elsewhere by a
 * subclass.
 */
public class FileFactory {

    /**
     * @return the file of the given name in the parent folder
     */
    public File createFile(File parent, String name) {
        return new File(parent, name);
    }
}
