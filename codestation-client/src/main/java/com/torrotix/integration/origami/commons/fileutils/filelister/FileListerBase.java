package com.torrotix.integration.origami.commons.fileutils.filelister;

import com.torrotix.integration.origami.commons.fileutils.FileUtils;
import com.torrotix.integration.origami.commons.util.iterator.AbstractSentinelIterator;
import com.torrotix.integration.origami.commons.util.iterator.files.Files;
import com.torrotix.integration.origami.commons.util.logging.LogUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <p>
 * Base class for {@link Iterable} file producing classes.  Handles all permissions, symlinks 
 * and all other common components.
 * 
 */
abstract class FileListerBase extends FileLister implements Iterable<TypedFile> {

    private static final Logger log = Logger.getLogger(FileListerBase.class);

    /**
     * Traversal filter that descends into every directory, including ones reached through a
     * symbolic link.
     */
    private static FileFilter DIRECTORY_FILE_FILTER = new FileFilter() {
        
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };
    private static FileFilter DIRECTORY_SKIP_LINKS_FILE_FILTER = new FileFilter() {
        
        @Override
        public boolean accept(File file) {
            try {
                // FileFilter cannot throw a checked exception, so a failed link check aborts
                // traversal with a RuntimeException.
                return file.isDirectory() && !FileUtils.isSymlink(file);
            }
            catch (IOException e) {
                // FileFilter cannot throw checked exceptions
                throw new RuntimeException(e);
            }
        }
    };
    
    private final File base;
    private final Iterable<File> files;
    private final PermissionReader permissionReader;
    
    
    FileListerBase(File base, FileFilter filter, PermissionReader permissionReader)
            throws IOException {
        if (base == null) {
            throw new NullPointerException("base");
        }
        if (filter == null) {
            throw new NullPointerException("filter");
        }
        if (permissionReader == null) {
            throw new NullPointerException("permissionReader");
        }
        
        // relativize strips this path's length from every listed path, so listed paths must begin
        // with this canonical base.
        this.base = base.getCanonicalFile();
        this.permissionReader = permissionReader;

        // This calls the abstract isSymLinkAware during construction. Implementations must answer
        // without using their own fields, which are not yet set at this point.
        FileFilter traverser = createTraverseFilter();
        this.files = Files.eachFile(base, traverser, filter);
    }

    /**
     * Returns the base {@link File directory} for this lister.
     * 
     * @return the base {@link File directory} for this lister.
     */
    @Override
    public File base() {
        return base;
    }
    
    @Override
    public List<TypedFile> list() throws IOException {
        List<TypedFile> result = new ArrayList<>();
        list(result);
        return result;
    }

    /**
     * Returns {@code true} to indicate that the given {@code file} should be
     * included in the results list.
     * 
     * @param file the file to consider.
     * @return {@code true} if the {@code file} should be included.
     */
    protected abstract boolean includeInList(TypedFile file) throws IOException;
    
    /**
     * Returns a normalized version of the given file which may be the given
     * file itself.
     * <p>
     * Implementations may do something like return a singleton value for a 
     * directory file, or return the given {@code file} unchanged.
     * 
     * @param file the typed file itself.
     * @return the normalized version of the typed file.
     */
    protected abstract TypedFile normalize(TypedFile file) throws IOException;
    
    /**
     * Returns the permissions of the canonical form of the given file.
     * <p> 
     * The set of available permissions depends on the OS specific data reader.
     *  
     * @param file the file for which to obtain permissions.
     * @return any available file permissions.
     * @throws IOException if an errors occurs.
     */
    protected Set<?> getPermissions(File file) throws IOException {
        // Canonicalizing follows symbolic links, so a link reports the permissions of its target.
        file = file.getCanonicalFile();
        return permissionReader.getPermissions(file);
    }
    
    /**
     * Returns the permissions of the given {@code file}, resolved against {@link #base()}.
     * 
     * @param file the typed file.
     * @return the permissions of {@code file}.
     * @throws IOException
     */
    protected Set<?> getPermissions(TypedFile file) throws IOException {
        // Rebuilds a file from the base-relative path before reading its permissions.
        File actualFile = file.translate(base());
        return getPermissions(actualFile);
    }
    
    /**
     * This is an eager walk. Any IOException stops the listing and the partial results are never
     * returned.
     */
    private void list(List<TypedFile> result) throws IOException {
        for (File file : files) {
            TypedFile typed = null;
            
            typed = createTypedFile(file);

            if (includeInList(typed)) {
                LogUtil.logTrace(log, file.getAbsolutePath() + " matched, adding to result");
                // Only the normalized form is stored, while includeInList sees the raw typed file.
                result.add(normalize(typed));
            }
        }
    }

    /**
     * Returns an {@link Iterator} of {@link TypedFile} objects.  The iterator will only be able to
     * iterate once through the {@link TypedFile TypedFiles}.
     * 
     * @return {@link Iterator} of {@link TypedFile} objects.
     */
    @Override
    public Iterator<TypedFile> iterator() {
        final Iterator<File> itr = files.iterator();
        
        return new AbstractSentinelIterator<TypedFile>() {

            @Override
            protected TypedFile nextItem() {
                TypedFile result = null;
                
                while (itr.hasNext()) {
                    File next = itr.next();
                    try {
                        TypedFile typed = createTypedFile(next);
                        if (!includeInList(typed)) {
                            continue;
                        }
                        
                        LogUtil.logTrace(log, next.getAbsolutePath() + " matched, adding to result");
                        result = normalize(typed);
                        break;
                    }
                    catch (IOException e) {
                        // Iterator methods cannot throw checked exceptions, so unlike list(), the
                        // iterator reports read errors as a RuntimeException.
                        throw new RuntimeException(e);
                    }
                }
                
                // Null once no further file matches.
                return result;
            }
        };
    }
    
    private TypedFile createTypedFile(File file) throws IOException {
        LogUtil.logTrace(log, "Creating TypedFile for " + file);
        String path = relativize(file);
        // Permissions are read for every visited file before includeInList is called. Excluded
        // files still cost a read, and with a required reader a failure on them fails the listing.
        Set<?> permissions = getPermissions(file);
        return TypedFile.create(base(), path, permissions);
    }
    
    // path of the file relative to the base, using forward slashes
    private String relativize(File file) {
        // Example: base /home/u has length 7, plus 1 for the separator, so /home/u/a/b.txt becomes
        // a/b.txt. A root such as / already ends in a separator, so nothing is added and /etc
        // becomes etc.
        int basePathLength = base().getPath().length();
        if (!isBaseRoot()) {
            final int separatorLength = 1;
            basePathLength += separatorLength;
        }
        return file.getPath().substring(basePathLength).replace('\\', '/');
    }
    
    private boolean isBaseRoot() {
        // Only a filesystem root has no parent, and its path already ends with a separator.
        return base().getParent() == null;
    }
    
    /**
     * true selects a traversal filter that does not descend through symbolic links to directories.
     */
    abstract boolean isSymLinkAware();
    
    private FileFilter createTraverseFilter() {
        FileFilter traverser;
        if (isSymLinkAware()) {
            traverser = DIRECTORY_SKIP_LINKS_FILE_FILTER;
        }
        else {
            traverser = DIRECTORY_FILE_FILTER;
        }
        return traverser;
    }
}
