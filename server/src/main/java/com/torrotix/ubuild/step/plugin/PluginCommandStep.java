package com.torrotix.ubuild.step.plugin;

import com.torrotix.air.devilfish.apps.plugin.PluginCommandLogUpload;
import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.shell.impersonation.ImpersonationToken;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfig;
import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfigValidator;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.domain.script.PostProcessScript;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildRequestLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.JobTraceLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.ProjectLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.WorkflowLookup;
import com.torrotix.ubuild.runtime.scripting.properties.WorkDirPath;
import com.torrotix.ubuild.services.authtoken.AuthTokenService;
import com.torrotix.ubuild.services.exception.ExceptionService;
import com.torrotix.ubuild.services.plugin.PluginCommandExecutionService;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.StepExecutionCallback;
import com.torrotix.ubuild.step.StepExecutionException;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A step implementation that executes a plugin command.
 */
public class PluginCommandStep extends Step {
    /*
     * Class Data
     */
    private static Logger log = Logger.getLogger(PluginCommandStep.class);
    
    private static final long serialVersionUID = 1L;
    
    /* StepTrace property holding the log access id returned for the plugin execution. */
    public static final String STEP_TRACE_SA_DIALOGUE_ID_PROP = "pluginLogAccessId";
    
    /*
     * This is a special property that is used to put a list of properties that are
     * displayed in a special way on the console. 
     */
    public static final String STEP_OUTPUT_LINES_OF_INTEREST_PROP = "LOI";
    
    /*
     * The property name used to hold the exit code.
     */
    public static final String STEP_OUTPUT_EXIT_CODE_PROP = "exitCode";
    
    /*
     * The property name for the current status of the plugin
     */
    public static final String STEP_OUTPUT_STATUS_PROP = "Status";

    /*
     * These are special property prefixes to put the property in a particular scope.
     */
    public static final String STEP_INPUT_BUILD_LIFE_SCOPE = "buildlife/";

    /**
     * A job property "x" reaches the plugin as "job/x". The other scope prefixes work the same
     * way, so equal names from different scopes do not collide.
     */
    public static final String STEP_INPUT_JOB_SCOPE = "job/";

    public static final String STEP_INPUT_REQUEST_SCOPE = "request/";
    
    public static final String STEP_INPUT_AGENT_SCOPE = "agent/";
    
    /*
     * These are the special properties used by the plugin to report back
     * to the system.
     */ 
    public static final String[] STEP_OUTPUT_BUILD_IN_PROPS = {
        STEP_OUTPUT_LINES_OF_INTEREST_PROP, STEP_OUTPUT_EXIT_CODE_PROP,
        STEP_OUTPUT_STATUS_PROP };
    
    /*
     * The build in properties as a set.
     */ 
    public static final Set<String> STEP_OUTPUT_BUILD_IN_PROP_SET =
            new HashSet<String>(Arrays.asList(STEP_OUTPUT_BUILD_IN_PROPS));
    
    /*
     * The environment variable names established by the plugin command step.
     */
    public static final String ENV_BUILD_LIFE_ID = "BUILD_LIFE_ID";
    public static final String ENV_JOB_TRACE_ID = "JOB_ID";
    public static final String ENV_PROFILE_ID = "PROFILE_ID";
    public static final String ENV_PROJECT_ID = "PROJECT_ID";
    public static final String ENV_REQUEST_ID = "REQUEST_ID";
    public static final String ENV_REMOTE_HOST = "REMOTE_HOST";
    public static final String ENV_REMOTE_PORT = "REMOTE_PORT";
    public static final String ENV_WEB_URL = "WEB_URL";
    public static final String ENV_WORKFLOW_ID = "WORKFLOW_ID";
    public static final String ENV_AUTH_TOKEN = "AUTH_TOKEN";

    /*
     * Instance Data
     */
    /** Plugin command step configuration. */
    private final PluginCommandStepConfig config;
    
