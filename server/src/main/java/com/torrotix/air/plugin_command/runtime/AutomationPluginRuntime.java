package com.torrotix.air.plugin_command.runtime;

import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.commons.xml.marshall.MarshallingEngine;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Provides the core functionality to execute automation commands.
 */
public class AutomationPluginRuntime {
    
    //------------------------------------------------------------------------------------------------
    // Instance variables
    //------------------------------------------------------------------------------------------------
    private static final Logger logger = Logger.getLogger(AutomationPluginRuntime.class);

    private final CacheManager cacheManager;
    
    private final MarshallingEngine marshallingEngine;
        
    /**
     * May be null, as the two-argument constructor passes null.
     */
    private final PluginJavaOpts opts;
    
    private final FileFactory fileFactory;

    /** Flag to indicate whether or not execution details should be shown in the command output */
    private boolean displayDetailsInOutput = false;

    //------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------
    
    /**
     * Constructor.
     * @param fetcher (Not <code>null</code>) The fetcher instance for the framework.
     * @param marshallingEngine (Not <code>null</code>) The marshalling engine for the framework.
     * @param javaOptsFile The Java options for plugin execution.
     * @param fileFactory The factory used to create files.
     * @throws IOException On any IO error.
     */
    public AutomationPluginRuntime(Fetcher fetcher, MarshallingEngine marshallingEngine, 
            PluginJavaOpts javaOptsFile, FileFactory fileFactory)
    throws IOException {
        // Only these two are checked; javaOptsFile and fileFactory are stored as given.
        Check.nonNull(fetcher, "fetcher");
        Check.nonNull(marshallingEngine, "marshalling engine");
        
        // One cache manager per runtime, shared by every runner this runtime creates.
        this.cacheManager = new CacheManager(fetcher);
        this.opts = javaOptsFile;
        this.marshallingEngine = marshallingEngine;
        this.fileFactory = fileFactory;
    }
    
    public AutomationPluginRuntime(Fetcher fetcher, MarshallingEngine marshallingEngine, 
            PluginJavaOpts javaOptsFile)
    throws IOException {
        this(fetcher, marshallingEngine, javaOptsFile, new FileFactory());
    }

    public AutomationPluginRuntime(Fetcher fetcher, MarshallingEngine marshallingEngine)
    throws IOException {
        this(fetcher, marshallingEngine, null);
    }

    //------------------------------------------------------------------------------------------------
    // Public

    /**
     * Aborts the command for the given step execution.
     */
    public void abortCommand(StepExecutionInfo info) {
        // Works through the ShellHelper singleton using only info, so it does not depend on which
        // runtime started the command.
        ShellHelper.getInstance().abort(info);
    }
    
    // Method for backward compatibility
    @Deprecated
    public void executeCommand(String pluginId, Long pluginVersion, String commandName,
                                        File inputPropFile, File envPropFile, File outputPropFile,
                                        File workingDirectory, File outputLogFile, File errorLogFile, 
                                        Set<String> secureValues, 
                                        ImpersonationToken impToken, StepExecutionInfo info, String postProcBody)
        throws Exception {

        // Passes null for the property names whose environment variables are kept.
        executeCommand(pluginId, pluginVersion, commandName,
                        inputPropFile, envPropFile, outputPropFile,
                        workingDirectory, outputLogFile, errorLogFile,
                        secureValues, null,
                        impToken, info, postProcBody);
    }
    
    @Deprecated
    public void executeCommand(String pluginId, Long pluginVersion, String commandName,
                                        File inputPropFile, File envPropFile, File outputPropFile,
                                        File workingDirectory, File outputLogFile, File errorLogFile, 
                                        Set<String> secureValues, Set<String> propertyNamesToKeepEnvVarsIn,
                                        ImpersonationToken impToken, StepExecutionInfo info, String postProcBody)
            throws Exception {
        // A new runner per call; it copies the display flag as it stands at this moment.
        AutomationPluginRunnable runner = getPluginRunner();
        
        // The returned runner is reassigned at each step, so this stays correct whether the with
        // methods change the runner or return a copy.
        runner = runner.withPluginId(pluginId)
                .withPluginVersion(pluginVersion)
                .withCommandName(commandName)
                .withInputPropFile(inputPropFile)
                .withEnvPropFile(envPropFile)
                .withOutputPropFile(outputPropFile)
                .withWorkingDirectory(workingDirectory)
                .withOutputLog(outputLogFile)
                .withErrorLogFile(errorLogFile)
                .withSecureValues(secureValues)
                .withPropertyNamesToKeepEnvVarsIn(propertyNamesToKeepEnvVarsIn)
                .withImpersonationToken(impToken)
                .withStepExecutionInfo(info)
                .withPostProcessingScript(postProcBody);
        
        // Runs on the calling thread, and anything it throws reaches the caller.
        runner.run();
    }
    
    //------------------------------------------------------------------------------------------------
    // Getters and setters 

    /**
     * @return A new AutomationPluginRunnable configured with this runtime's settings.
     */
    public AutomationPluginRunnable getPluginRunner() {
        // The boolean is passed by value, so a later call to setDisplayDetailsInOutput does not
        // change runners that already exist.
        return new AutomationPluginRunnable(cacheManager, marshallingEngine, opts, displayDetailsInOutput, 
                        fileFactory);
    }

    /**
     * @return <code>true</code> if execution details will be included in the output; 
     * <code>false</code>, otherwise.
     */
    public boolean isDisplayDetailsInOutput() {
        return displayDetailsInOutput;
    }

    /**
     * Sets whether or not execution details should be included in the output.
     * @param displayDetailsInOutput true if execution details should be included in 
     * the output; otherwise, false.
     */
    public void setDisplayDetailsInOutput(boolean displayDetailsInOutput) {
        // Only runners created after this call see the new value.
        this.displayDetailsInOutput = displayDetailsInOutput;
    }
}
