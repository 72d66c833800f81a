/*
 * Runs one plugin step described by an agent command message. run checks the required message
 * fields, prepares the working directory and a temp directory with fixed file names, then
 * configures the runtime's plugin runner and runs it. On success the runner's output properties
 * replace outputProps. On failure, the error text goes under "Exception" and a stack trace is
 * written to the temp log file. Afterwards the temp property files are deleted. Both getters read
 * outputProps, so they give results only after run.
 */
package com.torrotix.air.devilfish.cmd;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRunnable;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;
import com.torrotix.air.plugin_command.runtime.ShellHelper;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;
import com.torrotix.commons.util.IO;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class RunnableAgentCommandImpl
implements RunnableAgentCommand {

    private static final Logger log = Logger.getLogger(RunnableAgentCommandImpl.class);

    private AgentCommandMessage cmd;
    private StepExecutionInfo info;
    private File tempDir;
    private AutomationPluginRuntime runtime;
    /**
     * Starts empty, so the getters never return null, even before run or after a failure.
     */
    private Properties outputProps;

    public RunnableAgentCommandImpl(AgentCommandMessage cmd,
            StepExecutionInfo info, File tempDir, AutomationPluginRuntime runtime) {
        // The getClass calls act as null checks: each throws NullPointerException at once if its
        // argument is null.
        cmd.getClass();
        info.getClass();
        tempDir.getClass();
        runtime.getClass();
        this.cmd = cmd;
        this.info = info;
        this.tempDir = tempDir;
        this.runtime = runtime;
        outputProps = new Properties();
    }

    @Override
    public Properties getOutputProps() {
        return outputProps;
    }

    @Override
    public Map<String, String> getOutputPropsMap() {
        // A new map is built on each call, and String.valueOf turns any non-string key or value
        // into text. Changes to the returned map do not affect outputProps.
        Map<String, String> map = new HashMap<String, String>();
        for (Map.Entry<Object, Object> e : outputProps.entrySet()) {
            map.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        return map;
    }

    @Override
    public void run()
    throws Exception {

        File tempErrFile = null;
        File tempInputPropsFile = null;
        File tempOutputPropsFile = null;
        File tempEnvPropsFile = null;

        // got plugin work
        try {
            // handle plugin invocation
            log.info("Starting plugin step process: cmd=" + cmd.getId());

            // parse command message
            String pluginId = cmd.getPluginId();
            // Required fields are checked before any file work. A bad message throws
            // IllegalArgumentException into the catch below while tempErrFile is still null, so no
            // log file is written for it.
            if ( StringUtils.isEmpty(pluginId) ) {
                throw new IllegalArgumentException("Plugin id must be set as 'plugin_id'.");
            }
            String pluginVerStr = cmd.getPluginVer();
            if ( StringUtils.isEmpty(pluginVerStr) ) {
                throw new IllegalArgumentException("Plugin version must be set as 'plugin_ver'.");
            }
            // The version must be a whole number: "12" gives 12, while "1.2" throws
            // NumberFormatException, which the catch below also handles.
            long pluginVer = Long.parseLong(pluginVerStr);
            String commandName = cmd.getStepName();
            if ( StringUtils.isEmpty(commandName) ) {
                throw new IllegalArgumentException("Command name must be set as 'step_name'.");
            }
            // A relative name is resolved against the process's current directory.
            String workDirName = cmd.getWorkDirName();
            if ( StringUtils.isEmpty(workDirName) ) {
                throw new IllegalArgumentException("Working directory must be set as 'work_dir_name'.");
            }
            File workingDir = new File(workDirName);
            String postProcBody = cmd.getPostProcBody();
            if (log.isTraceEnabled()) {
                log.trace("Got Post Process Body:");
                log.trace(postProcBody);
            }
            ImpersonationToken impTok = cmd.getImpersonationToken();
            if (log.isDebugEnabled() && impTok != null) {
                log.debug("Impersonating as : " + impTok.getUser());
                log.debug("UseSudo : " + impTok.isUseSudo());
            }

            log.info(String.format(
                "Plugin step info: cmd=%s plugin={%s:%s} command={%s} dir={%s}",
                cmd.getId(),
                pluginId,
                pluginVerStr,
                commandName,
                workingDir.getAbsolutePath()));

            // create working directory if missing
            if (!workingDir.exists()) {
                workingDir.mkdirs();
            }

            // map input and env props
            Map<String, String> pluginProps = cmd.getProps();
            Map<String, String> envProps = cmd.getEnvProps();
            Set<String> secureValues = cmd.getSecureValues();
            // Missing sets become empty ones, here and for the env-var property names below, so
            // the runner never receives a null set.
            if (secureValues == null) {
                secureValues = new HashSet<String>();
            }

            if (log.isTraceEnabled()) {
                // Only the count is logged, never the values.
                log.trace("Received SECURE VALUES: " + secureValues.size() + " entries.");
            }

            Set<String> propertyNamesToKeepEnvVarsIn = cmd.getPropNamesToKeepEnvVarsIn();
            if (propertyNamesToKeepEnvVarsIn == null) {
                propertyNamesToKeepEnvVarsIn = new HashSet<String>();
            }

            // create temporary files for propagating info from plugins
            log.debug("PluginRuntimeServer.handleMessage() executing plugin step");

            // File.delete succeeds only on a plain file or an empty directory, so a non-empty
            // tempDir keeps its contents; mkdirs then makes sure the directory exists.
            tempDir.delete();
            tempDir.mkdirs();

            // file to capture stdOut
            File tempOutFile =
                    new File(tempDir, "stdOut.txt");
            // error log file
            tempErrFile =
                    new File(tempDir, "log.txt");
            // input prop file for step
            tempInputPropsFile =
                    new File(tempDir, "input.props");
            // output prop file from step
            tempOutputPropsFile =
                    new File(tempDir, "output.props");
            // env prop file for step
            tempEnvPropsFile =
                    new File(tempDir, "env.props");

            // make temp dir writable and readable
            ShellHelper.getInstance().chmodDirectory(tempDir, "wr");

            // temporary properties for plugin runtime to pass around
            Properties tempInputProps = new Properties();
            // Properties is a Hashtable, so putAll throws NullPointerException on a null map or on
            // a null key or value; such a message ends in the catch below.
            tempInputProps.putAll(pluginProps);
            Properties tempEnvProps = new Properties();
            tempEnvProps.putAll(envProps);
            // Added after the copied env props, so it replaces any entry of that name sent in the
            // message.
            tempEnvProps.put("UD_DIALOGUE_ID", cmd.getId().toString());

            // make call to runtime helper
            AutomationPluginRunnable runner = runtime.getPluginRunner();
            // Every file argument points into tempDir; only the working directory comes from the
            // message.
            runner
                .withPluginId(pluginId)
                .withPluginVersion(pluginVer)
                .withCommandName(commandName)
                .withInputProperties(tempInputProps)
                .withEnvironmentProperties(tempEnvProps)
                .withInputPropFile(tempInputPropsFile)
                .withEnvPropFile(tempEnvPropsFile)
                .withOutputPropFile(tempOutputPropsFile)
                .withWorkingDirectory(workingDir)
                .withOutputLog(tempOutFile)
                .withErrorLogFile(tempErrFile)
                .withSecureValues(secureValues)
                .withPropertyNamesToKeepEnvVarsIn(propertyNamesToKeepEnvVarsIn)
                .withImpersonationToken(impTok)
                .withStepExecutionInfo(info)
                .withPostProcessingScript(postProcBody)
                .rewriteOutputPropertiesAfterPostProcessingScript(false)
                .withDisablePropertyFileEncryption(
                    cmd.isDisablePropertyFileEncryption());
            // run and get output
            runner.run();
            // Reached only when the runner returns normally, so on failure outputProps is still
            // the empty set from the constructor.
            outputProps = runner.getOutputProperties();

            log.debug("PluginRuntimeServer.handleMessage() executed plugin step");
        }
        catch (Exception e) {
            log.error("Exception attempting to run Plugin", e);

            // generate message
            String msg = e.getMessage();
            // Exceptions such as NullPointerException can have a null message. Properties rejects
            // null values, so a placeholder keeps the put below from throwing.
            if (msg == null) {
                msg = "no message";
            }

            outputProps.put("Exception", msg);
            try {
                // Null when the failure came before the temp file names were set, for example
                // during field validation.
                if (tempErrFile != null) {
                    // The parent directory is created again in case it does not exist at this
                    // point, so the PrintWriter can create the file.
                    File parent = tempErrFile.getAbsoluteFile().getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    PrintWriter out = new PrintWriter(tempErrFile);
                    try {
                        e.printStackTrace(out);
                    }
                    finally {
                        // Closing in finally releases the writer even if printing the trace fails.
                        IO.close(out);
                    }
                }
            }
            catch (Exception ex) {
                // Failure to write the log file is only logged, so run still goes on to the
                // cleanup below.
                log.error("Error writing plugin runtime exception to log file", ex);
            }
        }
        finally {
            // Written on success and on failure alike.
            log.info("Plugin step process complete: cmd=" + cmd.getId());
        }

        // clean up temporary property files created for this command
        if (tempOutputPropsFile != null) {
            // Only the three property files are deleted; stdOut.txt and log.txt stay in tempDir,
            // so a stack trace written above is still there. The null checks cover failures that
            // came before the files were named.
            tempOutputPropsFile.delete();
        }
        if (tempInputPropsFile != null) {
            tempInputPropsFile.delete();
        }
        if (tempEnvPropsFile != null) {
            tempEnvPropsFile.delete();
        }
    }

}
