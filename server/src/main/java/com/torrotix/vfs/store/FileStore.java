package com.torrotix.vfs.store;

import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * Content-addressed file storage: each content is one file under the store directory, found by
 * its hash. New content comes in through transactions whose staging directories lie in
 * {@code .staging} under the store directory.
 */
public class FileStore {

    private final DirectoryBasedFileStorageAlgorithm algorithm;
    private final File directory;
    private final StagingDirectoryFactory stagingDirectoryFactory;

    public FileStore(DirectoryBasedFileStorageAlgorithm algorithm, File directory,
            StagingDirectoryFactory stagingDirectoryFactory) {
        this.algorithm = algorithm;
        this.directory = directory;
        this.stagingDirectoryFactory = stagingDirectoryFactory;
    }

    /**
     * @return the file of the content with this hash; it does not exist when the store lacks
     * the content.
     */
    public File getFile(Hash hash) {
        return algorithm.getFile(directory, hash);
    }

    public FileStoreTransaction beginTransaction() throws IOException {
        File stagingDir = new File(new File(directory, ".staging"), UUID.randomUUID().toString());
        if (!stagingDir.mkdirs()) {
            throw new IOException("Unable to create staging directory " + stagingDir);
        }
        return new FileStoreTransaction(this, stagingDirectoryFactory.createStagingDirectory(stagingDir));
    }

    /**
     * Removes the content with this hash.
     *
     * @return true when a file was removed.
     */
    public boolean deleteFile(Hash hash) {
        return getFile(hash).delete();
    }

    /**
     * Brings file in as the content with this hash, unless the store has it already. The file is
     * moved when move is true and it can be renamed, else copied.
     */
    void store(Hash hash, File file, boolean move) throws IOException {
        File target = getFile(hash);
        if (target.isFile()) {
            return;
        }
        File dir = target.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Unable to create directory " + dir);
        }
        File temp = new File(dir, target.getName() + "." + UUID.randomUUID() + ".tmp");
        if (!move || !file.renameTo(temp)) {
            FileUtils.copyFile(file, temp);
        }
        if (!temp.renameTo(target)) {
            temp.delete();
            if (!target.isFile()) {
                throw new IOException("Unable to store " + target);
            }
        }
    }
}
