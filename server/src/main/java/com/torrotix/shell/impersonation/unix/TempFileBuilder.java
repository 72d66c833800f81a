package com.torrotix.shell.impersonation.unix;

import java.io.File;
import java.io.IOException;

/**
 * Creates the temporary files that hold impersonation scripts.
 */
final class TempFileBuilder {

    /**
     * Creates a new empty file with a unique name.
     *
     * @param prefix    the start of the name
     * @param suffix    the end of the name
     * @param directory the folder, created if missing
     * @return the new file
     * @throws IOException if the file cannot be created
     */
    File build(String prefix, String suffix, File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Could not create directory " + directory);
        }
        return File.createTempFile(prefix, suffix, directory);
    }
}
