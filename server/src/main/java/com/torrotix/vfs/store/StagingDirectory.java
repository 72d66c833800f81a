package com.torrotix.vfs.store;

import com.torrotix.vfs.StorageConstants;
import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The content a file store transaction brings into the store, by change set path and by hash.
 * Streamed content is written into this directory; a staged file is copied into it or only
 * remembered, as the factory chose.
 */
public class StagingDirectory {

    private final File directory;
    private final boolean copyFiles;
    private final Map<String, File> path2file = new HashMap<String, File>();
    private final Map<Hash, File> hash2file = new LinkedHashMap<Hash, File>();
    private int fileCount = 0;

    StagingDirectory(File directory, boolean copyFiles) {
        this.directory = directory;
        this.copyFiles = copyFiles;
    }

    /**
     * Writes the stream (which the caller closes) to a staged file for path.
     *
     * @return the content's hash with the default algorithm.
     */
    public synchronized Hash stageFileContent(String path, InputStream input) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(StorageConstants.DEFAULT_ALGORITHM);
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        File file = newFile();
        OutputStream out = new FileOutputStream(file);
        try {
            IOUtils.copy(new DigestInputStream(input, digest), out);
        }
        finally {
            out.close();
        }
        Hash hash = new Hash(StorageConstants.DEFAULT_ALGORITHM, digest.digest());
        put(path, hash, file);
        return hash;
    }

    /**
     * Stages an existing file whose content has the given hash.
     */
    public synchronized void stageFile(String path, Hash hash, File file) throws IOException {
        File staged = file;
        if (copyFiles) {
            staged = newFile();
            FileUtils.copyFile(file, staged);
        }
        put(path, hash, staged);
    }

    /**
     * @return the staged file for path, or null when nothing was staged for it.
     */
    public synchronized File getStagedFile(String path) {
        return path2file.get(path);
    }

    synchronized Map<Hash, File> getStagedContent() {
        return new LinkedHashMap<Hash, File>(hash2file);
    }

    /**
     * True when the file was written into this directory, so the commit may move it.
     */
    boolean owns(File file) {
        return directory.equals(file.getParentFile());
    }

    File getDirectory() {
        return directory;
    }

    private File newFile() {
        return new File(directory, String.valueOf(++fileCount));
    }

    private void put(String path, Hash hash, File file) {
        path2file.put(path, file);
        hash2file.put(hash, file);
    }
}
