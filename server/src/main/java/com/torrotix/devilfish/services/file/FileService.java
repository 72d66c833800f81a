/*
 * Serves the local file system to remote callers, turning each caller path into a local file
 * through resolveFile before any read, write, delete or listing. Writes copy a stream in bounded
 * chunks and create missing folders. Deletion walks a tree bottom-up and tallies counts, bytes and
 * failures in a FileDeletionResults. Filtered listing turns glob patterns into regular expressions
 * once, then matches them against each file's path relative to the listed folder.
 */
package com.torrotix.devilfish.services.file;

import com.torrotix.devilfish.server.Service;
import com.torrotix.integration.origami.commons.fileutils.FileDeletionResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads, writes, lists and deletes the files of this machine for remote callers. Relative paths
 * are taken from the service's base folder.
 */
public class FileService implements Service {

    private final File baseDir;

    public FileService(File baseDir) {
        this.baseDir = baseDir;
    }

    @Override
    public String getServiceName() {
        return "FileService";
    }

    public File resolveFile(File file) {
        // Absolute paths are used as given, relative ones joined under baseDir; with base "/srv",
        // "a/b.txt" becomes "/srv/a/b.txt".
        return file.isAbsolute() ? file : new File(baseDir, file.getPath());
    }

    public InputStream getFile(File file) throws IOException {
        return new FileInputStream(resolveFile(file));
    }

    public void putFile(File file, InputStream in) throws IOException {
        // A size of Long.MAX_VALUE means copy until the stream ends.
        putFile(file, in, Long.MAX_VALUE);
    }

    /**
     * Writes the next size bytes of the stream (or all of it) to the file, making its folders.
     */
    public void putFile(File file, InputStream in, long size) throws IOException {
        File target = resolveFile(file);
        // Taking the absolute file first gives a bare relative name a parent folder to create.
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            long left = size;
            int count;
            // Each read asks for at most min(8192, left) bytes, so nothing past size is taken from
            // the stream; size 10000 reads 8192, then 1808. An earlier end of stream simply stops
            // the copy.
            while (left > 0 && (count = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                out.write(buffer, 0, count);
                left -= count;
            }
        }
        finally {
            // Only the output is closed here, even when a read fails; the input stream stays the
            // caller's to close.
            out.close();
        }
    }

    public FileDeletionResults deleteFile(File file) throws IOException {
        File target = resolveFile(file);
        if (!target.exists()) {
            throw new FileNotFoundException(target.getPath());
        }
        FileDeletionResults results = new FileDeletionResults();
        delete(target, results);
        return results;
    }

    /**
     * Children are deleted before their folder, which can only go once empty. A failure is
     * recorded rather than thrown, and leaves the parent folder failing too.
     */
    private void delete(File file, FileDeletionResults results) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child, results);
            }
        }
        // The length is read before deleting, since a deleted file reports 0; folders add no
        // bytes.
        long length = file.isFile() ? file.length() : 0;
        if (file.delete()) {
            results.filesDeleted++;
            results.bytesDeleted += length;
        }
        else {
            results.addFailedDeletionFile(file);
        }
    }

    public FileInfo getFileInfo(File file) throws IOException {
        return info(file, false);
    }

    public FileInfo getDeepFileInfo(File file) throws IOException {
        return info(file, true);
    }

    private FileInfo info(File file, boolean deep) throws IOException {
        File target = resolveFile(file);
        if (!target.exists()) {
            throw new FileNotFoundException(target.getPath());
        }
        // The resolved file supplies the facts, while the caller's own path is kept as the
        // unresolved path.
        return new FileInfo(target, file.getPath(), deep);
    }

    public FileInfo[] getFileList(File dir) throws IOException {
        File[] children = resolveFile(dir).listFiles();
        // listFiles gives null when the path is no folder or cannot be read.
        if (children == null) {
            throw new FileNotFoundException(resolveFile(dir).getPath());
        }
        FileInfo[] result = new FileInfo[children.length];
        for (int i = 0; i < children.length; i++) {
            // The unresolved path is built from the caller's dir, so it keeps the caller's form,
            // relative or absolute.
            result[i] = new FileInfo(children[i], new File(dir, children[i].getName()).getPath(), false);
        }
        return result;
    }

    /**
     * @return the files under the folder whose relative paths match one of the include patterns and
     * none of the exclude patterns (* within a name, ** across folders, ?)
     */
    public FileInfo[] getFilteredFileInfoList(File dir, String[] includes, String[] excludes) throws IOException {
        File base = resolveFile(dir);
        if (!base.isDirectory()) {
            throw new FileNotFoundException(base.getPath());
        }
        List<FileInfo> result = new ArrayList<FileInfo>();
        // An empty prefix makes every matched path relative to the base folder, with '/'
        // separators.
        collect(base, "", patterns(includes), patterns(excludes), result);
        return result.toArray(new FileInfo[result.size()]);
    }

    private void collect(File dir, String prefix, List<Pattern> includes, List<Pattern> excludes,
            List<FileInfo> result) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String relative = prefix + child.getName();
            // Folders are only descended into; patterns are tested against files alone.
            if (child.isDirectory()) {
                collect(child, relative + "/", includes, excludes, result);
            }
            else if ((includes.isEmpty() || matches(includes, relative)) && !matches(excludes, relative)) {
                result.add(new FileInfo(child, relative, false));
            }
        }
    }

    private static boolean matches(List<Pattern> patterns, String path) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    private static List<Pattern> patterns(String[] globs) {
        List<Pattern> result = new ArrayList<Pattern>();
        // Null globs give an empty list.
        if (globs != null) {
            for (String glob : globs) {
                StringBuilder regex = new StringBuilder();
                String rest = glob.replace('\\', '/');
                while (!rest.isEmpty()) {
                    if (rest.startsWith("**/")) {
                        regex.append("(?:.*/)?");
                        rest = rest.substring(3);
                    }
                    else if (rest.startsWith("**")) {
                        regex.append(".*");
                        rest = rest.substring(2);
                    }
                    else {
                        char c = rest.charAt(0);
                        // '*' and '?' stay within one name; every other character is quoted
                        // literally.
                        regex.append(c == '*' ? "[^/]*" : c == '?' ? "[^/]" : Pattern.quote(String.valueOf(c)));
                        rest = rest.substring(1);
                    }
                }
                // Matching demands the whole relative path, so "*.txt" does not match "d/a.txt".
                result.add(Pattern.compile(regex.toString()));
            }
        }
        return result;
    }
}
