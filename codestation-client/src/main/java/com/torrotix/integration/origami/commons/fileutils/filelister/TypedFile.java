/*
 * Represents one entry under a base directory as a relative path plus a type, with subclasses for
 * regular files, directories and symlinks. The static create methods look at the disk to pick the
 * subclass: create reads the link target first and makes a symlink entry when one exists, while
 * createNoSymlinks looks through links. The constructor normalises the path and indexes the
 * permission views by class.
 */
package com.torrotix.integration.origami.commons.fileutils.filelister;

import com.torrotix.integration.origami.commons.fileutils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class TypedFile {
    private static final Logger log = Logger.getLogger(TypedFile.class);
    
    public static TypedFile create(File base, String path, Set<?> permissionViews)
            throws IOException {
        // readlink is checked before isDirectory because isDirectory follows links; a link to a
        // directory must come out as a symlink entry, and a null target is taken to mean "not a
        // link".
        File actualFile = new File(base.getAbsoluteFile(), path);
        String linkPath = FileUtils.readlink(actualFile);
        if (linkPath == null) {
            if (actualFile.isDirectory()) {
                return createDirectory(path, permissionViews);
            }
            else {
                return createRegular(path, permissionViews);
            }
        }
        else {
            return createSymlink(path, linkPath);
        }
    }
    
    public static TypedFile createNoSymlinks(File base, String path, Set<?> permissionViews)
            throws IOException {
        // Unlike create, the base is not made absolute here; isDirectory follows a link, so a link
        // to a directory yields a directory entry.
        File file = new File(base, path);
        if (file.isDirectory()) {
            return createDirectory(path, permissionViews);
        }
        else {
            return createRegular(path, permissionViews);
        }
    }
    
    public static TypedFile createRegular(String path, Set<?> permissionViews) {
        if (log.isDebugEnabled()) {
            log.debug("Creating regular file for path " + path);
        }
        return new RegularFile(path, permissionViews);
    }
    
    public static TypedFile createRegular(String path) {
        return createRegular(path, Collections.emptySet());
    }
    
    public static TypedFile createDirectory(String path, Set<?> permissionViews) {
        if (log.isDebugEnabled()) {
            log.debug("Creating directory file for path " + path);
        }
        return new DirectoryFile(path, permissionViews);
    }
    
    public static TypedFile createDirectory(String path) {
        return createDirectory(path, Collections.emptySet());
    }
    
    public static TypedFile createSymlink(String path, String linkPath) {
        if (log.isDebugEnabled()) {
            log.debug("Creating symlink file for path " + path);
        }
        return new SymlinkFile(path, linkPath);
    }
    
    /**
     * Orders by String.compareTo on the normalised path, i.e. by UTF-16 code unit, so "B" sorts
     * before "a".
     */
    public static Comparator<TypedFile> PATH_ORDER = new Comparator<TypedFile>() {
        public int compare(TypedFile l, TypedFile r) {
            return l.path().compareTo(r.path());
        }
    };
    
    private final String path;
    private final PermissionViewMap permissionViews;
    
    protected TypedFile(
            String path,
            Set<?> permissionViews) {
        if (path == null) {
            throw new NullPointerException("path");
        }
        // Both '\\' and the platform separator become '/', and one leading '/' is dropped, so
        // "\\dir\\f" is stored as "dir/f", while "//x" becomes "/x".
        path = path.replace('\\', '/');
        path = path.replace(File.separatorChar, '/');
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        this.path = path;
        this.permissionViews = new PermissionViewMap(permissionViews);
    }
    
    public File translate(File base) {
        if (base == null) {
            throw new NullPointerException("base");
        }
        // Resolves the stored relative path against the base passed in, which need not be the base
        // used when the entry was created.
        return new File(base, path());
    }
    @Override
    public String toString() {
        return type() + " " + path();
    }
    
    public <T> T permissionView(Class<T> viewClass) {
        return permissionViews.get(viewClass);
    }
    
    public Set<?> permissionViews() {
        return permissionViews.all();
    }
    
    public String path() {
        return path;
    }
    
    public abstract String linkPath();
    public abstract FileType type();
}
