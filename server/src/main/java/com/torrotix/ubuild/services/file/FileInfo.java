/*
 * Snapshots a java.io.File's name, paths, type flags, timestamp and size at construction, so they
 * can be read later without touching the disk again. The public constructor also lists a
 * directory's entries into child snapshots, recursively when deep is set, and each child's
 * unresolved path is the parent's plus a separator and its name. A failure to resolve the
 * canonical path is kept and rethrown by its getter instead of failing construction.
 */
package com.torrotix.ubuild.services.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileInfo {

    private String name = null;
    private String unresolvedPath = null;
    private String path = null;
    private String absolutePath = null;
    private String canonicalPath = null;
    /**
     * Set only when getCanonicalPath failed; canonicalPath stays null in that case.
     */
    private IOException canonicalPathException = null;
    private boolean isDir;
    private boolean isFile;
    private boolean exists;
    private long lastModDate;
    private long length;
    
    /**
     * Null for non-directories and for children built by the private constructor; empty when the
     * listing returns null or nothing.
     */
    private FileInfo[] childArray = null;
    
    /**
     * Shallow form used for children when deep is false, so listFiles on those children returns
     * null.
     */
    private FileInfo(File file, String unresolvedPath) {
        // top level only, no children
        this.name = file.getName();
        this.unresolvedPath = unresolvedPath;
        this.path = file.getPath();
        this.absolutePath = file.getAbsolutePath();
        // canonical path can throw, which is lame
        try {
            this.canonicalPath = file.getCanonicalPath();
        }
        catch (IOException e) {
            this.canonicalPathException = e;
        }

        this.isDir = file.isDirectory();
        this.isFile = file.isFile();
        this.exists = file.exists();
        // File reports 0 for both of these when the file does not exist.
        this.lastModDate = file.lastModified();
        this.length = file.length();
    
    }
    
    public FileInfo(File file, String unresolvedPath, boolean deep) {
        
        // always get top level, but only get deep if specified
        this.name = file.getName();
        this.unresolvedPath = unresolvedPath;
        this.path = file.getPath();
        this.absolutePath = file.getAbsolutePath();
        // canonical path can throw, which is lame
        try {
            this.canonicalPath = file.getCanonicalPath();
        }
        catch (IOException e) {
            this.canonicalPathException = e;
        }

        this.isDir = file.isDirectory();
        this.isFile = file.isFile();
        this.exists = file.exists();
        this.lastModDate = file.lastModified();
        this.length = file.length();
        
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            List <FileInfo> childList = new ArrayList<FileInfo>();
            for (int i = 0; files != null && i < files.length; i++) {
                FileInfo child = null;
                if (deep) {
                    // For example, parent unresolved path "logs" and child "a.txt" give
                    // "logs/a.txt" where the separator is a slash.
                    child = new FileInfo(files[i], unresolvedPath + File.separatorChar + files[i].getName(), deep);
                }
                else {
                    child = new FileInfo(files[i], unresolvedPath + File.separatorChar + files[i].getName());
                }
                childList.add(child);
            }
            
            this.childArray = new FileInfo[childList.size()];
            childList.toArray(this.childArray);
        }
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getUnresolvedPath() {
        return this.unresolvedPath;
    }
    
    public String getPath() {
        return this.path;
    }
    
    public String getAbsolutePath() {
        return this.absolutePath;
    }
    
    /**
     * Rethrows the same stored exception on every call.
     */
    public String getCanonicalPath() throws IOException {
        if (this.canonicalPathException != null) {
            throw this.canonicalPathException;
        }
        return canonicalPath;
    }
    
    public boolean isDirectory() {
        return this.isDir;
    }

    public boolean isFile() {
        return this.isFile;
    }

    public boolean exists() {
        return this.exists;
    }

    public long lastModified() {
        return this.lastModDate;
    }

    public long length() {
        return this.length;
    }
    
    /**
     * Returns the internal array itself, not a copy.
     */
    public FileInfo[] listFiles() throws IOException {
        return this.childArray;
    }
    
}
