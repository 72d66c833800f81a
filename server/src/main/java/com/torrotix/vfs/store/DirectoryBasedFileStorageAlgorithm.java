package com.torrotix.vfs.store;

import com.torrotix.vfs.common.Hash;

import java.io.File;

/**
 * Places content by its digest in two levels of directories, e.g.
 * {@code SHA-256/9F/86/9F86D0...}, so no directory grows too large.
 */
public class DirectoryBasedFileStorageAlgorithm {

    /**
     * @return the file holding the content with this hash under root.
     */
    public File getFile(File root, Hash hash) {
        String value = hash.getValue();
        File dir = new File(new File(new File(root, hash.getAlgorithm().toUpperCase()), value.substring(0, 2)),
                value.substring(2, 4));
        return new File(dir, value);
    }
}
