package com.torrotix.integration.origami.commons.fileutils.filelister;

import com.torrotix.integration.origami.commons.util.FilePatternFileFilter;
import com.torrotix.integration.origami.commons.util.unix.Unix;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <p>
 * A builder for a {@link FileLister}.
 * 
 * <p>
 * The following example iterates over all recursive sub files relative to the
 * current directory, following symbolic links and excluding some content by
 * pattern:
 * 
 * <pre>
 * FileListerBuilder builder = new FileListerBuilder(new File("."));
 * builder.directories(Directories.EXCLUDE);
 * builder.symlinks(Symlinks.FOLLOW);
 * builder.permissions(Permissions.NONE);
 * builder.exclude("target/**", ".git/**");
 * FileLister fileLister = builder.build();
 * 
 * for (TypedFile file : fileLister) {
 *     // use file here
 * }
 * </pre>
 * 
 */
public class FileListerBuilder {

    /**
     * An enumeration for determining how to handle directory files during file
     * listing.
     */
    public enum Directories {
        /**
         * Directories themselves are not included in file listings.
         */
        EXCLUDE,
        
        /**
         * Include directories only if containing some file.
         */
        INCLUDE_NON_EMPTY,
        
        /**
         * Include all directories.
         */
        INCLUDE_ALL;
    }
    
    /**
     * An enumeration determining how to handle symbolic links during
     * file listing.
     */
    public enum Symlinks {
        /**
         * Excludes symbolic links from the results.
         */
        EXCLUDE,
        
        /**
         * Include the file pointed to by a symbolic link in the results i.e.
         * follow the link.  However, the linked-to file is only included if it matches any include
         * filters or does not match any exclude filters.
         */
        FOLLOW,
        
        /**
         * Include the symbolic link itself in the results.
         */
        AS_LINK;
    }
    
    /**
     * An enumeration determining how to handle file permissions.
     */
    public enum Permissions {
        /**
         * All permissions views are collected.  An error reading a file's
         * permissions causes the listing to fail.
         */
        REQUIRED,
        
        /**
         * Best effort at obtaining permissions; failure is logged but result is
         * returned with no permissions views.
         */
        BEST_EFFORT,
        
        /**
         * Regular files get mode 0644 plus their execute bits; directories get
         * no permissions.
         * 
         */
        FILE_EXECUTE_ONLY,
        
        /**
         * Permissions are not collected and empty sets are returned in all
         * file listings.
         */
        NONE;
    }
    
    /**
     * Two-level lookup from Directories to Symlinks to factory. Every pair must map to exactly one
     * factory.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static final Map<Directories, Map<Symlinks, FileListerFactory>> factoryMap = 
            new EnumMap(Directories.class);
    
    static {
        // initialize the EnumMap
        for (Directories d : Directories.values()) {
            // The inner maps are created first so that put() and factory() can index them without
            // null checks.
            factoryMap.put(d, new EnumMap<Symlinks, FileListerFactory>(Symlinks.class));
        }
        
        // All 3 x 3 pairs are registered exactly once. A new enum constant without a matching put
        // here makes factory() return null, and build() then fails with a NullPointerException.
        put(Directories.EXCLUDE, Symlinks.AS_LINK, FileListerExcludeAsLink.FACTORY);
        put(Directories.EXCLUDE, Symlinks.EXCLUDE, FileListerExcludeExclude.FACTORY);
        put(Directories.EXCLUDE, Symlinks.FOLLOW, FileListerExcludeFollow.FACTORY);
        put(Directories.INCLUDE_ALL, Symlinks.AS_LINK, FileListerIncludeAllAsLink.FACTORY);
        put(Directories.INCLUDE_ALL, Symlinks.EXCLUDE, FileListerIncludeAllExclude.FACTORY);
        put(Directories.INCLUDE_ALL, Symlinks.FOLLOW, FileListerIncludeAllFollow.FACTORY);
        put(Directories.INCLUDE_NON_EMPTY, Symlinks.AS_LINK, FileListerIncludeNonEmptyAsLink.FACTORY);
        put(Directories.INCLUDE_NON_EMPTY, Symlinks.EXCLUDE, FileListerIncludeNonEmptyExclude.FACTORY);
        put(Directories.INCLUDE_NON_EMPTY, Symlinks.FOLLOW, FileListerIncludeNonEmptyFollow.FACTORY);
    }
    
    private static void put(Directories directories, 
            Symlinks symlinks, FileListerFactory factory) {
        
        if (directories == null) {
            throw new NullPointerException("directories");
        }
        if (symlinks == null) {
            throw new NullPointerException("symlinks");
        }
        if (factory == null) {
            throw new NullPointerException("factory");
        }
        
        // A duplicate registration throws during class initialization, which makes the class
        // unusable.
        if (factoryMap.get(directories).containsKey(symlinks)) {
            throw new IllegalArgumentException("entry already initialized");
        }
        
        factoryMap.get(directories).put(symlinks, factory);
    }
    
    private static final Logger log = 
            Logger.getLogger(FileListerBuilder.class);
    
    private final Unix unix;
    
    private File base;
    private Directories directories;
    private Symlinks symlinks;
    private Permissions permissions;
    /**
     * includes() and excludes() return these sets directly, so callers can change them; build()
     * works on copies.
     */
    private Set<String> includes;
    private Set<String> excludes;
    
