package com.torrotix.commons.fileutils;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Accepts the files (not directories) whose name ends with "." and the extension, ignoring case.
 */
public class FileExtensionFilter implements FileFilter {

    private final String suffix;

    /**
     * @param extension the extension without the dot, e.g. "zip"
     */
    public FileExtensionFilter(String extension) {
        this.suffix = "." + extension.toLowerCase(Locale.ENGLISH);
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().toLowerCase(Locale.ENGLISH).endsWith(suffix);
    }
}