    /**
     * @param config the step configuration.
     */
    public PluginCommandStep(PluginCommandStepConfig config) {
        this.config = config;
    }
    
    /**
     * @return the config
     */
    protected PluginCommandStepConfig getStepConfig() {
        return config;
    }
    
    @Override
    protected void abort0() {
        // Abort the execution identified by the id stored on the StepTrace.
        try {
            // The abort relies on the log access id that execute stores on the step trace. Any
            // failure here, such as a stored value that is not a UUID string, is logged and
            // swallowed so that super.abort0() still runs.
            PluginCommandExecutionService pluginService = ServiceRegistry
                    .getInstance().getInstance(PluginCommandExecutionService.class);
            UUID dialogueId = UUID.fromString(getStepTrace()
                    .getPropertyValue(STEP_TRACE_SA_DIALOGUE_ID_PROP).getValue());
            pluginService.abortExecution(getAgent(), dialogueId);
        }
        catch (Exception e) {
            log.error("Error aborting plugin step", e);
        }
        super.abort0();
    }

    /**
     * Starts the plugin command on the agent and returns. The step callback is not completed here;
     * it is handed to the plugin execution callback instead.
     */
    public void execute(StepExecutionCallback callback) throws StepExecutionException {
        try {
            Agent agent = getAgent();
            if (agent == null) {
                throw new StepExecutionException("Step '" + config.getName()
                        + "' requires an agent.");
            }
            
            if (!UnitOfWork.hasCurrent()) {
                throw new StepExecutionException("UnitOfWork required!");
            }
            
            // Delay command meta data retrieval until execution time.
            PluginCommand pluginCommand = config.getPluginCommand();
    
            // Validate the config.
            PluginCommandStepConfigValidator validator = new PluginCommandStepConfigValidator();
            Map<String, String> validationErrorMessages = validator.validate(config);
            // All validation errors are reported in one message, e.g. "Step did not validate:
            // [a:x][b:y]".
            if (!validationErrorMessages.isEmpty()) {
                StringBuffer message = new StringBuffer("Step did not validate: ");
                for (Map.Entry<String, String> entry : validationErrorMessages.entrySet()) {
                    message.append("[" + entry.getKey() + ":" + entry.getValue() + "]");
                }
                throw new StepExecutionException(message.toString());
            }
            
            StepTrace stepTrace = getStepTrace();
            
            // clear the step trace
            for (String name : stepTrace.getPropertyNames()) {
                // Values left by an earlier run of this step are cleared. Output properties then
                // reflect only this run, and abort cannot pick up a stale log access id.
                stepTrace.setPropertyValue(name, null);
            }
            
            Map<String, String> props = new HashMap<String, String>(); 
            Map<String, String> envProps = new HashMap<String, String>();
            // Holds values, not names, so they can be masked wherever they appear in output.
            Set<String> securePropValues = new HashSet<String>();
            
            // Collect the properties that have been configured into a simple key->value Map.
            // Additionally collect any secure property values that we want to ensure do not
            // make it to the console or log.
            collectProps(props, envProps, securePropValues);
            
            // determine work dir
            String workingDirectory = WorkDirPath.getPath();
            // With no explicit work dir, the newest finished job of the originating workflow
            // supplies it, and unfinished jobs are skipped. If no job has finished, the step
            // fails.
            if (workingDirectory == null) {
                // if none set, then get job working dir from parent job.
                JobTrace[] jtArray = BuildLifeLookup.getCurrent()
                .getOriginatingWorkflow().getJobTraceArray();
                JobTrace parentJob = null;
                boolean foundDir = false;
                // look for the last finished job.
                for (int x = jtArray.length - 1; x >= 0; x--) {
                    parentJob = jtArray[x];
                    if (!parentJob.isDone()) {
                        continue;
                    }
                    else {
                        foundDir = true;
                    }
    
                    String path = parentJob.getProperty("work.dir.path");
    
                    workingDirectory = path;
                    break;
                }
    
                if (!foundDir) {
                    throw new RuntimeException(
                            "Unable to find parent job's working directory.");
                }
            }
            if (StringUtils.isNotBlank(config.getWorkDirOffset())) {
                String offset = ParameterResolver.resolve(
                    config.getWorkDirOffset());
                // The resolved offset is appended with the separator of this JVM, e.g. "/w/proj"
                // plus offset "src" gives "/w/proj/src".
                workingDirectory += File.separator + offset;
            }
            
            // Get the agent external URL of the server.
            String agentExternalUrl = ServerSettingsFactory.getInstance().restore()
                    .getAgentExternalUrl();
            
            // Construct the authentication token
            String authToken = createTokenAndSetContext(stepTrace, -1);
            // The token goes to the plugin as AUTH_TOKEN and is also a secure value, so it is
            // masked in console and log output.
            envProps.put(ENV_AUTH_TOKEN, authToken);
            securePropValues.add(authToken);
            
            // Construct the log post URL.
            String logsUrl = agentExternalUrl;
            // Adds a slash only when one is missing. A base "x" gives "x/rest2/logs/job/12/step/3"
            // for job 12, step 3.
            if (!logsUrl.endsWith("/")) {
                logsUrl += "/";
            }
            logsUrl += "rest2/logs/job/" + stepTrace.getJobTrace().getId()
                    + "/step/" + stepTrace.getSeq();

            // Construct the Log Component.
            PluginCommandLogUpload logUpload = new PluginCommandLogUpload(logsUrl);
            // The log upload has its own token: the plugin's token is removed when the step
            // completes, before the agent is asked for the logs.
            logUpload.setAuthHeaderSource(new LogUploadTokenSource(createTokenAndSetContext(stepTrace, -1)));
            
            // This step always passes a null impersonation token.
            ImpersonationToken impersonationToken = null;
            
            PluginCommandStepPluginCommandExecutionCallback pluginCallback = new PluginCommandStepPluginCommandExecutionCallback (
                    stepTrace, callback, authToken, securePropValues);
            String script = pluginCommand.getPostProcessingScript();
            PostProcessScript configScript = config.getPostProcessScript();
            
            // A post-process script set on the step replaces the plugin command's own script.
            // Either one is parameter-resolved before it is sent.
            if (configScript != null) {
                script = configScript.getBody();
            }
            script = ParameterResolver.resolve(script);
            
            PluginCommandExecutionService pluginService = ServiceRegistry
                    .getInstance().getInstance(PluginCommandExecutionService.class);
            
            String logAccessId = pluginService.executePluginCommand(agent, pluginCallback, pluginCommand, 
                    workingDirectory, props, envProps, securePropValues, logUpload, impersonationToken, script);
            
            // Store the log access id so the execution can be aborted later.
            stepTrace.setPropertyValue(STEP_TRACE_SA_DIALOGUE_ID_PROP, logAccessId, false);
        }
        catch (Exception e) {
            // Every exception, including the StepExecutionExceptions thrown above, is logged and
            // rewrapped with the step name. The original message survives only as the cause.
            log.error("Error executing plugin command step.", e);
            throw new StepExecutionException("Error executing plugin command on step '"
                    + config.getName() + "'", e);
        }
    }

