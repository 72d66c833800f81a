/*
 * Runs standard Unix commands (ls, ln, chown, chmod, chgrp, uname) as external processes and
 * quotes strings for sh. Each command's executable path comes from a system property with a fixed
 * default. A reference whose initialValue resolves that path first checks the file itself, then
 * scans PATH from the injected Environment. The public accessors turn a missing command into
 * UnixCommandUnavailableException. Each operation builds its argument list inside an anonymous
 * Command, which runs it through the injected Processes and either discards or returns the output.
 * For ls, the single output line is parsed with one regular expression and passed to a small
 * handler that extracts permissions or a symlink target.
 */
package com.torrotix.integration.origami.commons.util.unix;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.integration.origami.commons.util.environment.Environment;
import com.torrotix.integration.origami.commons.util.lazy.LazyFinalReference;
import com.torrotix.integration.origami.commons.util.lazy.SafeLazyFinalReference;
import com.torrotix.integration.origami.commons.util.processes.Processes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Provides support for Unix operations<br/>
 * <br/>
 * This class utilizes custom java system properties to support fine-grained customization; however, the default
 * settings will allow it to function as desired without any special configuration.
 */
@BridgeMethodsAdded
public class Unix {

    private static final Logger log = Logger.getLogger(Unix.class);

    /**
     * Returns the input unchanged unless it is empty or contains a shell-special character, in
     * which case escapeSh single-quotes it. Null comes back as null because requiresDisplayQuotes
     * reports false for it. For example, "report.txt" stays as is, while "my file" becomes 'my
     * file'.
     */
    public static String addDisplayQuotes(String string) {
        return requiresDisplayQuotes(string) ? escapeSh(string) : string;
    }

    /**
     * Single-character strings that make sh treat a word specially (separators, whitespace,
     * quotes, globbing, substitution); requiresDisplayQuotes tests each one with contains.
     */
    private static final Collection<String> specialChars;
    static {
        Set<String> chars = new LinkedHashSet<String>();
        // Splitting on the empty pattern yields one string per character; the LinkedHashSet drops
        // duplicates and keeps insertion order, which fixes the order of the checks.
        Collections.addAll(chars, "|&;()<> \t\n".split(""));
        Collections.addAll(chars, "{}".split(""));
        Collections.addAll(chars, "'\"\\".split(""));
        Collections.addAll(chars, "$[]*!".split(""));
        Collections.addAll(chars, "`".split(""));
        // Removes any empty string that split may produce, since "" would match every input
        // through contains and make every string need quotes.
        chars.remove("");
        specialChars = Collections.unmodifiableCollection(chars);
    }

