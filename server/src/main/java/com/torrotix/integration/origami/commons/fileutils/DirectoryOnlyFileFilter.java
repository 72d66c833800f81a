/*
 * Accepts a path only when it is an existing directory; plain files are rejected.
 */
package com.torrotix.integration.origami.commons.fileutils;

import java.io.File;
import java.io.FileFilter;

public class DirectoryOnlyFileFilter
implements FileFilter {
    public boolean accept(File file) {
        return file.isDirectory();
    }
}
