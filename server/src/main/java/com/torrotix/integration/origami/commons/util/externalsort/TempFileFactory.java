package com.torrotix.integration.origami.commons.util.externalsort;

import com.torrotix.integration.origami.commons.util.Check;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Produces uniquely named temporary file paths in a directory for a
 * single sort.
 */
class TempFileFactory {
    
    /**
     * A random id per sort keeps names unique across sorts sharing one directory. The counter
     * keeps them unique within a sort.
     */
    private final UUID sortId = UUID.randomUUID();
    private final AtomicInteger counter = new AtomicInteger();
    private final File tempDirectory;

    TempFileFactory(File tempDirectory) {
        this.tempDirectory = Check.nonNull(tempDirectory, "tempDirectory");
    }
    
    public File getTempDirectory() {
        return tempDirectory;
    }

    /**
     * Creates a new, uniquely named temporary file path.  The file itself
     * is not created.
     *
     * @return The new file.
     */
    public File newTemporaryFile() {
        // The name is "<sortId>.<n>". Only the path is created here, not the file.
        File result = new File(
                tempDirectory,
                sortId + "." + counter.getAndIncrement());

        return result;
    }
}
