package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Formatter;

/**
 * Utility class for controlled IO operations that produce logging and debugging information.
 */
@BridgeMethodsAdded
class IODiagnosticUtil {

    /** An total failure. */
    private static final int FAIL = 0;

    /** Successfully did nothing, as the file already existed. */
    private static final int SUCCESS_EXISTED = 1;

    /** Successfully created a thing. */
    private static final int SUCCESS_CREATED = 2;

    /** The invalid chars to test for before an operation fails. */
    private static final String WINDOWS_INVALID_FILENAME_CHARS = "\\/:*?\"<>|";

    /** Holds the canExecute() method, or null if it's unavailable. */
    private static final Method canExecuteMethod;

    static {
        Method m;
        try {
            // Looked up reflectively so the class still loads on a JVM without File.canExecute().
            // Any failure leaves this null, and the execute-permission checks are then skipped.
            m = File.class.getMethod("canExecute", (Class<?>[]) null);
        }
        catch (Throwable t) {
            m = null;
        }
        canExecuteMethod = m;
    }

    /**
     * Create a new file if it does not exist.
     * 
     * @param file
     *            the File to use
     * @return false if already existing and not modified; true if a new file was created
     * @throws IOException
     *             if we could not create the file
     */
    static boolean createNewFile(final File file)
            throws IOException {
        // The canonical form, with separators fixed first, is the file actually created. The
        // caller's file is kept only for error messages.
        final File canon = fixSlashes(file)
                .getCanonicalFile();

        final File absolute = file.getAbsoluteFile();
        File parent = absolute.getParentFile();
        if (parent == null) {
            parent = absolute.getParentFile();
        }
        // parentCanon stays null only when the absolute file has no parent, that is, a file-system
        // root, which createNewFileOnce rejects.
        File parentCanon = null;
        if (parent != null) {
            parentCanon = parent.getCanonicalFile();
        }

        return createNewFileMany(file, canon, parent, parentCanon);
    }

    /**
     * Create a directory and parent directories if it does not exist.
     * 
     * @param dir
     *            the directory to use
     * @return false if already existing and not modified <br>
     *         true if a new file was created
     * @throws IOException
     *             if we could not create the file
     */
    static boolean mkdirs(final File dir)
            throws IOException {
        final File canon = fixSlashes(dir)
                .getCanonicalFile();

        return mkdirsMany(dir, canon);
    }

    // --- private --------------------------------------------------------------------------------