    /**
     * Collects any properties and values that will need to be sent to the plugin command.
     * @param props Target Map to fill with properties. 
     * @param envMap Target Map to fill with environment properties. 
     * @param securePropValues Target Set to fill with property values that are marked as
     * "Secure Value" and thus will make them sensitive and will not be made available 
     * on the console or log.
     */
    protected void collectProps(Map<String, String> props, Map<String, String> envMap,
            Set<String> securePropValues) {

        // go through all the properties that we want to override in this context
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        // Scoped properties are collected first and the unprefixed prop sheet values last. A prop
        // sheet name can clash with a scoped one only if it begins with a scope prefix.
        collectPropValueHolderProperties(buildLife, STEP_INPUT_BUILD_LIFE_SCOPE,
                props, securePropValues);
        
        Agent agent = getAgent();
        collectPropValueHolderProperties(agent, STEP_INPUT_AGENT_SCOPE,
                props, securePropValues);
        
        BuildRequest buildRequest = BuildRequestLookup.getCurrent();
        collectPropValueHolderProperties(buildRequest, STEP_INPUT_REQUEST_SCOPE,
                props, securePropValues);
        
        // Build up job scoped properties.
        JobTrace jobTrace = JobTraceLookup.getCurrent();
        collectPropValueHolderProperties(jobTrace, STEP_INPUT_JOB_SCOPE, props,
                securePropValues);
        
        // Now add the environment variables to be set on
        // the process that launches the plugin command.
        addScriptingEnvironmentVariables(envMap);
        
        // Configured environment variables are put after the built-in ones, so a configured name
        // such as JOB_ID replaces the built-in value.
        Map<String, String> stepConfigEnvironmentVariables = config.getEnvironmentVariables();
        for (Map.Entry<String, String> entry : stepConfigEnvironmentVariables.entrySet()) {
            String key = ParameterResolver.resolve(entry.getKey());
            String value = ParameterResolver.resolve(entry.getValue());
            envMap.put(key, value);
        }
        
        // make note of any secure properties
        securePropValues.addAll(ParameterResolver.getSecurePropertyValues());
        
        // Add the resolved values of the step's prop sheet
        PropSheet propSheet = config.getPropSheet();
        // Match the prop sheet definition to the plugin command's.
        propSheet.setPropSheetDef(config.getPluginCommand().getPropSheetDef());
        // The prop sheet definition is set first, so the flattened, dereferenced sheet carries the
        // plugin command's property list.
        UBuildPropSheetResolver resolver = new UBuildPropSheetResolver();
        PropSheet flatPropSheet = propSheet.getFlatDereferencedPropSheet(resolver);
        
        for (PropValue propValue : flatPropSheet.getPropValueList()) {
            
            String resolvedValue = ParameterResolver.resolve(propValue.getValue());
            props.put(propValue.getName(), resolvedValue);
            
            // The resolved value, not the raw one, is recorded as secure, because that is the text
            // the plugin can print. Its trace line is masked as well.
            if (propValue.isSecure()) {
                securePropValues.add(resolvedValue);
                log.trace("Adding plugin command prop " + propValue.getName() + "="
                        + "****");
            }
            else {
                log.trace("Adding plugin command prop " + propValue.getName() + "="
                        + resolvedValue);
            }
        }
    }