    /**
     * An empty string needs quotes because, unquoted, it would disappear as an argument; null
     * needs none, so callers get null back unchanged.
     */
    private static boolean requiresDisplayQuotes(String string) {
        if (string == null) {
            return false;
        }
        if ("".equals(string)) {
            return true;
        }
        for (String special : specialChars) {
            if (string.contains(special)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the whole string in single quotes, inside which sh takes every character literally. A
     * single quote cannot appear inside such quotes, so each one becomes: close quote, escaped
     * quote, reopen quote. Example: it's becomes 'it'\''s'. Null input gives null.
     */
    public static String escapeSh(String string) {
        String result = null;
        if (string != null) {
            // revoke magic from all special characters
            result = string.replace("'", "'\\''");

            // quote the entire string
            result = "'" + result + "'";
        }

        return result;
    }

    /**
     * System property names, each overriding the default location of one command (or, for
     * SYSTEM_TEMP_KEY, the temporary directory); the matching initialValue reads it.
     */
    static final String LS_KEY = "com.torrotix.integration.origami.process.unix.ls";
    static final String UNAME_KEY = "com.torrotix.integration.origami.process.unix.uname";
    static final String LN_KEY = "com.torrotix.integration.origami.process.unix.ln";
    static final String ENV_KEY = "com.torrotix.integration.origami.process.unix.env";
    static final String RM_KEY = "com.torrotix.integration.origami.process.unix.rm";
    static final String TEST_KEY = "com.torrotix.integration.origami.process.unix.test";
    static final String SU_KEY = "com.torrotix.integration.origami.process.unix.su";
    static final String SUDO_KEY = "com.torrotix.integration.origami.process.unix.sudo";
    static final String SH_KEY = "com.torrotix.integration.origami.process.unix.sh";
    static final String CHOWN_KEY = "com.torrotix.integration.origami.process.unix.chown";
    static final String CHMOD_KEY = "com.torrotix.integration.origami.process.unix.chmod";
    static final String CHGRP_KEY = "com.torrotix.integration.origami.process.unix.chgrp";
    static final String SYSTEM_TEMP_KEY = "com.torrotix.integration.origami.process.unix.systemTemp";

    /**
     * Selects between ln with -s (SYMBOLIC) and plain ln (HARD).
     */
    @BridgeMethodsAdded
    public enum LinkType {
        SYMBOLIC,
        HARD
    }

    /**
     * Each constant supplies the single uname flag that picks which field is printed; uname adds
     * no flag when given null.
     */
    @BridgeMethodsAdded
    public enum UnameOption {
        // @formatter:off
        ALL     { @Override String option() { return "-a"; } },
        MACHINE { @Override String option() { return "-m"; } },
        NODE    { @Override String option() { return "-n"; } },
        RELEASE { @Override String option() { return "-r"; } },
        SYSTEM  { @Override String option() { return "-s"; } },
        VERSION { @Override String option() { return "-v"; } };
        // @formatter:on

        abstract String option();
    }

    /**
     * Defaults to true when the platform uses ':' between path entries and '/' between names. The
     * isUnix property overrides this, and Boolean.valueOf treats any value other than a
     * case-insensitive "true" as false.
     */
    private final boolean isUnix = Boolean.valueOf(System.getProperty("com.torrotix.integration.origami.process.unix.isUnix", Boolean
            .toString(File.pathSeparatorChar == ':' && File.separatorChar == '/')));

    /**
     * Both are handed to every Command this class builds; Environment also supplies PATH to
     * locateCommand.
     */
    private final Processes processes;
    private final Environment environment;

    /**
     * Yields the configured directory, or "/tmp", only if it exists as a directory, otherwise
     * null. systemTempPath returns that null without throwing, unlike the command accessors.
     */
    private final LazyFinalReference<String> systemTempPath = new SafeLazyFinalReference<String>() {
        @Override
        protected String initialValue() {
            return locateDirectory(System.getProperty(SYSTEM_TEMP_KEY, "/tmp"));
        }
    };

    /**
     * Every command reference below has this shape: read the property, fall back to a fixed
     * default path, and resolve it through locateCommand, which gives null when the command cannot
     * be found.
     */
    private final LazyFinalReference<String> chmodPath = new SafeLazyFinalReference<String>() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("chmodPath is undefined; setting value");
            }

            return locateCommand(System.getProperty(CHMOD_KEY, "/bin/chmod"));
        }
    };