    /**
     * Check if a file or directory seems valid for execution.
     * 
     * @throws IllegalStateException
     *             if File.canExecute() method not defined on this JVM
     * @see File#canExecute()
     * @see #isCanExecuteDefined()
     */
    private static boolean canExecute(File f) {
        if (canExecuteMethod == null) {
            throw new IllegalStateException("File.canExecute() is not available on this JVM");
        }

        try {
            return (Boolean) canExecuteMethod.invoke(f, (Object[]) null);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Create a new file if it does not exist.
     * 
     * Attempt multiple times, with sleeps between, and diagnose the error if all attempts fail.
     * 
     * @param file
     *            the File to create, as requested; used in error messages
     * @param canon
     *            the canonical file to create; use this as the working file
     * @param parent
     *            the (initial non-canonical) parent of the file to create
     * @param parentCanon
     *            the canonical parent of the file to create
     * 
     * @return false if already existing and not modified; true if a new file was created
     * 
     * @throws IOException
     *             if we could not create the file
     */
    private static boolean createNewFileMany(File file, File canon, File parent, File parentCanon)
            throws IOException {
        IOResult r = null;

        // Attempt schedule: two immediate tries, then one after 10 ms, then one after 100 ms. Only
        // a FAIL result is retried; an IOException thrown by an attempt ends the retries at once.
        r = createNewFileOnce(file, canon, parent, parentCanon);
        if (r.status == FAIL) {
            r = createNewFileOnce(file, canon, parent, parentCanon);
            if (r.status == FAIL) {
                try {
                    // An interrupt here restores the thread's interrupted status, and the next
                    // attempt starts immediately.
                    Thread.sleep(10);
                }
                catch (InterruptedException swallow) {
                    Thread.currentThread().interrupt();
                }
                r = createNewFileOnce(file, canon, parent, parentCanon);
                if (r.status == FAIL) {
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException swallow) {
                        Thread.currentThread().interrupt();
                    }
                    r = createNewFileOnce(file, canon, parent, parentCanon);
                    if (r.status == FAIL) {
                        // still failing, so diagnose
                        diagnoseCreateNewFileError(file, canon, parent, parentCanon, r.exception);
                        // if diagnosis fails, fallback
                        throw new RuntimeException("unreachable");
                    }
                }
            }
        }

        // SUCCESS_EXISTED and SUCCESS_CREATED both return normally; only creation reports true.
        return (r.status == SUCCESS_CREATED);
    }

    /**
     * Add validations to File.createNewFile() to produce additional information, and obtain
     * success, or detect failure. Failures can be retried by the calling method.
     * 
     * @see #createNewFile(File)
     */
    private static IOResult createNewFileOnce(final File file, final File canon,
            final File parent, final File parentCanon) throws IOException {
        if (parentCanon == null) {
            // rare: this cannot be created, it is a root
            throw newExceptionFile(file, null, "it is a file-system root");
        }

        // for non-leaf parents, attempt creation
        parentCanon.mkdirs();

        // The result of mkdirs() is not used; whether the parent is now a directory decides. If it
        // is not, FAIL lets the caller retry.
        if (!parentCanon.isDirectory()) {
            return new IOResult(FAIL, null);
        }

        // parent is an existent directory, so test it

        if (parentCanon.isFile()) {
            // parent is something very strange
            throw newExceptionFile(file, null, "parent is a regular file: %s", parent);
        }

        if (parentCanon.exists() && !parentCanon.isDirectory()) {
            // parent is something very strange
            throw newExceptionFile(file, null, "parent is a special file: %s", parent);
        }

        // parent canon must be a valid existent directory, so test it
        char c;
        // Only the parent's last name component is checked, and only where the separator is not
        // '/'.
        if ((c = findInvalidFilenameChar(parentCanon)) != '\0') {
            throw newExceptionDir(file, "parent name contains invalid character '%s': %s", c,
                    parentCanon);
        }

        // canon.createNewFile() can fail with an exception
        // or it's okay, and returns true
        // or it's okay, but returns false

        IOException exception = null;
        try {
            // createNewFile() returns false when something already exists at that path. The checks
            // below tell an existing regular file (success) from a directory or special file
            // (thrown).
            if (canon.createNewFile()) {
                return new IOResult(SUCCESS_CREATED, null);
            }
        }
        catch (IOException e) {
            // continue
            exception = e;
        }

        if (canon.isFile()) {
            return new IOResult(SUCCESS_EXISTED, null);
        }

        // createNewFile() failed, so diagnose, if possible

        if (canon.isDirectory()) {
            throw newExceptionFile(file, exception, "it is a directory");
        }
        else if (canon.exists() && !canon.isFile()) {
            throw newExceptionFile(file, exception, "it is a special file");
        }

        if ((c = findInvalidFilenameChar(canon)) != '\0') {
            throw newExceptionFile(file, exception, "name contains invalid character '%s'", c);
        }

        // Reached when no specific cause is found. The exception from createNewFile(), if any, is
        // kept so the final diagnosis can attach it as the cause.
        return new IOResult(FAIL, exception);
    }

    /**
     * Walk up the tree to find any problems blocking the creation of this file. This is a special
     * method just for createNewFileMany(), which can use the original cause for the creation
     * failure, if this fails to find anything.
     * 
     * @see #newExceptionFile(File, Throwable, String, Object...)
     */
    private static void diagnoseCreateNewFileError(File file, File canon, File parent,
            File parentCanon, IOException cause)
            throws IOException {
        // Starts as "parent" and becomes "ancestor" once the walk moves up. Each level either
        // throws or moves up, so this method never returns normally.
        String which = "parent";

        while (parentCanon != null) {
            if (parentCanon.isFile()) {
                throw newExceptionFile(file, cause, "%s directory \"%s\" is a regular file", which,
                        parentCanon);
            }
            else if (parentCanon.isDirectory() && !parentCanon.canWrite()) {
                throw newExceptionFile(file, cause,
                        "cannot add child to %s directory \"%s\": write permission denied", which,
                        parentCanon);
            }
            else if (parentCanon.isDirectory() && isCanExecuteDefined()
                    && !canExecute(parentCanon)) {
                throw newExceptionFile(file, cause,
                        "cannot add child to %s directory \"%s\": execute permission denied", which,
                        parentCanon);
            }
            else if (parentCanon.isDirectory()) {
                throw newExceptionFile(file, cause,
                        "cannot add child to %s directory \"%s\"; check permissions", which,
                        parentCanon);
            }
            else if (parentCanon.exists()) {
                throw newExceptionFile(file, cause, "%s directory \"%s\" is a special file", which,
                        parentCanon);
            }
            // fall-through: parent is likely an invalid path
            char c;
            if ((c = findInvalidFilenameChar(parentCanon)) != '\0') {
                throw newExceptionFile(file, cause,
                        "%s directory \"%s\" contains invalid character '%s' in its name", which,
                        parentCanon, c);
            }

            // something unknown is going on, so go up one
            which = "ancestor";
            // Stepping past the root gives null, which ends the walk with the generic "unknown
            // cause" exception.
            parentCanon = parentCanon.getParentFile();
        }

        // we have still not found a problem, so return with known error
        // should be unreachable
        throw newExceptionFile(file, cause, "unknown cause");
    }

    /**
     * Walk up the tree to find any problems blocking the creation of this directory. This is a
     * special method just for mkdirsMany().
     * 
     * @see #newExceptionDir(File, String, Object...)
     */
    private static void diagnoseMkdirsError(File dir, File canon)
            throws IOException {
        // iterate up the parents
        File parent = canon.getParentFile();
        // Same walk as for files, starting at the canonical directory's parent. Every path ends in
        // a thrown IOException.
        while (parent != null) {
            if (parent.isFile()) {
                throw newExceptionDir(dir, "ancestor \"%s\" is a regular file", parent);
            }
            else if (parent.isDirectory() && !parent.canWrite()) {
                throw newExceptionDir(dir, "cannot add child to ancestor \"%s\": write permission denied",
                        parent);
            }
            else if (parent.isDirectory() && isCanExecuteDefined() && !canExecute(parent)) {
                throw newExceptionDir(dir, "cannot add child to ancestor \"%s\": execute permission denied",
                        parent);
            }
            else if (parent.isDirectory()) {
                throw newExceptionDir(dir, "cannot add child to ancestor \"%s\"; check permissions",
                        parent);
            }
            else if (parent.exists()) {
                throw newExceptionDir(dir, "ancestor \"%s\" is a special file", parent);
            }
            // fall-through: dir is likely an invalid path
            char c;
            if ((c = findInvalidFilenameChar(parent)) != '\0') {
                throw newExceptionDir(dir,
                        "ancestor \"%s\" contains invalid character '%s' in its name", parent, c);
            }

            // something unknown is going on, so go up one
            parent = parent.getParentFile();
        }

        // we have still not found a problem, so return with known error
        // should be unreachable
        throw newExceptionDir(dir, "unknown cause");
    }

    /** Check for standard Window reserved filename characters. */
    private static char findInvalidFilenameChar(File canon) {
        // Only the last name component is checked, against the Windows reserved characters. '\0'
        // means none was found, and on '/'-separator systems no check is made.
        if (File.separatorChar == '/') {
            // Unix filesystems cannot have any bad characters; we can only have the separator
            return '\0';
        }
        // else
        final String name = canon.getName();
        char result = '\0';
        // Returns the first character of the reserved list that occurs in the name, not the first
        // offending character of the name.
        for (int i = 0; i < WINDOWS_INVALID_FILENAME_CHARS.length(); i++) {
            char c = WINDOWS_INVALID_FILENAME_CHARS.charAt(i);
            if (name.indexOf(c) != -1) {
                result = c;
                break;
            }
        }
        return result;
    }

    /**
     * Make sure that / and \ separators are compatible with the current OS, by changing the
     * provided File, if necessary.
     * 
     * @param file
     *            the file to examine and fix if necessary
     * @return the fixed file, if it had to be changed; returns the same file, if it was compatible
     */
    private static File fixSlashes(File file) {
        String path = file.getPath();
        String other = path.replace('/', File.separatorChar);
        other = other.replace('\\', File.separatorChar);
        if (path != other) {
            return new File(other);
        }
        return file;
    }

    /** True if we have a File.canExecute() method in this JVM. */
    private static boolean isCanExecuteDefined() {
        return canExecuteMethod != null;
    }

    /**
     * Normal entry-point for mkdirs functionality.
     * 
     * @see #mkdirs(File)
     */
    private static boolean mkdirsMany(File dir, File canon)
            throws IOException {
        // Same retry schedule as createNewFileMany: two immediate tries, then after 10 ms and
        // after 100 ms. Thrown IOExceptions are not retried.
        int status = mkdirsOnce(dir, canon);

        if (status == FAIL) {
            status = mkdirsOnce(dir, canon);
            if (status == FAIL) {
                try {
                    Thread.sleep(10);
                }
                catch (InterruptedException swallow) {
                    Thread.currentThread().interrupt();
                }
                status = mkdirsOnce(dir, canon);
                if (status == FAIL) {
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException swallow) {
                        Thread.currentThread().interrupt();
                    }
                    status = mkdirsOnce(dir, canon);
                    if (status == FAIL) {
                        // still failing, so diagnose
                        diagnoseMkdirsError(dir, canon);
                        // if diagnosis fails, fallback
                        throw new RuntimeException("unreachable");
                    }
                }
            }
        }

        return (status == SUCCESS_CREATED);
    }

