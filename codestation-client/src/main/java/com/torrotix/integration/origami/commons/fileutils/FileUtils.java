package com.torrotix.integration.origami.commons.fileutils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Static helpers for files and directories. Deleting never follows symbolic links: a link is
 * removed, not what it points to.
 */
public final class FileUtils {

    private static final Logger log = Logger.getLogger(FileUtils.class);

    private FileUtils() {
    }

    /**
     * Makes sure the directory exists, creating it and its parents if needed.
     *
     * @throws IllegalStateException if it exists as something else or can not be created
     */
    public static void assertDirectory(File directory) {
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IllegalStateException("Unable to create directory " + directory.getAbsolutePath());
        }
    }

    /**
     * Deletes the file, or the directory with everything in it.
     *
     * @return true when the file no longer exists
     */
    public static boolean deleteFile(File file) {
        Path path = file.toPath();
        if (file.isDirectory() && !Files.isSymbolicLink(path)) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        if (!file.delete() && (file.exists() || Files.isSymbolicLink(path))) {
            log.warn("Unable to delete " + file.getAbsolutePath());
            return false;
        }
        return true;
    }

    /**
     * Deletes the files directly inside the directory; its subdirectories stay.
     *
     * @throws IllegalStateException if a file can not be deleted
     */
    public static void deleteDirectoryFiles(File directory) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!child.isDirectory() && !child.delete() && child.exists()) {
                    throw new IllegalStateException("Unable to delete " + child.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Like {@link #deleteDirectoryFiles(File)}, but a file that can not be deleted is only logged.
     */
    public static void deleteDirectoryFilesSafely(File directory) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!child.isDirectory() && !child.delete() && child.exists()) {
                    log.warn("Unable to delete " + child.getAbsolutePath());
                }
            }
        }
    }

    /**
     * @return the files and directories directly inside the directory (none when it is not one)
     */
    public static Iterator<File> getDirectoryFilesAndDirectories(File directory) {
        File[] children = directory.listFiles();
        return children == null ? new ArrayList<File>().iterator() : Arrays.asList(children).iterator();
    }

    /**
     * @return the files (not directories) at any depth below the directory that the filter
     *         accepts
     */
    public static Iterator<File> getDirectoryFiles(File directory, FileFilter filter) {
        List<File> result = new ArrayList<File>();
        collectFiles(directory, filter, result);
        return result.iterator();
    }

    private static void collectFiles(File directory, FileFilter filter, List<File> result) {
        File[] children = directory.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    collectFiles(child, filter, result);
                }
                else if (filter == null || filter.accept(child)) {
                    result.add(child);
                }
            }
        }
    }

    /**
     * @return the path of the file below the base directory, with the platform's separator; the
     *         file's own path when it is not below the base
     */
    public static String getRelativeFileName(File base, File file) {
        Path basePath = base.getAbsoluteFile().toPath().normalize();
        Path filePath = file.getAbsoluteFile().toPath().normalize();
        if (!filePath.startsWith(basePath)) {
            return file.getPath();
        }
        return basePath.relativize(filePath).toString();
    }

    /**
     * @return the canonical path of the file below the base directory, with '/' separators
     */
    public static String getRelativePath(File base, File file) throws IOException {
        Path basePath = base.getCanonicalFile().toPath();
        Path filePath = file.getCanonicalFile().toPath();
        if (!filePath.startsWith(basePath)) {
            throw new IOException(file + " is not below " + base);
        }
        return basePath.relativize(filePath).toString().replace(File.separatorChar, '/');
    }

    /**
     * @return the absolute path of the file with "." and ".." resolved, the same string for every
     *         way of naming the file
     */
    public static String getNormalizedName(File file) {
        return file.getAbsoluteFile().toPath().normalize().toString();
    }

    /**
     * @return the path with every '/' and '\' replaced by the platform's separator
     */
    public static String fixFileSeparator(String path) {
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    public static boolean isSymlink(File file) throws IOException {
        return Files.isSymbolicLink(file.toPath());
    }

    /**
     * @return the target of the symbolic link, or null when the file is not one
     */
    public static String readlink(File file) throws IOException {
        Path path = file.toPath();
        return Files.isSymbolicLink(path) ? Files.readSymbolicLink(path).toString() : null;
    }

    /**
     * @return the size in the largest unit that keeps it at least 1, e.g. "512 B", "1.5 KB",
     *         "20.0 MB"
     */
    public static String getNearestBytes(long bytes) {
        String[] units = { "KB", "MB", "GB", "TB" };
        if (bytes < 1024) {
            return bytes + " B";
        }
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return new DecimalFormat("0.0").format(size) + " " + units[unit];
    }

    /**
     * Writes everything the stream holds to the file, replacing it, and closes the stream.
     */
    public static void writeInputToFile(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
    }
}
