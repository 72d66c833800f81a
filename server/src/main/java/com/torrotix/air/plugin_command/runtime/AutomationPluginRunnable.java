/*
 * Runs a plug-in step as a child process, configured through chained with... calls that must all
 * come before run(). run() reads plugin.xml from the plug-in home, writes or reads the property
 * files, builds the environment and command line, and starts the process. It copies standard
 * output on the calling thread and error output on a daemon thread into the two logs, then builds
 * the output properties from the output file, the exit code, an optional Rhino script and a
 * default Status. inputPropFile, outputPropFile, workingDirectory and both logs must be set,
 * because run() uses them without null checks. The instance keeps its settings after a run.
 */
package com.torrotix.air.plugin_command.runtime;

import com.torrotix.air.plugin_command.redaction.RedactingPrintStream;
import com.torrotix.air.plugin_command.redaction.Redactor;
import com.torrotix.air.plugin_command.xml.PluginXml;
import com.torrotix.commons.xml.marshall.MarshallingEngine;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs one command of a plug-in in a working directory. The command is the
 * <code>&lt;command program="..."&gt;&lt;arg value="..."/&gt;</code> of the step type in the
 * plug-in's plugin.xml; in the program and the arguments <code>${NAME}</code> stands for an
 * environment variable, which include PLUGIN_HOME (the unpacked plug-in), PLUGIN_INPUT_PROPS and
 * PLUGIN_OUTPUT_PROPS (the property files the command reads and writes). The command's output goes
 * to the output log, its error output to the error log, both with the secure values masked. The
 * output properties are those the command wrote plus exitCode and Status; a post-processing
 * script (JavaScript, seeing <code>properties</code>, <code>commandOut</code> and a
 * <code>scanner</code> of the output log) may change them. Without a Status of its own, the
 * step succeeded when the exit code is 0.
 */
public class AutomationPluginRunnable {

    private static final Logger log = Logger.getLogger(AutomationPluginRunnable.class);

    public static final String PLUGIN_HOME = "PLUGIN_HOME";
    public static final String PLUGIN_INPUT_PROPS = "PLUGIN_INPUT_PROPS";
    public static final String PLUGIN_OUTPUT_PROPS = "PLUGIN_OUTPUT_PROPS";

    /**
     * Group 1 is the name between the braces, which has at least one character and no closing
     * brace. For example "${PLUGIN_HOME}/run.sh" gives PLUGIN_HOME, and "${}" does not match.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    private final CacheManager cacheManager;
    private final MarshallingEngine marshallingEngine;
    private final PluginJavaOpts opts;
    private final boolean displayDetailsInOutput;
    private final FileFactory fileFactory;

    private String pluginId;
    private long pluginVersion;
    private String commandName;
    private Properties inputProperties;
    private Properties environmentProperties;
    private File inputPropFile;
    private File envPropFile;
    private File outputPropFile;
    private File workingDirectory;
    private File outputLog;
    private File errorLogFile;
    private Set<String> secureValues;
    private ImpersonationToken impersonationToken;
    private StepExecutionInfo stepExecutionInfo;
    private String postProcessingScript;
    private boolean rewriteOutputProperties = true;
    /**
     * Empty until a run completes, and replaced only as the last step of run(), so a failed run
     * leaves the previous value.
     */
    private Properties outputProperties = new Properties();

    public AutomationPluginRunnable(CacheManager cacheManager, MarshallingEngine marshallingEngine,
            PluginJavaOpts opts, boolean displayDetailsInOutput, FileFactory fileFactory) {
        this.cacheManager = cacheManager;
        this.marshallingEngine = marshallingEngine;
        this.opts = opts;
        this.displayDetailsInOutput = displayDetailsInOutput;
        this.fileFactory = fileFactory;
    }

    public AutomationPluginRunnable withPluginId(String pluginId) {
        this.pluginId = pluginId;
        return this;
    }

    public AutomationPluginRunnable withPluginVersion(long pluginVersion) {
        this.pluginVersion = pluginVersion;
        return this;
    }

    public AutomationPluginRunnable withCommandName(String commandName) {
        this.commandName = commandName;
        return this;
    }

    /**
     * The input properties, written to the input property file; without them the file is read.
     */
    public AutomationPluginRunnable withInputProperties(Properties inputProperties) {
        this.inputProperties = inputProperties;
        return this;
    }