    /**
     * Add validations to File.mkdirs() to produce additional information, and obtain success, or
     * detect failure. Failures can be retried by the calling method.
     * 
     * @see #mkdirsMany(File, File)
     */
    private static int mkdirsOnce(File dir, File canon)
            throws IOException {
        // try directly
        if (canon.mkdirs()) {
            // creation succeeded
            return SUCCESS_CREATED;
        }
        else if (canon.isDirectory()) {
            // existed already
            return SUCCESS_EXISTED;
        }

        // creation failed, so diagnose, if possible

        if (canon.isFile()) {
            throw newExceptionDir(dir, "it is a regular file");
        }
        else if (canon.exists() && !canon.isDirectory()) {
            throw newExceptionDir(dir, "it is a special file");
        }

        char c;
        if ((c = findInvalidFilenameChar(canon)) != '\0') {
            throw newExceptionDir(dir, "name contains invalid character '%s'", c);
        }

        // FAIL carries no exception, because File.mkdirs() reports failure only as false.
        return FAIL;
    }

    /**
     * Create an exception with the most useful information.
     * 
     * @param dir
     *            the initial dir requested by the user
     * @param msg
     *            an informative message, which can be formatted with additional args, if needed
     * @return a new exception for the dir and msg
     * 
     * @see Formatter#format(String, Object...)
     */
    @SuppressWarnings("resource")
    private static IOException newExceptionDir(File dir, String msg, Object... args) {
        Formatter f = new Formatter();
        try {
            f.format("Cannot create directory \"%s\"", dir.getAbsolutePath());

            // With a null msg the text is just the header and a period, e.g. Cannot create
            // directory "/a/b".
            if (msg != null) {
                // show File arguments as absolute paths
                for (int i = 0; i < args.length; i++) {
                    // File arguments are replaced in the args array itself by their absolute path
                    // strings.
                    if (args[i] instanceof File) {
                        args[i] = ((File) args[i]).getAbsolutePath();
                    }
                }
                f.format(": ");
                f.format(msg, args);
            }

            f.format(".");

            return new IOException(f.toString());
        }
        finally {
            f.close();
        }
    }