    /**
     * Collects properties from a PropertyValueHolder that are intended to be passed into
     * a plugin command through a PluginCommandStep.
     * @param propValueHolder the PropertyValueHolder to collect properties from.
     * @param prefix the prefix to apply to the name so it can be placed in the correct namespace.
     * @param props a map to receive the resulting properties.
     * @param securePropValues a set to receive secure property values.
     */
    private void collectPropValueHolderProperties(
            PropertyValueHolder<PropertyValue> propValueHolder, String prefix,
            Map<String, String> props, Set<String> securePropValues) {

        // A missing holder, such as when there is no build request, contributes nothing.
        if (propValueHolder != null) {
            for (String propName : propValueHolder.getPropertyNames()) {
                PropertyValue propValue = propValueHolder.getPropertyValue(propName);

                String resolvedValue = ParameterResolver.resolve(propValue.getValue());
                String stepPropName = prefix + propName;
                props.put(stepPropName, resolvedValue);
                if (propValue.isSecure()) {
                    securePropValues.add(resolvedValue);
                }
            }
        }
    }
    
    /**
     * This overload is chosen at compile time because the caller passes a variable declared as
     * Agent. Names come from getAgentPropertyArray rather than getPropertyNames.
     */
    @SuppressWarnings("unchecked")
    private void collectPropValueHolderProperties(
            Agent agent, String prefix,
            Map<String, String> props, Set<String> securePropValues) {

        if (agent != null) {
            for (String propName : agent.getAgentPropertyArray()) {
                PropertyValue propValue = agent.getPropertyValue(propName);

                String resolvedValue = ParameterResolver.resolve(propValue.getValue());
                String stepPropName = prefix + propName;
                props.put(stepPropName, resolvedValue);
                if (propValue.isSecure()) {
                    securePropValues.add(resolvedValue);
                }
            }
        }
    }
    
