package com.torrotix.vfs.client.cache;

import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A local folder of file contents by hash, so that content downloaded once is copied from here
 * the next time instead of fetched again.
 */
public class Cache {
    private final File dir;

    public Cache(File dir) throws IOException {
        Files.createDirectories(dir.toPath());
        this.dir = dir;
    }

    /**
     * @return the cached content with this hash, or null
     */
    public File get(Hash hash) {
        File file = fileFor(hash);
        return file.isFile() ? file : null;
    }

    /**
     * Keeps a copy of {@code content} under its hash.
     */
    public void put(Hash hash, File content) throws IOException {
        File file = fileFor(hash);
        File temp = new File(dir, file.getName() + ".part");
        Files.copy(content.toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private File fileFor(Hash hash) {
        return new File(dir, hash.getAlgorithm() + "-" + hash.getValue());
    }
}
