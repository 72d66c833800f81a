package com.torrotix.devilfish.services.file;

import java.io.File;
import java.io.Serializable;

/**
 * What a file service tells about one file, sent over the connection.
 */
public class FileInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String path;
    private final String unresolvedPath;
    private final boolean directory;
    private final boolean file;
    private final long length;

    /**
     * @param deep for a folder, take the length as the total of the files under it
     */
    public FileInfo(File file, String unresolvedPath, boolean deep) {
        this.path = file.getPath();
        this.unresolvedPath = unresolvedPath;
        this.directory = file.isDirectory();
        this.file = file.isFile();
        this.length = deep && directory ? totalLength(file) : file.length();
    }

    private static long totalLength(File dir) {
        long total = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                total += child.isDirectory() ? totalLength(child) : child.length();
            }
        }
        return total;
    }

    public String getPath() {
        return path;
    }

    public String getUnresolvedPath() {
        return unresolvedPath;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isFile() {
        return file;
    }

    public long length() {
        return length;
    }
}
