package com.torrotix.vfs.store;

import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Counts on disk how many change set entries refer to each content hash. A count is a small file
 * laid out like the file store; it is removed when the count drops to zero.
 */
public class HashReferenceTracker {

    private final DirectoryBasedFileStorageAlgorithm layout = new DirectoryBasedFileStorageAlgorithm();
    private final File directory;

    public HashReferenceTracker(File directory) {
        this.directory = directory;
    }

    /**
     * @return the new count.
     */
    public synchronized int addReference(Hash hash) throws IOException {
        return change(hash, 1);
    }

    /**
     * @return the new count; zero when nothing refers to the hash any more.
     */
    public synchronized int removeReference(Hash hash) throws IOException {
        return change(hash, -1);
    }

    private int change(Hash hash, int delta) throws IOException {
        File file = layout.getFile(directory, hash);
        int count = file.isFile() ? Integer.parseInt(FileUtils.readFileToString(file, "UTF-8").trim()) : 0;
        count = Math.max(0, count + delta);
        if (count == 0) {
            file.delete();
        }
        else {
            FileUtils.writeStringToFile(file, String.valueOf(count), "UTF-8");
        }
        return count;
    }
}