    private final LazyFinalReference<String> chownPath = new SafeLazyFinalReference<String>() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("chownPath is undefined; setting value");
            }

            return locateCommand(System.getProperty(CHOWN_KEY, "/bin/chown"));
        }
    };

    private final LazyFinalReference<String> chgrpPath = new SafeLazyFinalReference<String>() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("chgrpPath is undefined; setting value");
            }

            return locateCommand(System.getProperty(CHGRP_KEY, "/bin/chgrp"));
        }
    };

    private final LazyFinalReference<String> shPath = new SafeLazyFinalReference<String>() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("shPath is undefined; setting value");
            }

            return locateCommand(System.getProperty(SH_KEY, "/bin/sh"));
        }
    };

    private final LazyFinalReference<String> suPath = new SafeLazyFinalReference<String>() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("suPath is undefined; setting value");
            }

            return locateCommand(System.getProperty(SU_KEY, "/bin/su"));
        }
    };

    private final LazyFinalReference<String> sudoPath = new SafeLazyFinalReference<String>() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("sudoPath is undefined; setting value");
            }

            return locateCommand(System.getProperty(SUDO_KEY, "/bin/sudo"));
        }
    };

    private final LazyFinalReference<String> testPath = new SafeLazyFinalReference<String>() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("testPath is undefined; setting value");
            }

            return locateCommand(System.getProperty(TEST_KEY, "/usr/bin/test"));
        }
    };

    private final LazyFinalReference<String> rmPath = new SafeLazyFinalReference<String>() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("rmPath is undefined; setting value");
            }

            return locateCommand(System.getProperty(RM_KEY, "/bin/rm"));
        }
    };

    private final LazyFinalReference<String> envPath = new SafeLazyFinalReference<String>() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("envPath is undefined; setting value");
            }

            return locateCommand(System.getProperty(ENV_KEY, "/usr/bin/env"));
        }
    };

    private final LazyFinalReference<String> lnPath = new SafeLazyFinalReference<String>() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("lnPath is undefined; setting value");
            }

            return locateCommand(System.getProperty(LN_KEY, "/bin/ln"));
        }
    };

    private final LazyFinalReference<String> lsPath = new SafeLazyFinalReference<String>() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("lsPath is undefined; setting value");
            }

            return locateCommand(System.getProperty(LS_KEY, "/bin/ls"));
        }
    };

    private final LazyFinalReference<String> unamePath = new SafeLazyFinalReference<String>() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("unamePath is undefined; setting value");
            }

            return locateCommand(System.getProperty(UNAME_KEY, "/bin/uname"));
        }
    };

    /**
     * Uses a new Processes and the global Environment, so PATH lookups see that shared
     * environment.
     */
    public Unix() {
        this(new Processes(), Environment.getGlobalInstance());
    }

    /**
     * Same as the two-argument form, always with the global Environment.
     */
    @Deprecated
    public Unix(Processes processes) {
        this(processes, Environment.getGlobalInstance());
    }

    /**
     * Both arguments go through Check.nonNull, whose return value is what gets stored.
     */
    public Unix(Processes processes, Environment environment) {
        this.processes = Check.nonNull(processes, "processes");
        this.environment = Check.nonNull(environment, "environment");
    }

    /**
     * Fixed per instance at construction, from the property or the separator test.
     */
    public boolean isUnix() {
        return isUnix;
    }

    public String systemTempPath() {
        return systemTempPath.get();
    }

    /**
     * Each accessor here and below asks its reference for the resolved path. A null result means
     * neither the configured file nor any PATH entry held the command, and it becomes
     * UnixCommandUnavailableException. The command methods call these accessors while building
     * their argument lists.
     */
    public String chmodPath() throws UnixCommandUnavailableException {
        String result = chmodPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'chmod' is unavailable");
        }
        return result;
    }

    public String chownPath() throws UnixCommandUnavailableException {
        String result = chownPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'chown' is unavailable");
        }
        return result;
    }

    public String chgrpPath() throws UnixCommandUnavailableException {
        String result = chgrpPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'chgrp' is unavailable");
        }
        return result;
    }

    public String shPath() throws UnixCommandUnavailableException {
        String result = shPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'sh' is unavailable");
        }
        return result;
    }

    public String suPath() throws UnixCommandUnavailableException  {
        String result = suPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'su' is unavailable");
        }
        return result;
    }

    public String sudoPath() throws UnixCommandUnavailableException  {
        String result = sudoPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'sudo' is unavailable");
        }
        return result;
    }

    public String testPath() throws UnixCommandUnavailableException  {
        String result = testPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'test' is unavailable");
        }
        return result;
    }

    public String rmPath() throws UnixCommandUnavailableException  {
        String result = rmPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'rm' is unavailable");
        }
        return result;
    }

    public String envPath() throws UnixCommandUnavailableException  {
        String result = envPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'env' is unavailable");
        }
        return result;
    }

    public String lnPath() throws UnixCommandUnavailableException {
        String result = lnPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'ln' is unavailable");
        }
        return result;
    }

    public String lsPath() throws UnixCommandUnavailableException {
        String result = lsPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'ls' is unavailable");
        }
        return result;
    }

    public String unamePath() throws UnixCommandUnavailableException {
        String result = unamePath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'uname' is unavailable");
        }
        return result;
    }

    /**
     * Runs ls on the path and builds UnixPermissions from the mode, owner and group columns of its
     * one output line.
     */
    public UnixPermissions getPermissions(File path) throws IOException {
        return ls(path, new LsLineHandler<UnixPermissions>() {
            public UnixPermissions handle(Matcher matcher) throws IOException {
                String mode = matcher.group(MODE);
                String owner = matcher.group(OWNER);
                String group = matcher.group(GROUP);
                return UnixPermissions.createFromText(mode, owner, group);
            }
        });
    }

    /**
     * Returns a target only when the first mode character is 'l', the file-type mark for a
     * symbolic link; for any other type it returns null.
     */
    public String readlink(File path) throws IOException {
        return ls(path, new LsLineHandler<String>() {
            public String handle(Matcher matcher) {
                String result = null;
                String mode = matcher.group(MODE);
                String name = matcher.group(NAME);
                if (mode.charAt(0) == 'l') {
                    // Splits on the literal " -> " and takes element 1, the target. Example:
                    // "/opt/app -> /srv/app" gives "/srv/app". trim drops the newline that DOTALL
                    // let the name group keep.
                    result = name.split(Pattern.quote(" -> "))[1].trim();
                }
                return result;
            }
        });
    }

    /**
     * Argument order follows ln: optional -s, then target, then link name; output is discarded.
     */
    public void ln(final LinkType type, final String target, final String linkName) throws IOException {
        Check.nonNull(type, "type");
        Check.nonNull(target, "target");
        Check.nonNull(linkName, "linkName");

        Command<Void> command = new Command<Void>(Command.OutputMode.DISCARD, this.processes, this.environment) {
            @Override
            protected void buildCommand(List<String> command) throws IOException {
                command.add(lnPath());
                if (type == LinkType.SYMBOLIC) {
                    command.add("-s");
                }
                command.add(target);
                command.add(linkName);
            }
        };
        command.execute();
    }

    /**
     * The target string reaches ln unchanged, so a relative target is stored as relative in the
     * link; only the link location is made absolute.
     */
    public void mksymlink(File link, String target) throws IOException {
        Check.nonNull(target, "target");
        Check.nonNull(link, "linkPath");

        ln(LinkType.SYMBOLIC, target, link.getAbsolutePath());
    }

    /**
     * Both paths are made absolute, so the result does not depend on the child process's working
     * directory.
     */
    public void mkhardlink(File link, File target) throws IOException {
        Check.nonNull(target, "target");
        Check.nonNull(link, "linkPath");

        ln(LinkType.HARD, target.getAbsolutePath(), link.getAbsolutePath());
    }

    /**
     * @param file {@link File} to chown
     * @param user user account
     * @param group user group
     *
     * @throws IOException if an i/o error occurs
     */
    public void chown(File file, String user, String group)
            throws IOException {
        chown(file, user, group, false);
    }

    /**
     * @param file {@link File} to chown
     * @param user user account
     *
     * @throws IOException if an i/o error occurs
     */
    public void chown(File file, String user)
            throws IOException {
        // A null group makes the owner argument just the user name, so chown changes only the
        // owner.
        chown(file, user, null , false);
    }

    /**
     * @param file {@link File} to chown
     * @param user user account
     * @param group user group
     * @param recursive flag to recursively chown
     *
     * @throws IOException if an i/o error occurs
     */
    public void chown(
                  File file,
            final String user,
            final String group,
            final boolean recursive)
        throws IOException {
        Check.nonNull(file, "file");
        Check.nonNull(user, "user");

        // Made absolute so the child process acts on the same file whatever its working directory;
        // chmod and chgrp do the same.
        final String path = file.getAbsolutePath();

        // Existence is checked before any process starts, giving FileNotFoundException carrying
        // the absolute path.
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }

        Command<Void> command = new Command<Void>(
                Command.OutputMode.DISCARD, this.processes, this.environment) {
            @Override
            protected void buildCommand(List<String> command) throws IOException {
                command.add(chownPath());
                if (recursive) {
                    command.add("-R");
                }

                // Gives "user:group", or just "user" when group is null; for example, user "app"
                // and group "staff" give "app:staff".
                command.add(user + (group == null ? "" : ":" + group));
                command.add(path);
            }
        };
        command.execute();
    }

    /**
     * @param file {@link File} to chmod
     * @param mode desired octal permissions
     *
     * @throws IOException if an i/o error occurs
     */
    public void chmod(File file, int mode) throws IOException {
        chmod(file, mode, false);
    }

    /**
     * @param file {@link File} to chmod
     * @param symbolicMode desired symbolic permissions string
     *
     * @throws IOException if an i/o error occurs
     */
    public void chmod(File file, String symbolicMode) throws IOException {
        chmod(file, symbolicMode, false);
    }

    /**
     * @param file {@link File} to chmod
     * @param mode desired octal permissions
     * @param recursive flag to recursively chmod
     *
     * @throws IOException if an i/o error occurs
     */
    public void chmod(final File file, final int mode, final boolean recursive) throws IOException {
        Check.nonNull(file, "file");
        // The int is bounded to 0 through 7777 before the existence check, so -1 fails with
        // IllegalArgumentException even for a missing file. It is then turned into chmod's
        // argument by UnixPermissions.toOctal.
        if ((mode < 0) || (mode > 7777)) {
            throw new IllegalArgumentException("invalid mode");
        }

        final String path = file.getAbsolutePath();

        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }

        Command<Void> command = new Command<Void>(
                Command.OutputMode.DISCARD, this.processes, this.environment) {
            @Override
            protected void buildCommand(List<String> command) throws IOException {
                command.add(chmodPath());

                if (recursive) {
                    command.add("-R");
                }

                command.add(UnixPermissions.toOctal(mode));
                command.add(path);
            }
        };
        command.execute();
    }

    /**
     * @param file {@link File} to chmod
     * @param symbolicMode desired symbolic permissions string
     * @param recursive flag to recursively chmod
     *
     * @throws IOException if an i/o error occurs
     */
    public void chmod(final File file, final String symbolicMode, final boolean recursive) throws IOException {
        // symbolicMode is passed to chmod as given, with no local check; checking its syntax is
        // left to chmod.
        Check.nonNull(file, "file");

        final String path = file.getAbsolutePath();

        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }

        Command<Void> command = new Command<Void>(
                Command.OutputMode.DISCARD, this.processes, this.environment) {
            @Override
            protected void buildCommand(List<String> command) throws IOException {
                command.add(chmodPath());
                if (recursive) {
                    command.add("-R");
                }
                command.add(symbolicMode);
                command.add(path);
            }
        };
        command.execute();
    }

    /**
     * @param file {@link File} to chgrp
     * @param group group name
     *
     * @throws IOException if an i/o error occurs
     */
    public void chgrp(File file, String group) throws IOException {
        chgrp(file, group, false);
    }

    /**
     * @param file {@link File} to chgrp
     * @param group group name
     * @param recursive flag to recursively chgrp
     *
     * @throws IOException if an i/o error occurs
     */
    public void chgrp(
                  File file,
            final String group,
            final boolean recursive)
        throws IOException {
        // Same flow as chown: both arguments are required, existence is checked first, then chgrp
        // [-R] group path runs with its output discarded.
        Check.nonNull(file, "file");
        Check.nonNull(group, "group");

        final String path = file.getAbsolutePath();

        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }

        Command<Void> command = new Command<Void>(Command.OutputMode.DISCARD, this.processes, this.environment) {
            @Override
            protected void buildCommand(List<String> command) throws IOException {
                command.add(chgrpPath());
                if (recursive) {
                    command.add("-R");
                }

                command.add(group);
                command.add(path);
            }
        };
        command.execute();
    }

    public String uname(final UnameOption option) throws IOException {
        // STRING mode makes execute return uname's text through processOutput, which passes it
        // through unchanged; trim then strips the trailing newline.
        Command<String> command = new Command<String>(Command.OutputMode.STRING, this.processes, this.environment) {
            @Override
            protected void buildCommand(List<String> command) throws IOException {
                command.add(unamePath());
                if (option != null) {
                    command.add(option.option());
                }
            }

            @Override
            protected String processOutput(String output) {
                return output;
            }
        };
        return command.execute().trim();
    }

    /**
     * Capture-group numbers in LS_LINE_PATTERN, used by the handlers to read mode, owner, group
     * and name.
     */
    @SuppressWarnings("unused")
    private static final int MODE = 1;
    @SuppressWarnings("unused")
    private static final int OWNER = 2;
    @SuppressWarnings("unused")
    private static final int GROUP = 3;
    @SuppressWarnings("unused")
    private static final int NAME = 4;

    /**
     * The number of capture groups that should have been captured by matching
     * against {@link #LS_LINE_PATTERN}.
     */
    private static final int LS_GROUP_COUNT = 4;

    /**
     * Expects an entire line of output from ls, with a trailing newline removed.
     */
    private static final Pattern LS_LINE_PATTERN;
    static {
        // Matches one long-listing line: mode, link count, owner, group, size, a date of three
        // whitespace-separated tokens, then the rest as the name. Example: "lrwxrwxrwx 1 root root
        // 7 Mar 3 10:15 /opt/app -> /srv/app" gives mode "lrwxrwxrwx", owner and group "root", and
        // name "/opt/app -> /srv/app". Because the name group is greedy, it keeps spaces inside
        // file names.
        String WS = "\\s+";
        String MODE = "^(\\S+)"; // 1 mode
        String LINKS = "\\d+";
        String OWNER = "(\\S+)"; // 2 owner
        String GROUP = "(\\S+)"; // 3 group
        String SIZE = "\\d+";
        String DATE = "\\S+\\s+\\S+\\s+\\S+";
        String PATH = "(.+)"; // 4 name
        LS_LINE_PATTERN =
                Pattern.compile(MODE + WS + LINKS + WS + OWNER + WS + GROUP + WS + SIZE + WS + DATE + WS + PATH,
                        Pattern.DOTALL);
    }

    /**
     * A handler for lines of output from the ls command.
     */
    @BridgeMethodsAdded
    static interface LsLineHandler<T> { // @CHECKSTYLE IGNORE THIS LINE

        /**
         * @param matcher a Matcher that has matched LS_LINE_PATTERN
         * @return a value based on the line observed by ls
         * @throws IOException
         */
        T handle(Matcher matcher) throws IOException;
    }

    /**
     * Utility for making calls to ls.
     *
     * @param path specified [File] passed to path arg of ls command
     * @param handler LsLineHandler implementer used during response
     * processing
     * @return T
     *
     * @throws IOException if an i/o error occurs
     */
    private <T> T ls(File path, final LsLineHandler<T> handler) throws IOException {
        Check.nonNull(path, "path");
        Check.nonNull(handler, "handler");

        final String absolutePath = path.getAbsolutePath();

        // The absolute path is the only operand, so ls prints a single entry and the whole output
        // must fit the pattern.
        Command<T> command = new Command<T>(Command.OutputMode.STRING, this.processes, this.environment) {
            @Override
            protected void buildCommand(List<String> command) throws IOException {
                command.add(lsPath());
                command.add("-l"); // change format to line listing
                command.add("-d"); // includes directories as files
                command.add(absolutePath);
            }

            @Override
            protected T processOutput(String output) throws IOException {
                T result = null;

                // matches() requires the entire output, including a trailing newline absorbed by
                // the name group, to fit. Otherwise the output goes into an IOException, escaped
                // in Java style so control characters stay visible.
                Matcher matcher = LS_LINE_PATTERN.matcher(output);
                if (matcher.matches() && (matcher.groupCount() == LS_GROUP_COUNT)) {
                    result = handler.handle(matcher);
                } else {
                    throw new IOException("Unable to parse ls output for "
                            + absolutePath + ": " + StringUtil.escapeJava(output));
                }

                return result;
            }
        };
        return command.execute();
    }

    /**
     * Returns the configured path if it names an existing file. Otherwise it keeps only the file
     * name and tries each PATH entry in order, returning the first existing file, or null.
     * Example: with "/bin/uname" missing and PATH "/usr/local/bin:/usr/bin", it checks
     * /usr/local/bin/uname, then /usr/bin/uname.
     */
    private String locateCommand(String command) {
        Check.nonNull(command, "command");

        String result = null;
        File commandFile = new File(command);
        String commandName = commandFile.getName();

        if (commandFile.isFile()) {
            if (log.isDebugEnabled()) {
                log.debug("Command '" + commandName + "' located at default path " + commandFile);
            }
            result = command;
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("Scanning PATH for '" + commandName + "'");
            }

            String pathValue = this.environment.get("PATH");
            if (pathValue != null) {
                // Pattern.quote makes split treat the platform separator literally.
                for (String element : pathValue.split(Pattern.quote(File.pathSeparator))) {
                    // Skipping empty entries stops "::" or a trailing separator from producing a
                    // lookup like "/uname" in the root directory.
                    if ((element != null) && (element.length() > 0)) {
                        String path = element + File.separator + commandName;
                        if (new File(path).isFile()) {
                            if (log.isDebugEnabled()) {
                                log.debug("Command '" + commandName + "' located at path " + path);
                            }
                            result = path;
                            break;
                        }
                    }
                }
            }
        }

        if (log.isDebugEnabled() && (result == null)) {
            log.debug("Command '" + commandName + "' not found");
        }

        return result;
    }

    /**
     * No PATH fallback here: either the directory exists as given or the result is null.
     */
    private String locateDirectory(String directory) {
        Check.nonNull(directory, "directory");

        String result = null;
        File directoryFile = new File(directory);

        if (directoryFile.isDirectory()) {
            result = directory;
        }

        if (log.isDebugEnabled()) {
            if (result != null) {
                log.debug("Directory '" + directory + "' found");
            }
            else {
                log.debug("Directory '" + directory + "' not found");
            }
        }

        return result;
    }

    /**
     * @return true if the user is root.
     */
    public boolean isRoot() {
        // Compares the JVM's user.name property with "root", so the answer follows that property,
        // not a numeric user id.
        return "root".equals(System.getProperty("user.name"));
    }
}
