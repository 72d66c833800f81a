package com.torrotix.integration.origami.commons.util.iterator.files;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * A utility interface for performing common {@link java.io.File} related
 * functions on directories.
 * <p>
 * For performing recursive traversal of directories which, by default, includes
 * "dot files" (files with names beginning with ".") {@link #excludeDotFiles()}
 * provides a pattern for excluding these files.
 * <p>
 * Recursive enumeration uses a depth-first search with a stack of directories
 * still to be traversed. The root directory's entries are enumerated first.
 */
@BridgeMethodsAdded
public final class Files {

    /**
     * The pattern for excluding hidden files
     */
    private static final Pattern excludeDotFilesPattern = Pattern.compile("(?!\\.).*");

    /**
     * The pattern for including all files
     */
    private static final Pattern includeAllFilesPattern = Pattern.compile(".*");

    /**
     * Create an enumerator to iterate over the directories in a directory.
     * 
     * @param directory
     *            the directory containing directories to enumerate.
     * @return an enumerator over the directories in the given directory.
     */
    public static Iterable< File > eachDirectory(final File directory) {
        // Arguments are checked once, here, when the Iterable is built. Each iterator() call then
        // creates a fresh iterator over the captured values.
        final File d = Check.nonNull(directory, "directory");
        return new Iterable< File >() {
            // An Iterable is returned rather than an Iterator, so the result works in a for-each
            // loop and can be iterated more than once.
            public Iterator< File > iterator() {
                return new EachDirectoryIterator(d);
            }
        };
    }

    /**
     * Create an enumerator to iterate over the directories in a directory
     * whose names match a pattern.
     * 
     * @param directory
     *            the directory containing directories to enumerate.
     * @param directoryPattern
     *            the pattern to filter directory names.
     * @return an enumerator over the directories in the given directory whose
     *         names match the given pattern.
     */
    public static Iterable< File > eachDirectory(final File directory,
            final Pattern directoryPattern) {
        final File d = Check.nonNull(directory, "directory");
        final Pattern fp = Check.nonNull(directoryPattern, "directoryPattern");
        return new Iterable< File >() {
            public Iterator< File > iterator() {
                return new EachDirectoryPIterator(d, fp);
            }
        };
    }

    /**
     * Create an enumerator to iterate over a directory and its child directories.
     * 
     * @param directory
     *            the directory whose directories are to be enumerated.
     * @return an enumerator over the directories.
     */
    public static Iterable< File > eachDirectoryRecursive(final File directory) {
        final File d = Check.nonNull(directory, "directory");
        return new Iterable< File >() {
            public Iterator< File > iterator() {
                return new EachDirectoryRecursiveIterator(d);
            }
        };
    }

    /**
     * Create an enumerator to iterate over a directory and its child directories
     * whose names match a pattern.
     * 
     * @param directory
     *            the directory to enumerate.
     * @param directoryPattern
     *            the pattern to filter directory names.
     * @return an enumerator over the directories.
     */
    public static Iterable< File > eachDirectoryRecursive(final File directory,
            final Pattern directoryPattern) {
        final File d = Check.nonNull(directory, "directory");
        final Pattern fp = Check.nonNull(directoryPattern, "directoryPattern");
        return new Iterable< File >() {
            public Iterator< File > iterator() {
                return new EachDirectoryRecursivePIterator(d, fp);
            }
        };
    }

    /**
     * Create an enumerator to iterate over the files in a directory.
     * 
     * @param directory
     *            the directory containing files to enumerate.
     * @return an enumerator over the files in the given directory.
     */
    public static Iterable< File > eachFile(final File directory) {
        final File d = Check.nonNull(directory, "directory");
        // Each iterator() call builds a new EachFileIterator, which lists the directory at that
        // moment. Iterating twice therefore reflects entries added or removed in between.
        return new Iterable< File >() {
            public Iterator< File > iterator() {
                return new EachFileIterator(d);
            }
        };
    }

    /**
     * Create an enumerator to iterate over the files in a directory whose names
     * match a pattern.
     * 
     * @param directory
     *            the directory containing files to enumerate.
     * @param filePattern
     *            the pattern to filter file names.
     * @return an enumerator over the files in the given directory whose names
     *         match the given pattern.
     */
    public static Iterable< File > eachFile(final File directory,
            final Pattern filePattern) {
        final File d = Check.nonNull(directory, "directory");
        final Pattern fp = Check.nonNull(filePattern, "filePattern");
        // Only regular files are returned, and the pattern has to match the entire name, not a
        // substring.
        return new Iterable< File >() {
            public Iterator< File > iterator() {
                return new EachFilePIterator(d, fp);
            }
        };
    }

    /**
     * Create an enumerator to iterate over the files and directories in a directory.
     * 
     * @param directory
     *            the directory containing files to enumerate.
     * @return an enumerator over the files and directories in the given directory.
     */
    public static Iterable< File > eachFileAndDirectory(final File directory) {
        final File d = Check.nonNull(directory, "directory");
        return new Iterable< File >() {
            public Iterator< File > iterator() {
                return new EachFileAndDirectoryIterator(d);
            }
        };
    }

    /**
     * Create an enumerator to iterate over the files and directories in a
     * directory whose names match a pattern.
     * 
     * @param directory
     *            the directory containing files to enumerate.
     * @param filePattern
     *            the pattern to filter file and directory names.
     * @return an enumerator over the files and directories in the given
     *         directory whose names match the given pattern.
     */
    public static Iterable< File > eachFileAndDirectory(final File directory,
            final Pattern filePattern) {
        final File d = Check.nonNull(directory, "directory");
        final Pattern fp = Check.nonNull(filePattern, "filePattern");
        return new Iterable< File >() {
            public Iterator< File > iterator() {
                return new EachFileAndDirectoryPIterator(d, fp);
            }
        };
    }

    /**
     * Create an enumerator to iterate over the files and directories in a
     * directory whose names match the respective patterns.
     * 
     * @param directory
     *            the directory containing files to enumerate.
     * @param filePattern
     *            the pattern to filter files.
     * @param directoryPattern
     *            the pattern to filter directories.
     * @return an enumerator over the files and directories in the given
     *         directory whose names match the given patterns.
     */
    public static Iterable< File > eachFileAndDirectory(final File directory,
            final Pattern filePattern,
            final Pattern directoryPattern) {
        final File d = Check.nonNull(directory, "directory");
        final Pattern fp = Check.nonNull(filePattern, "filePattern");
        final Pattern dp = Check.nonNull(directoryPattern, "directoryPattern");
        return new Iterable< File >() {
            public Iterator< File > iterator() {
                return new EachFileAndDirectoryPPIterator(d, fp, dp);
            }
        };
    }

    /**
     * Create an enumerator to iterate over the files and directories in a
     * directory and its child directories.
     * 
     * @param directory
     *            the directory containing files to enumerate.
     * @return an enumerator over the files and directories.
     */
    public static Iterable< File > eachFileAndDirectoryRecursive(final File directory) {
        final File d = Check.nonNull(directory, "directory");
        return new Iterable< File >() {
            public Iterator< File > iterator() {
                return new EachFileAndDirectoryRecursiveIterator(d);
            }
        };
    }

    /**
     * Create an enumerator to iterate over the files and directories in a
     * directory and its child directories whose names match a pattern.
     * 
     * @param directory
     *            the directory containing files to enumerate.
     * @param filePattern
     *            the pattern to filter file names.
     * @return an enumerator over the files and directories whose names
     *         match the given pattern.
     */
    public static Iterable< File > eachFileAndDirectoryRecursive(final File directory,
            final Pattern filePattern) {
        final File d = Check.nonNull(directory, "directory");
        final Pattern fp = Check.nonNull(filePattern, "filePattern");
        return new Iterable< File >() {
            public Iterator< File > iterator() {
                return new EachFileAndDirectoryRecursivePIterator(d, fp);
            }
        };
    }

    /**
     * Create an enumerator to iterate over the files matching a file pattern
     * and the directories matching a directory pattern in a directory and
     * in the matching directories' descendants.
     * 
     * @param directory
     *            the directory containing files to enumerate.
     * @param filePattern
     *            the pattern to filter file names.
     * @param directoryPattern
     *            the pattern to filter directory names.
     * @return an enumerator over the files and directories whose names
     *         match the given patterns.
     */
    public static Iterable< File > eachFileAndDirectoryRecursive(final File directory,
            final Pattern filePattern,
            final Pattern directoryPattern) {
        final File d = Check.nonNull(directory, "directory");
        final Pattern fp = Check.nonNull(filePattern, "filePattern");
        final Pattern dp = Check.nonNull(directoryPattern, "directoryPattern");
        // Matching directories are both returned and traversed, and non-matching ones are neither.
        // A directory is reached only if every directory on the path from the root matches. The
        // root itself is never tested.
        return new Iterable< File >() {
            public Iterator< File > iterator() {
                return new EachFileAndDirectoryRecursivePPIterator(d, fp, dp);
            }
        };
    }

    /**
     * Create an enumerator to iterate over the files in a directory and its
     * child directories.
     * 
     * @param directory
     *            the directory whose files are to be enumerated.
     * @return an enumerator over the files.
     */
    public static Iterable< File > eachFileRecursive(final File directory) {
        final File d = Check.nonNull(directory, "directory");
        // Every directory is traversed regardless of name, and directories are never returned;
        // only regular files come out.
        return new Iterable< File >() {
            public Iterator< File > iterator() {
                return new EachFileRecursiveIterator(d);
            }
        };
    }

    /**
     * Create an enumerator to iterate over the files in a directory and its
     * child directories whose names match a pattern.
     * 
     * @param directory
     *            the directory to enumerate.
     * @param filePattern
     *            the pattern to filter file names
     * @return an enumerator over the files.
     */
    public static Iterable< File > eachFileRecursive(final File directory,
            final Pattern filePattern) {
        final File d = Check.nonNull(directory, "directory");
        final Pattern fp = Check.nonNull(filePattern, "filePattern");
        // The pattern filters only files. All directories are traversed, dot directories included,
        // so excludeDotFiles() here still yields files that sit inside .git.
        return new Iterable< File >() {
            public Iterator< File > iterator() {
                return new EachFileRecursivePIterator(d, fp);
            }
        };
    }

    /**
     * Create an enumerator to iterate over the files of a directory and of
     * those child directories whose names match a pattern. Files whose names
     * do not match the file pattern are excluded from enumeration and
     * directories whose names do not match the directory pattern are excluded
     * from traversal.
     * 
     * @param directory
     *            the directory to enumerate.
     * @param filePattern
     *            the pattern to filter file names
     * @param directoryPattern
     *            the pattern to filter directory names.
     * @return an enumerator over the files.
     */
    public static Iterable< File > eachFileRecursive(final File directory,
            final Pattern filePattern,
            final Pattern directoryPattern) {
        final File d = Check.nonNull(directory, "directory");
        final Pattern fp = Check.nonNull(filePattern, "filePattern");
        final Pattern dp = Check.nonNull(directoryPattern, "directoryPattern");
        // The directory pattern prunes traversal. Passing excludeDotFiles() as both patterns skips
        // dot files and also everything under any dot directory.
        return new Iterable< File >() {
            public Iterator< File > iterator() {
                return new EachFileRecursivePPIterator(d, fp, dp);
            }
        };
    }

    /**
     * Create an enumerator to iterate over a directory and its child directories.
     * <p>
     * Directories are traversed if they are accepted by
     * <code>traverser</code> and files are enumerated if they are
     * accepted by <code>acceptor</code>.
     * 
     * @param base
     *            the directory whose files are to be enumerated.
     * @param traverser
     *            the filter that determines whether a directory is traversed.
     * @param acceptor
     *            the filter that determines whether a file is accepted for
     *            enumeration.
     * @return an enumerator over the files.
     */
    public static Iterable< File > eachFile(final File base,
            final FileFilter traverser,
            final FileFilter acceptor) {
        final File directory = Check.nonNull(base, "directory");
        final FileFilter traversalFilter = Check.nonNull(traverser, "traverser");
        final FileFilter acceptFilter = Check.nonNull(acceptor, "acceptor");
        // Within each directory, accepted entries come out in ascending name order. Sibling
        // subdirectories are visited in descending name order. The base is always listed, even if
        // the traverser would reject it.
        return new Iterable< File >() {
            public Iterator< File > iterator() {
                return new EachFileFilterIterator(directory, traversalFilter, acceptFilter);
            }
        };
    }

    /**
     * The pattern for accepting files for enumeration that excludes "dot files"
     * (files whose names begin with ".").
     * @return a pattern for excluding "dot files."
     */
    public static Pattern excludeDotFiles() {
        // With matches(), the lookahead fails only on a leading dot: ".git" is rejected and "a.b"
        // is accepted. Pattern is immutable, so this one compiled instance is shared by every
        // caller.
        return excludeDotFilesPattern;
    }

    /**
     * The pattern for accepting files for enumeration.
     * @return a pattern for including all files.
     */
    public static Pattern includeAllFiles() {
        // With matches(), ".*" accepts any name. Without DOTALL, a name containing a line
        // terminator does not match.
        return includeAllFilesPattern;
    }

    /**
     * Suppresses the creation of instances of this class.
     */
    private Files() {
        // The constructor is private and also throws, so even reflective instantiation fails.
        throw new UnsupportedOperationException();
    }

}
