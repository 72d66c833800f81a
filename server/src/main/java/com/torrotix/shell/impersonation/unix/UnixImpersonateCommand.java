/*
 * Runs a command as another Unix user by writing the command line, environment and encoding into a
 * temporary shell script, then launching that script through sudo or su. The constructor checks
 * and copies its inputs and reads the command formats and script actions from system properties.
 * execute() then writes the script, sets its mode and owner, runs the optional pre-execute action,
 * builds the sudo or su argument list and starts the process with the requested redirects. The
 * script and post-execute action are handed to the returned process wrapper, or the action is run
 * at once if the process fails to start.
 */
package com.torrotix.shell.impersonation.unix;

import com.torrotix.commons.util.IO;
import com.torrotix.integration.origami.commons.util.unix.Unix;
import com.torrotix.integration.origami.commons.util.unix.UnixCommandUnavailableException;
import com.torrotix.process.NativeProcess;
import com.torrotix.process.jdk7.ProcessBuilder;
import com.torrotix.process.jdk7.ProcessBuilder.Redirect;
import com.torrotix.shell.impersonation.ImpersonateCommand;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

class UnixImpersonateCommand
implements ImpersonateCommand {
    private static final Logger log = Logger.getLogger(UnixImpersonateCommand.class);

    /**
     * Holder class, so the shared TempFileBuilder is only created on the first call to
     * getTempFileBuilder(); the JVM's class initialization makes this lazy and run once.
     */
    private static final class TempFileBuilderInitializer {
        private static final TempFileBuilder instance = new TempFileBuilder();
    }

    /**
     * Holder class, so the encoding lookup runs once, on the first getCharset() call, and its
     * result is shared by every instance.
     */
    private static final class CharsetInitializer {
        private static final Charset charset;

        static {
            Charset ch = null;

            try {
                // If AGENT_HOME is unset, the parent is null and java.io.File treats the child as
                // a path relative to the current directory.
                File file = new File(System.getenv("AGENT_HOME"), "conf/agent/installed.properties");
                Properties props = loadProps(file);
                // A missing key gives Charset.forName(null), which throws
                // IllegalArgumentException; the catch below absorbs it, like a missing file or an
                // unknown charset name.
                ch = Charset.forName(props.getProperty("system.default.encoding"));

                if (log.isDebugEnabled()) {
                    log.debug("Charset is: " + ch.name());
                }
            }
            catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("There was an exception getting the charset: ", e);
                }
            }

            // Any failure above leaves ch null, so the charset falls back to UTF-8 rather than
            // leaving the class uninitialized.
            if (ch == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Could not get a Charset from the agent's installed.properties, using UTF-8");
                }

                ch = IO.utf8();
            }

            charset = ch;
        }

        /**
         * Returns properties read from the file, trying the Reader overload first and the
         * InputStream overload if that yields nothing; an IOException from opening either stream
         * reaches the caller.
         */
        static Properties loadProps(File file) throws IOException {
            // Properties.load(Reader) is looked up reflectively; if it is unavailable or fails,
            // fall back to Properties.load(InputStream)
            Method loadWithReader;
            try {
                // The lookup fails only when the running JDK lacks the Reader overload; a null
                // result skips straight to the stream path.
                loadWithReader = Properties.class.getMethod("load", Reader.class);
            }
            catch (Exception e) {
                loadWithReader = null;
            }

            Properties props = null;
            if (loadWithReader != null) {
                Properties p = new Properties();

                // This open happens outside the try, so an exception from IO.reader propagates
                // instead of falling back to the stream path.
                Reader in = IO.reader(file);
                try {
                    // Invocation errors, including the file's own read errors wrapped by
                    // reflection, are only logged; props stays null and the stream path below
                    // tries again.
                    loadWithReader.invoke(p, in);
                    props = p;
                }
                catch (Exception e) {
                    if (log.isDebugEnabled()) {
                        log.debug("Failed to load properties with load(Reader)", e);
                    }
                }
                finally {
                    // The reader is closed whether or not load succeeded, before the file is
                    // reopened as a stream.
                    in.close();
                }
            }

            if (props == null) {
                props = new Properties();
                InputStream in = new FileInputStream(file);
                try {
                    // Properties.load(InputStream) decodes the file as ISO 8859-1, so this path
                    // can read non-Latin values differently from the Reader path.
                    props.load(in);
                }
                finally {
                    in.close();
                }
            }

            return props;
        }
    }

    private static TempFileBuilder getTempFileBuilder() {
        return TempFileBuilderInitializer.instance;
    }

    private static Charset getCharset() {
        return CharsetInitializer.charset;
    }

    /** Unix wrapper */
    private final Unix unix = new Unix();

    /** The permission mask for the temp script */
    private final int scriptMode =
        Integer.parseInt(System.getProperty(
            "com.torrotix.shell.impersonation.unix.scriptMode", "0755"), 8);

    /** Location of temporary script used for executing the command */
    private final File scriptLocation =
        new File(System.getProperty(
            "com.torrotix.shell.impersonation.unix.scriptLocation",
            System.getProperty("java.io.tmpdir")));

    /** The action that can be run before the impersonated process is started. */
    private final String scriptPreExecuteAction;

    /** The action that can be run after the impersonated process has completed. */
    private final String scriptPostExecuteAction;

    /** The format of the command for sudo */
    private final String sudoImpersonationFormat;

    /** The format of the command for sudo, for group support */
    private final String sudoGroupImpersonationFormat;

    /** The format of the command for su*/
    private final String suImpersonationFormat;

    /** The impersonation token */
    private final ImpersonationToken impersonationToken;

    /** The command line */
    private final List<String> commandLine;

    /** The work directory path */
    private final String workDir;

    /** The environment */
    private final Map<String, String> environment;

    /** The redirect strategy for the input stream */
    private final Redirect redirectInput;

    /** The redirect strategy for the output stream */
    private final Redirect redirectOutput;

    /** The redirect strategy for the error stream */
    private final Redirect redirectError;

    /**
     * Creates a new instance with the specified command line to execute.
     *
     * @param impersonationToken The impersonation token.
     * @param commandLine The command line to execute.
     * @param workDir The work directory.
     * @param environment The environment variables.
     * @param redirectInput The redirect strategy for input.
     * @param redirectOutput The redirect strategy for output.
     * @param redirectError The redirect strategy for error.
     */
    public UnixImpersonateCommand(
            ImpersonationToken impersonationToken,
            List<String> commandLine,
            String workDir,
            Map<String, String> environment,
            Redirect redirectInput,
            Redirect redirectOutput,
            Redirect redirectError) {
        // The scriptMode and scriptLocation field initializers run here, before the checks below,
        // so a non-octal scriptMode property raises NumberFormatException ahead of any null check.
        super();

        if (impersonationToken == null) {
            throw new NullPointerException("impersonationToken");
        }

        if (commandLine == null) {
            throw new NullPointerException("commandLine");
        }

        if (workDir == null) {
            throw new NullPointerException("workDir");
        }

        if (environment == null) {
            throw new NullPointerException("environment");
        }

        if (redirectInput == null) {
            throw new NullPointerException("redirectInput");
        }
        Redirect.Type inputType = redirectInput.type();
        // Input may only come from a pipe or a file; any other redirect type is rejected here,
        // before the process is built.
        if (inputType != Redirect.Type.PIPE && inputType != Redirect.Type.READ) {
            throw new IllegalArgumentException("Invalid input redirect");
        }

        if (redirectOutput == null) {
            throw new NullPointerException("redirectOutput");
        }
        Redirect.Type outputType = redirectOutput.type();
        if (outputType != Redirect.Type.PIPE && outputType != Redirect.Type.WRITE
                && outputType != Redirect.Type.APPEND) {
            throw new IllegalArgumentException("Invalid output redirect");
        }

        // A null error redirect is allowed and means stderr is merged into stdout when the process
        // is built.
        if (redirectError != null) {
            Redirect.Type errorType = redirectError.type();
            if (errorType != Redirect.Type.PIPE && errorType != Redirect.Type.WRITE
                    && errorType != Redirect.Type.APPEND) {
                throw new IllegalArgumentException("Invalid error redirect");
            }
        }

        if (commandLine.size() < 1) {
            throw new IllegalArgumentException("commandLine empty");
        }

        this.impersonationToken =
            impersonationToken;

        // Shallow copies, so later changes to the caller's list or map don't change the command
        // this instance runs.
        this.commandLine =
            Collections.unmodifiableList(new ArrayList<String>(commandLine));

        this.workDir =
            workDir;

        this.environment =
            Collections.unmodifiableMap(new HashMap<String, String>(environment));

        this.redirectInput =
            redirectInput;

        this.redirectOutput =
            redirectOutput;

        this.redirectError =
            redirectError;

        // Unlike the post action, this has no default, so it stays null unless the property is
        // set; execute() skips it when null or blank.
        scriptPreExecuteAction =
            System.getProperty("com.torrotix.shell.impersonation.unix.scriptPreExecuteAction");

        scriptPostExecuteAction =
            System.getProperty("com.torrotix.shell.impersonation.unix.scriptPostExecuteAction", "");

        // Formats are read per instance, so changing these properties affects only commands
        // constructed afterwards.
        sudoImpersonationFormat =
            System.getProperty("com.torrotix.shell.impersonation.unix.sudoFormat", "%s -n -u %u %c");

        sudoGroupImpersonationFormat =
            System.getProperty("com.torrotix.shell.impersonation.unix.sudoGroupFormat",
                               "%s -n -u %u -g %g %c");

        suImpersonationFormat =
            System.getProperty("com.torrotix.shell.impersonation.unix.suFormat", "%s - %u -c %c");
    }

    @Override
    public NativeProcess execute() throws IOException {
        // Each call writes and launches a fresh script, so execute() can be called more than once
        // on one instance.
        final String user = impersonationToken.getUser();

        // Compose the script that Unix will execute
        final File suScript = getTempFileBuilder().build("command-script-", ".sh", scriptLocation);

        // Ensure JAVA_HOME and the system encoding are set for the script
        Map<String, String> env = new HashMap<String, String>(environment);
        // JAVA_HOME defaults to the running JVM's java.home, and only when the caller didn't
        // supply one.
        if (!env.containsKey("JAVA_HOME")) {
            env.put("JAVA_HOME", System.getProperty("java.home"));
        }
        if (!env.containsKey("DS_SYSTEM_ENCODING")) {
            env.put("DS_SYSTEM_ENCODING", getCharset().toString());
        }

        // The work directory reaches the child only through the generated script; the
        // ProcessBuilder below never has its directory set.
        SuScriptGenerator generator =
            new SuScriptGenerator(unix, commandLine, env, new File(workDir), getCharset());
        generator.writeTo(suScript);

        // Set the script permissions and default user owner
        try {
            // Mode and owner are set before the pre-execute action and the launch, so the target
            // user can run the script.
            unix.chmod(suScript, scriptMode);
            unix.chown(suScript, user);
        }
        catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Impersonation chown failed for script: " + e.getMessage());
                // With the default "0755", scriptMode is 493 and %04o prints it back as 0755.
                log.debug("Applying chmod " + String.format("%04o", scriptMode) + " to temp script");
            }

            // Any failure in the pair, including a failed chmod, lands here and chmod is retried
            // alone, leaving the script owned by the current user; an exception from this second
            // chmod propagates.
            unix.chmod(suScript, scriptMode);
        }

        // Run the script pre-execution action command
        if ((scriptPreExecuteAction != null) && (scriptPreExecuteAction.trim().length() > 0)) {
            NativeProcessActions.runPreExecuteAction(
                suScript, scriptPreExecuteAction, user, scriptLocation, workDir);
        }

        final String impersonatedCommand = suScript.getAbsolutePath();
        final String command[];

        // The token decides between sudo and su; sudo may also carry a group.
        if (impersonationToken.isUseSudo()) {
             command = createSudoCommand(user, impersonatedCommand);
        }
        else {
            command = createSuCommand(user, impersonatedCommand);
        }

        if (log.isDebugEnabled()) {
            log.debug("Running command as Unix user " + user);
            log.debug("Command: " + Arrays.asList(command));
        }

        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectInput(redirectInput);
        builder.redirectOutput(redirectOutput);
        if (redirectError != null) {
            builder.redirectError(redirectError);
        }
        else {
            // With no error redirect, stderr is merged into the output redirect.
            builder.redirectErrorStream(true);
        }

        if (log.isTraceEnabled()) {
            log.trace("Command: " + builder.command());
            log.trace("Work dir: " + builder.directory());
            log.trace("Input: " + builder.redirectInput());
            log.trace("Output: " + builder.redirectOutput());
            if (builder.redirectErrorStream()) {
                log.trace("Error: merge");
            }
            else {
                log.trace("Error: " + builder.redirectError());
            }
            log.trace("Environment: " + builder.environment());
        }

        // Execute the command, returning the result
        NativeProcess delegate = null;
        try {
            // An IOException here is the only start failure handled below; the script's post
            // action still runs before it is rethrown.
            delegate = (NativeProcess) builder.start();
        }
        catch (IOException e) {
            // Arguments are joined with single spaces for the log line only, with no quoting.
            StringBuilder commandString = new StringBuilder();
            for (String argument : command) {
                if (commandString.length() > 0) {
                    commandString.append(' ');
                }
                commandString.append(argument);
            }

            log.error("Could not start " + commandString);

            log.debug("Running scriptPostExecuteAction");
            // Runs the post action right away because no process wrapper will exist to carry it.
            NativeProcessActions.runPostExecuteAction(suScript, scriptPostExecuteAction, user, workDir);

            // The original exception is rethrown unchanged after logging and cleanup.
            throw e;
        }

        // The wrapper gets the script, post action, user and work directory along with the started
        // process.
        return new NativeProcessPostExecuteAction(delegate, suScript, scriptPostExecuteAction, user, workDir);
    }

    /**
     * Creates a "su" command line for impersonation.
     *
     * @param user The user.
     * @param impersonatedCommand The impersonated command.
     * @return The command with arguments.
     * @throws UnixCommandUnavailableException If the command cannot be located.
     */
    private String[] createSuCommand(String user, String impersonatedCommand)
            throws UnixCommandUnavailableException {
        // Format the platform specific command used to execute the impersonated command
        final String[] command = suImpersonationFormat.split(" ");

        // The format is split on single spaces and only tokens that equal a placeholder exactly
        // are replaced, so "%c" becomes one argument even when the script path contains spaces.
        // For the default "%s - %u -c %c" and user svc this yields [suPath, "-", "svc", "-c",
        // scriptPath].
        for (int i = 0; i < command.length; i++) {
            if (command[i].equals("%s")) {
                // The su path is only looked up when the format contains %s; an unavailable
                // command throws UnixCommandUnavailableException.
                command[i] = unix.suPath();
            }
            else if (command[i].equals("%u")) {
                command[i] = user;
            }
            else if (command[i].equals("%c")) {
                command[i] = impersonatedCommand;
            }
        }

        return command;
    }

    /**
     * Creates a "sudo" command line for impersonation.
     *
     * @param user The user.
     * @param impersonatedCommand The impersonated command.
     * @return The command with arguments.
     * @throws UnixCommandUnavailableException If the command cannot be located.
     */
    private String[] createSudoCommand(String user, String impersonatedCommand)
            throws UnixCommandUnavailableException {
        // Format the platform specific command used to execute the impersonated command
        final String group = impersonationToken.getGroup();
        final String[] command;
        // A null or blank group picks the plain sudo format, so %g is never substituted with an
        // empty value.
        if (group == null || group.trim().length() == 0) {
            // With the default "%s -n -u %u %c" and user svc this gives [sudoPath, "-n", "-u",
            // "svc", scriptPath].
            command = sudoImpersonationFormat.split(" ");

            for (int i = 0; i < command.length; i++) {
                if (command[i].equals("%s")) {
                    command[i] = unix.sudoPath();
                }
                else if (command[i].equals("%u")) {
                    command[i] = user;
                }
                else if (command[i].equals("%c")) {
                    command[i] = impersonatedCommand;
                }
            }
        }
        else {
            // With the default group format, user svc and group ops this gives [sudoPath, "-n",
            // "-u", "svc", "-g", "ops", scriptPath].
            command = sudoGroupImpersonationFormat.split(" ");

            for (int i = 0; i < command.length; i++) {
                if (command[i].equals("%s")) {
                    command[i] = unix.sudoPath();
                }
                else if (command[i].equals("%u")) {
                    command[i] = user;
                }
                else if (command[i].equals("%c")) {
                    command[i] = impersonatedCommand;
                }
                else if (command[i].equals("%g")) {
                    command[i] = group;
                }
            }
        }

        // Tokens that aren't placeholders are passed through as literal arguments in their
        // original order.
        return command;
    }
}