    /**
     * Create an exception with the most useful information.
     * 
     * @param dir
     *            the initial dir requested by the user
     * @param cause
     *            the cause for the problem (optional, maybe null)
     * @param msg
     *            an informative message, which can be formatted with additional args, if needed
     * @return a new exception for the dir and msg
     * 
     * @see Formatter#format(String, Object...)
     */
    @SuppressWarnings("resource")
    private static IOException newExceptionFile(File dir, Throwable cause, String msg,
            Object... args) {
        Formatter f = new Formatter();
        try {
            f.format("Cannot create file \"%s\"", dir.getAbsolutePath());

            if (msg != null) {
                // show File arguments as absolute paths
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof File) {
                        args[i] = ((File) args[i]).getAbsolutePath();
                    }
                }
                f.format(": ");
                f.format(msg, args);
                // The cause message is appended only when msg is given, but a non-null cause is
                // always attached. Example: Cannot create file "/a/b": it is a directory: <cause
                // message>.
                if (cause != null && cause.getMessage() != null) {
                    f.format(": %s", cause.getMessage());
                }
            }
            msg = f.toString();
            // The closing period is added only when the text does not already end with one;
            // newExceptionDir always appends it.
            if (!msg.endsWith(".")) {
                msg += ".";
            }
            if (cause != null) {
                return (IOException) new IOException(msg).initCause(cause);
            }
            return new IOException(msg);
        }
        finally {
            f.close();
        }
    }

    // --- private classes ------------------------------------------------------------------------

    @BridgeMethodsAdded
    private static final class IOResult {
        /**
         * One of FAIL, SUCCESS_EXISTED or SUCCESS_CREATED. exception is set only with FAIL, and
         * may be null even then.
         */
        int status;
        IOException exception;

        IOResult(int status, IOException exception) {
            this.status = status;
            this.exception = exception;
        }
    }
}