    /**
     * The environment variables added for the command, written to the environment property file;
     * without them the file is read.
     */
    public AutomationPluginRunnable withEnvironmentProperties(Properties environmentProperties) {
        this.environmentProperties = environmentProperties;
        return this;
    }

    public AutomationPluginRunnable withInputPropFile(File inputPropFile) {
        this.inputPropFile = inputPropFile;
        return this;
    }

    public AutomationPluginRunnable withEnvPropFile(File envPropFile) {
        this.envPropFile = envPropFile;
        return this;
    }

    public AutomationPluginRunnable withOutputPropFile(File outputPropFile) {
        this.outputPropFile = outputPropFile;
        return this;
    }

    public AutomationPluginRunnable withWorkingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
        return this;
    }

    public AutomationPluginRunnable withOutputLog(File outputLog) {
        this.outputLog = outputLog;
        return this;
    }

    public AutomationPluginRunnable withErrorLogFile(File errorLogFile) {
        this.errorLogFile = errorLogFile;
        return this;
    }

    public AutomationPluginRunnable withSecureValues(Set<String> secureValues) {
        this.secureValues = secureValues;
        return this;
    }

    /**
     * Property values reach the command as written: this runner replaces no environment variable
     * references in them, so every property keeps them and the names need no record.
     */
    public AutomationPluginRunnable withPropertyNamesToKeepEnvVarsIn(Set<String> propertyNames) {
        return this;
    }

    /**
     * A step as another user is refused by {@link #run()}: this runner starts commands as the
     * agent's user only.
     */
    public AutomationPluginRunnable withImpersonationToken(ImpersonationToken impersonationToken) {
        this.impersonationToken = impersonationToken;
        return this;
    }

    public AutomationPluginRunnable withStepExecutionInfo(StepExecutionInfo stepExecutionInfo) {
        this.stepExecutionInfo = stepExecutionInfo;
        return this;
    }

    public AutomationPluginRunnable withPostProcessingScript(String postProcessingScript) {
        this.postProcessingScript = postProcessingScript;
        return this;
    }

    /**
     * Whether the output property file is rewritten with the final output properties (the
     * default).
     */
    public AutomationPluginRunnable rewriteOutputPropertiesAfterPostProcessingScript(boolean rewrite) {
        this.rewriteOutputProperties = rewrite;
        return this;
    }

    /**
     * This runner writes the property files in plain text whatever the flag says.
     */
    public AutomationPluginRunnable withDisablePropertyFileEncryption(boolean disable) {
        return this;
    }

    /**
     * @return the output properties of the last run
     */
    public Properties getOutputProperties() {
        return outputProperties;
    }

    /**
     * Fetches the plug-in if needed, runs the command, waits for it and collects the output
     * properties.
     */
    public void run() throws Exception {
        // Refused before any file is read or written.
        if (impersonationToken != null) {
            throw new IOException("This agent cannot run a step as user " + impersonationToken.getUser() + ".");
        }
        File pluginHome = cacheManager.getPluginHome(pluginId, pluginVersion);
        PluginXml pluginXml;
        InputStream in = new FileInputStream(fileFactory.createFile(pluginHome, "plugin.xml"));
        try {
            pluginXml = marshallingEngine.unmarshal(in, PluginXml.class);
        }
        finally {
            in.close();
        }
        // A missing step or a step without a program fails before any property file is touched.
        PluginXml.Command command = pluginXml.getCommand(commandName);
        if (command == null || command.getProgram() == null) {
            throw new IOException("Plugin " + pluginId + " version " + pluginVersion + " has no command for step "
                    + commandName + ".");
        }

        // Environment properties that were supplied win and are written to envPropFile, which must
        // then be set. Otherwise the file is read, and a missing or unset file gives no extra
        // variables.
        Properties envProps = environmentProperties;
        // Without input properties the input file is left as it is, for the command to read.
        if (inputProperties != null) {
            store(inputProperties, inputPropFile);
        }
        if (envProps != null) {
            store(envProps, envPropFile);
        }
        else {
            envProps = load(envPropFile);
        }
        // The agent's environment comes first, then the environment properties, then the three
        // plug-in variables. Later entries override earlier ones, so an environment property
        // cannot change PLUGIN_HOME or the property file paths.
        Map<String, String> variables = new HashMap<String, String>(System.getenv());
        for (String name : envProps.stringPropertyNames()) {
            variables.put(name, envProps.getProperty(name));
        }
        variables.put(PLUGIN_HOME, pluginHome.getAbsolutePath());
        variables.put(PLUGIN_INPUT_PROPS, inputPropFile.getAbsolutePath());
        variables.put(PLUGIN_OUTPUT_PROPS, outputPropFile.getAbsolutePath());
        // The plug-in's options are joined with spaces and put before any existing JAVA_OPTS. For
        // example options -Xmx256m and -Dx=1 with an existing -Xms64m give "-Xmx256m -Dx=1
        // -Xms64m".
        if (opts != null && !opts.getJavaOpts().isEmpty()) {
            String javaOpts = StringUtils.join(opts.getJavaOpts(), ' ');
            variables.put("JAVA_OPTS", variables.containsKey("JAVA_OPTS") ? javaOpts + " " + variables.get("JAVA_OPTS") : javaOpts);
        }
        List<String> commandLine = new ArrayList<String>();
        // The program and each argument are resolved against the same variables, so they can refer
        // to the plug-in variables set just above.
        commandLine.add(resolve(command.getProgram(), variables));
        for (String arg : command.getArgs()) {
            commandLine.add(resolve(arg, variables));
        }

        // Deleting the output file first means the properties read later come only from this run.
        // The result of delete is ignored.
        outputPropFile.delete();
        workingDirectory.mkdirs();
        ProcessBuilder builder = new ProcessBuilder(commandLine).directory(workingDirectory);
        // Clearing before putAll makes the child's environment exactly the variables map.
        builder.environment().clear();
        builder.environment().putAll(variables);
        Charset charset = ShellHelper.getInstance().getCharset();
        int exitCode;
        // If the error log cannot be opened, the output log is closed before the exception goes
        // on.
        PrintStream out = openLog(outputLog, false);
        PrintStream err;
        try {
            err = openLog(errorLogFile, false);
        }
        catch (IOException e) {
            out.close();
            throw e;
        }
        try {
            // The header is written to the output log before the command's own output.
            if (displayDetailsInOutput) {
                out.println("Plugin: " + pluginId + " version " + pluginVersion + ", step: " + commandName);
                out.println("Working directory: " + workingDirectory.getAbsolutePath());
                out.println("Command line: " + StringUtils.join(commandLine, ' '));
                out.println("================================================================");
            }
            String shownCommandLine = String.valueOf(commandLine);
            // With secure values, a fresh Redactor is given them all and treats the text as
            // complete input, so the whole command line comes back in one piece.
            log.info("Running " + (secureValues == null ? shownCommandLine
                    : new Redactor().redact(secureValues, shownCommandLine)) + " in " + workingDirectory);
            Process process = builder.start();
            if (stepExecutionInfo != null) {
                stepExecutionInfo.setProcess(process);
            }
            // Closing the child's standard input gives end of file to a command that reads it,
            // instead of leaving it waiting.
            process.getOutputStream().close();
            // Error output is read on its own thread while standard output is read here. This
            // keeps either pipe from filling and stalling the child. The join makes sure the error
            // thread has finished writing before the error log is closed.
            Thread errorPump = pump(process.getErrorStream(), charset, err);
            copyLines(process.getInputStream(), charset, out);
            errorPump.join();
            // Waits for the exit code only after both streams have reached end of file.
            exitCode = process.waitFor();
        }
        finally {
            // Both logs are closed even when starting or reading the process fails;
            // outputProperties then keeps its old value.
            out.close();
            err.close();
        }

        Properties result = load(outputPropFile);
        // exitCode is added before the script runs, so the script can read it or overwrite it.
        result.setProperty("exitCode", String.valueOf(exitCode));
        if (StringUtils.isNotBlank(postProcessingScript)) {
            runPostProcessingScript(result);
        }
        // For example, exit code 2 with no Status from the command or the script gives "Failure".
        if (result.getProperty("Status") == null) {
            result.setProperty("Status", exitCode == 0 ? "Success" : "Failure");
        }
        // With rewriting off, the file keeps only what the command wrote, without exitCode or
        // Status.
        if (rewriteOutputProperties) {
            store(result, outputPropFile);
        }
        outputProperties = result;
    }

    private void runPostProcessingScript(Properties properties) throws IOException {
        // Append mode, so whatever the script prints through commandOut follows the command's
        // output in the same log.
        PrintStream commandOut = openLog(outputLog, true);
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            // The script gets the same Properties object that run() goes on to use, so its changes
            // reach the final result.
            ScriptableObject.putProperty(scope, "properties", Context.javaToJS(properties, scope));
            ScriptableObject.putProperty(scope, "commandOut", Context.javaToJS(commandOut, scope));
            ScriptableObject.putProperty(scope, "scanner", Context.javaToJS(new LogScanner(outputLog), scope));
            cx.evaluateString(scope, postProcessingScript, "post-processing", 1, null);
        }
        finally {
            // exit is paired with the enter above even when the script throws.
            Context.exit();
            commandOut.close();
        }
    }

    private PrintStream openLog(File file, boolean append) throws IOException {
        // Opening without append truncates the file; the inner stream flushes on each println.
        return new RedactingPrintStream(new PrintStream(new FileOutputStream(file, append), true), secureValues);
    }

    /**
     * @return the text with each ${NAME} of a known variable replaced by its value
     */
    private static String resolve(String text, Map<String, String> variables) {
        StringBuffer result = new StringBuffer();
        // Null text resolves to an empty string.
        Matcher matcher = VARIABLE.matcher(text == null ? "" : text);
        while (matcher.find()) {
            String value = variables.get(matcher.group(1));
            // quoteReplacement makes $ and \ in a value literal. An unknown name keeps its
            // original ${NAME}, so "${MISSING}/x" is unchanged, while PLUGIN_HOME=/opt/p turns
            // "${PLUGIN_HOME}/x" into "/opt/p/x".
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static Thread pump(final InputStream in, final Charset charset, final PrintStream target) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    copyLines(in, charset, target);
                }
                catch (IOException e) {
                    // The failure is only logged, so run() still waits for the process and
                    // collects its results.
                    log.warn("Unable to read the error output of a plugin command", e);
                }
            }
        }, "plugin-command-errors");
        // A daemon thread does not keep the JVM alive if reading never ends.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void copyLines(InputStream in, Charset charset, PrintStream target) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
        String line;
        // Each line is written again with println, so the log uses the platform line ending
        // whatever the command wrote, and a final line without one gains it.
        while ((line = reader.readLine()) != null) {
            target.println(line);
        }
    }

    private static Properties load(File file) throws IOException {
        Properties props = new Properties();
        // A null or missing file gives empty properties instead of an error.
        if (file != null && file.isFile()) {
            InputStream in = new FileInputStream(file);
            try {
                props.load(in);
            }
            finally {
                in.close();
            }
        }
        return props;
    }

    private static void store(Properties props, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            props.store(out, null);
        }
        finally {
            out.close();
        }
    }

    /**
     * The <code>scanner</code> of a post-processing script: <code>register(regex, function(lineNumber,
     * line) {...})</code>, then <code>scan()</code> calls each function for the lines of the output
     * log its expression finds (numbered from 1).
     */
    public static class LogScanner {
        private final File logFile;
        /**
         * Callbacks are tried in registration order. Pattern keys compare by identity, so
         * registering the same regex twice keeps both callbacks.
         */
        private final Map<Pattern, Function> callbacks = new LinkedHashMap<Pattern, Function>();

        LogScanner(File logFile) {
            this.logFile = logFile;
        }

        public void register(String regex, Function callback) {
            callbacks.put(Pattern.compile(regex), callback);
        }

        public void scan() throws IOException {
            // Uses the context entered for the script on this thread, so scan() works only while
            // the post-processing script is running.
            Context cx = Context.getCurrentContext();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile)));
            try {
                String line;
                for (int lineNumber = 1; (line = reader.readLine()) != null; lineNumber++) {
                    for (Map.Entry<Pattern, Function> entry : callbacks.entrySet()) {
                        // find() needs the expression to match only part of the line, and a line
                        // matching several expressions calls each of their functions.
                        if (entry.getKey().matcher(line).find()) {
                            // Each function is called with its own defining scope as both the
                            // scope and this.
                            Scriptable scope = entry.getValue().getParentScope();
                            entry.getValue().call(cx, scope, scope, new Object[] { lineNumber, line });
                        }
                    }
                }
            }
            finally {
                reader.close();
            }
        }
    }
}