    /**
     * Constructs the builder with the given {@code base} and using a new
     * {@link Unix OS service} for determining support for
     * certain unix file system attributes, such as permissions.
     * 
     * @param base the base directory or file.
     */
    public FileListerBuilder(File base) {
        this(base, new Unix());
    }

    /**
     * Constructs the builder with the given {@code base} and {@code unix} OS
     * service.
     * 
     * @param base the base directory or file.
     */
    public FileListerBuilder(File base, Unix unix) {
        if (base == null) {
            throw new NullPointerException("base");
        }
        if (unix == null) {
            throw new NullPointerException("unix");
        }
        
        // Defaults: list files only, follow links, collect no permissions, use no patterns.
        directories = Directories.EXCLUDE;
        symlinks = Symlinks.FOLLOW;
        permissions = Permissions.NONE;
        includes = new HashSet<String>();
        excludes = new HashSet<String>();
        
        this.base = base;
        this.unix = unix;
    }

    /**
     * Sets this builder's {@code base} file or directory.
     * 
     * @param base the base directory.
     */
    public void base(File base) {
        if (base == null) {
            throw new NullPointerException("base");
        }

        this.base = base;
    }
    
    /**
     * Returns the base file.
     * 
     * @return the base file.
     */
    public File base() {
        return base;
    }

    /**
     * Returns the {@link Set} of <em>include</em> patterns.
     * 
     * @return the {@link Set} of <em>include</em> patterns.
     */
    public Set<String> includes() {
        // This is the live set, not a copy; changes made through it affect the next build().
        return includes;
    }
    
    /**
     * Adds the given patterns to the <em>include</em> patterns.
     * <p>
     * A pattern should specify a file relative to the {@link #base} that the 
     * {@link FileLister FileLister} will list.
     * 
     * @param patterns the patterns to include.
     */
    public void include(String... patterns) {
        if (patterns == null) {
            throw new NullPointerException("patterns");
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Including patterns " + Arrays.asList(patterns));
        }
        
        // Duplicates collapse in the set. A null element is accepted here and only rejected by
        // build().
        Collections.addAll(includes, patterns);
    }
    
    /**
     * Returns the {@link Set} of <em>exclude</em> patterns.
     * 
     * @return the {@link Set} of <em>exclude</em> patterns.
     */
    public Set<String> excludes() {
        return excludes;
    }

    /**
     * Adds the given patterns to the <em>exclude</em> patterns.
     * <p>
     * A pattern should specify a file relative to the {@link #base} that the 
     * {@link FileLister FileLister} will list.
     * 
     * @param patterns the patterns to exclude.
     * 
     */
    public void exclude(String... patterns) {
        if (patterns == null) {
            throw new NullPointerException("patterns");
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Excluding patterns " + Arrays.asList(patterns));
        }
        
        Collections.addAll(excludes, patterns);
    }
    
    /**
     * Returns the {@link Directories directory} inclusion strategy set on this
     * builder.
     * 
     * @return the {@link Directories directory} inclusion strategy set on this
     *          builder.
     */
    public Directories directories() {
        return directories;
    }
    
    /**
     * Sets the {@link Directories directory inclusion} strategy.
     * 
     * @param directories the directory inclusion strategy.
     */
    public void directories(Directories directories) {
        if (directories == null) {
            throw new NullPointerException("directories");
        }
        
        this.directories = directories;
    }

    /**
     * Returns the {@link Permissions permissions} inclusion strategy set on 
     * this builder.
     * 
     * @return the {@link Permissions permissions} inclusion strategy set on 
     *          this builder.
     */
    public Permissions permissions() {
        return permissions;
    }
    