    /**
     * Returns a new token from AuthTokenService for the given timeout. execute passes -1.
     */
    protected String createTokenAndSetContext(StepTrace stepTrace, long timeout) {
        AuthTokenService authTokenService = AuthTokenService.getInstance();
        
        String authToken = authTokenService.createToken(timeout);
        
        return authToken;
    }

    /**
     * Populates the specified map with environment variables that should be established
     * in the context of any command that will be executed.
     * @param envMap Map into which the variables will be populated.  (must not be <code>null</code>)
     */
    protected void addScriptingEnvironmentVariables(Map<String, String> envMap) {
        
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        // Each id is set only when its context object exists. Absent ones are left out rather than
        // set to an empty value.
        if (buildLife != null) {
            envMap.put(ENV_BUILD_LIFE_ID, String.valueOf(buildLife.getId()));
            BuildProfile profile = buildLife.getProfile();
            envMap.put(ENV_PROFILE_ID, String.valueOf(profile.getId()));
        }
        
        JobTrace jobTrace = JobTraceLookup.getCurrent();
        if (jobTrace != null) {
            envMap.put(ENV_JOB_TRACE_ID, String.valueOf(jobTrace.getId()));
        }
        
        Project project = ProjectLookup.getCurrent();
        if (project != null) {
            envMap.put(ENV_PROJECT_ID, String.valueOf(project.getId()));
        }
        
        BuildRequest request = BuildRequestLookup.getCurrent();
        if (request != null) {
            envMap.put(ENV_REQUEST_ID, String.valueOf(request.getId()));
        }
        
        String webUrl = null;
        try {
            // A failure here is reported to the exception service rather than thrown, so the
            // command still runs without these variables. WEB_URL is still set if the failure
            // comes after the URL was read.
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            webUrl = settings.getAgentExternalUrl();
            String remoteHost = settings.getAgentExternalHost();
            // REMOTE_PORT is the server's listen port as a decimal string.
            String remotePort = String.valueOf(settings.getListenPort());
            envMap.put(ENV_REMOTE_HOST, remoteHost);
            envMap.put(ENV_REMOTE_PORT, remotePort);
        }
        catch (Exception e) {
            ExceptionService.getInstance().handleSystemException(
                    new Exception("Exception occurred retrieving the server host name " +
                    "to set as the environment variable on a " +
                    "command. Please check the value you have entered in Agent External " +
                    "URL field on the System - Server Settings page. " + e.getMessage()));
        }
        if (webUrl != null) {
            envMap.put(ENV_WEB_URL, webUrl);
        }
        
        Workflow workflow = WorkflowLookup.getCurrent();
        if (workflow != null) {
            envMap.put(ENV_WORKFLOW_ID, String.valueOf(workflow.getId()));
        }
    }

    /**
     * Supplies the log upload's token and removes it once the logs have been uploaded.
     */
    static class LogUploadTokenSource implements PluginCommandLogUpload.AuthHeaderSource, java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private final String token;

        LogUploadTokenSource(String token) {
            this.token = token;
        }

        public String getHeaderName() {
            return AuthTokenService.AUTH_TOKEN_HEADER;
        }

        public String getHeaderValue() {
            return token;
        }

        public void destroyTokens() {
            try {
                new com.torrotix.ubuild.persistence.TransactionManager().doTransaction(1,
                        new com.torrotix.ubuild.persistence.Transaction() {
                    public void run() {
                        AuthTokenService.getInstance().removeToken(token);
                    }
                });
            }
            catch (Exception e) {
                log.error("Error removing the log upload token.", e);
            }
        }
    }
}