    /**
     * Sets the {@link Permissions permissions} inclusion strategy
     * for this builder.
     * 
     * @param permissions the permissions inclusion strategy.
     */
    public void permissions(Permissions permissions) {
        if (permissions == null) {
            throw new NullPointerException("permissions");
        }
        
        this.permissions = permissions;
    }
    
    /**
     * Returns the {@link Symlinks symlink inclusion} strategy set on this
     * builder.
     * 
     * @return the {@link Symlinks symlink inclusion} strategy set on this
     *          builder.
     */
    public Symlinks symlinks() {
        return symlinks;
    }
    
    /**
     * Sets the {@link Symlinks symlink inclusion} strategy.
     * 
     * @param symlinks the symlink inclusion strategy.
     */
    public void symlinks(Symlinks symlinks) {
        if (symlinks == null) {
            throw new NullPointerException("symlinks");
        }
        
        this.symlinks = symlinks;
    }

    /**
     * Builds and returns a {@link FileLister}.
     * 
     * @return a {@link FileLister}.
     * @throws IOException if an error occurs reading files.
     * @throws IllegalStateException if {@link #includes()} or {@link #excludes()}
     *          contain {@code null}.
     */
    public FileLister build() throws IOException {
        // All settings are copied into locals, so the lister is unaffected by later builder
        // changes. Canonicalizing resolves links and relative parts, and can throw IOException.
        File base = this.base.getCanonicalFile();
        Directories directories = this.directories;
        Symlinks symlinks = this.symlinks;
        Permissions permissions = this.permissions;
        Set<String> includes = new HashSet<String>(this.includes);
        Set<String> excludes = new HashSet<String>(this.excludes);
        
        // Checked on the copies, because null can enter through include(), exclude() or the live
        // sets.
        if (includes.contains(null)) {
            throw new IllegalStateException("Invalid includes: contains null");
        }
        if (excludes.contains(null)) {
            throw new IllegalStateException("Invalid excludes: contains null");
        }

        PermissionReader permissionReader = permissionReader(permissions);
        FileListerFactory factory = factory(directories, symlinks);
        
        if (log.isDebugEnabled()) {
            log.debug("Building FileLister subtype " + factory.implementationName());
            log.debug("base = " + base);
            log.debug("directories = " + directories);
            log.debug("symlinks = " + symlinks);
            log.debug("permissions = " + permissions);
            log.debug("includes = " + includes);
            log.debug("excludes = " + excludes);
        }
        
        // Patterns are matched relative to the canonical base.
        FileFilter acceptor = new FilePatternFileFilter(base, includes, excludes);
        
        return factory.create(base, acceptor, permissionReader);
    }
    
    private FileListerFactory factory(Directories directories, Symlinks symlinks) {
        // Never null for the current enum constants, because the static block registers all nine
        // pairs.
        return factoryMap.get(directories).get(symlinks);
    }

    /**
     * Returns the {@link PermissionReader} implementation for the given
     * {@code permissions} inclusion strategy; only {@code Unix} platforms
     * yield actual permissions.
     *  
     * @return a new permission reader instance appropriate to the platform.
     * @throws NullPointerException if {@code permissions == null}.
     */
    private PermissionReader permissionReader(Permissions permissions) {
        switch (permissions) {
        case REQUIRED:
            return newRequiredReader();
        case BEST_EFFORT:
            return newBestEffortReader();
        case FILE_EXECUTE_ONLY:
            return newFileExecuteOnlyReader();
        case NONE:
            return newNoneReader();
        // Unreachable for the current constants; a new Permissions constant needs its own case.
        default:
            // should never happen
            throw new AssertionError();
        }
    }

    private PermissionReader newRequiredReader() {
        // On a non-Unix platform, REQUIRED quietly yields no permissions instead of failing.
        return newPlatformReader();
    }

    private PermissionReader newBestEffortReader() {
        // Wraps the platform reader so that read failures become empty sets.
        return new BestEffortPermissionReader(newPlatformReader());
    }

    private PermissionReader newFileExecuteOnlyReader() {
        // Built on the best-effort reader, so a failed read on a regular file yields the empty set
        // rather than an error.
        return new FileExecuteOnlyPermissionReader(newBestEffortReader());
    }

    private PermissionReader newNoneReader() {
        return new NullPermissionReader();
    }
    
    private PermissionReader newPlatformReader() {
        // we use a null reader if we cannot find an appropriate
        // reader for the running platform
        PermissionReader result = new NullPermissionReader();
        
        // Only Unix platforms read permissions; elsewhere every mode produces empty sets.
        if (unix.isUnix()) {
            result = new UnixPermissionReader(unix);
        }
        
        return result;
    }
}
