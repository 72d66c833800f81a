package com.torrotix.ubuild.runtime.scripting;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.property.PropertyHolder;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.SourceConfigProperty;
import com.torrotix.ubuild.domain.source.template.TemplatedSourceConfig;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.runtime.scripting.helpers.AgentHelper;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildRequestLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.JobTraceLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.ProjectLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.StepTraceLookup;
import com.torrotix.ubuild.step.plugin.UBuildPropSheetResolver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Resolves runtime parameters into the final values to be used at runtime.
 */
public class ParameterResolver {
    /** Logger */
    private static final Logger log = Logger.getLogger(ParameterResolver.class.getName());
    
    /** The singleton instance */
    private static ParameterResolver instance
            = new ParameterResolver();
    
    /** Line delimiters for multi-line elements */
    public static final String LINE_DELIMITERS = "\r\n";
    
    /** A safeguard against infinite loops while resolving variables. */
    private static final int MAX_TRIES = 100;
    
    /** The expression to match a variable */
    private static final String tokenPatternString = "[$][{]((?:[^\\\\}]++|\\\\[}]|\\\\(?![}]))*)[}]";
    
    /** The expression to match a variable */
    static final Pattern tokenPattern = Pattern.compile(
            tokenPatternString, 
            Pattern.DOTALL | Pattern.MULTILINE);
    
    /** Formats dates in a '${}' */
    private static final SimpleDateFormat DATE_FORMAT
        = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SZ");
    
    /** The property evaluator */    
    private final PropertyEvaluator propertyEvaluator;
    
    /** The script evaluator */
    private final ScriptEvaluator scriptEvaluator;
    
    
    /**
     * Gets the singleton instance.
     */
    public static ParameterResolver getInstance() {
        return instance;
    }
    
    public static String resolve(String string) {
        return getInstance().doResolve(string);
    }
    
    public static String[] resolveMultiLine(String[] strings) {
        return resolveMultiValue(strings, LINE_DELIMITERS);
    }
    
    public static String[] resolveMultiLine(String string) {
        return resolveMultiValue(string, LINE_DELIMITERS);
    }
    
    public static String[] resolveMultiValue(String[] strings, String separatorPattern) {
        String[] result = null;
        
        // A null array gives null rather than an empty array. Each element may expand into several
        // values, all appended in order.
        if (strings != null) {
            List<String> values = new ArrayList<String>();
            
            for (String s : strings) {
                Collections.addAll(values, resolveMultiValue(s, separatorPattern));
            }
            
            result = values.toArray(new String[values.size()]);
        }
        
        return result;
    }
    
    public static String[] resolveMultiValue(String string, String separatorPattern) {
        return getInstance().doResolveMultiValue(string, separatorPattern);
    }
    
    public static String resolveForSourceConfig(String string, SourceConfig sourceConfig) {
        return resolveForSourceConfigAndProperties(string, sourceConfig, null);
    }
    
    public static String resolveForSourceConfigAndProperties(
            String string, 
            SourceConfig sourceConfig, 
            Map<String, String> propertyMap) {
        String result = null;
        
        LookupContext originalContext = LookupContext.getCurrent();
        boolean restoreContext = false;
        
        if (sourceConfig != null && sourceConfig.getBuildProfile() != null) {
            try {
                // Set up the information in the context for evaluating the source config
                BuildProfile buildProfile = sourceConfig.getBuildProfile(); 
                Workflow workflow = buildProfile.getWorkflow();
                Project project = workflow.getProject();
                
                LookupContext newContext = new LookupContext(project, workflow);
                
                if (sourceConfig instanceof TemplatedSourceConfig) {
                    TemplatedSourceConfig template = (TemplatedSourceConfig) sourceConfig;

                    // Add the plain values
                    for (SourceConfigProperty prop : template.getPropertyList()) {
                        newContext.setPropertyValue(prop.getName(), prop.getValue(), prop.isSecure());
                    }
                    
                    // Add the props from the propsheet
                    String sourcePropPrefix = "source/";
                    PropSheet propSheet = template.getPropSheet();
                    UBuildPropSheetResolver resolver = new UBuildPropSheetResolver();
                    Map<String, String> flatPropMap = propSheet.getFlatDereferencedPropMap(resolver);
                    for (Map.Entry<String, String> entry : flatPropMap.entrySet()) {
                        // Sheet values are exposed under a "source/" prefix and are never marked
                        // secure. A sheet key "url" is looked up as "source/url".
                        newContext.setPropertyValue(sourcePropPrefix + entry.getKey(), entry.getValue(), false);
                    }
                }
                
                // These entries are set after the template and source sheet values, so on a name
                // clash they are applied last.
                if (propertyMap != null && propertyMap.size() > 0) {
                    for (String prop : propertyMap.keySet()) {
                        newContext.setPropertyValue(prop, propertyMap.get(prop), false);
                    }
                }
                
                LookupContext.bind(newContext);
                restoreContext = true;
            } 
            catch (Exception e) {
                // On any failure the new context is not bound, and the string is still resolved
                // below against the original context.
                log.error("Error resolving string for source config " 
                        + sourceConfig.getName() + " [" + sourceConfig.getId() + "]", e);
            }
        }
        
        // Resolve with the source config values passed in
        try {
            result = getInstance().doResolve(string);
        }
        finally {
            // The original context is rebound only when a new one was bound, so the caller's context
            // is in place again after resolution.
            if (restoreContext) {
                LookupContext.bind(originalContext);
            }
        }
        
        return result;
    }
    
    public static String resolveForIntegration(String propName, String propSheetId) {
        String result = null;
        
        if (StringUtils.isNotBlank(propSheetId)) {
            // A non-blank id that is not a UUID makes UUID.fromString throw
            // IllegalArgumentException.
            result = resolveForIntegration(propName, UUID.fromString(propSheetId));
        }
        
        return result;
    }
    
    public static String resolveForIntegration(String propName, UUID propSheetId) {
        String result = null;
        
        if (propSheetId != null) {
            // Get the property value
            PropSheet propSheet = PropSheetFactoryRegistry.getFactory().getPropSheetForId(propSheetId);
            String value = propSheet.getPropValue(propName);
            
            // If empty, get the default value
            if (StringUtils.isBlank(value)) {
                PropSheetDef propSheetDef = propSheet.getPropSheetDef();
                PropDef propDef = propSheetDef.getPropDef(propName);
                value = propDef.getDefaultValue();
            }
            
            // Resolve
            result = getInstance().doResolve(value);
        }
        
        return result;
    }
    
    /**
     * Resolves the array elements in place. A null or empty array is left untouched.
     */
    public static void resolve(String[] sArray) {
        if (sArray != null && sArray.length > 0) {
            for (int s = 0; s < sArray.length; s++) {
                sArray[s] = getInstance().doResolve(sArray[s]);
            }
        }
    }
    
    public static void resolve(String[][] sArray) {
        if (sArray != null && sArray.length > 0) {
            for (int i = 0; i < sArray.length; i++) {
                if (sArray[i] != null && sArray[i].length > 0) {
                    for (int j = 0; j < sArray[i].length; j++) {
                        sArray[i][j] = resolve(sArray[i][j]);
                    }
                }
            }
        }
    }
    
    public static boolean resolveBool(String string) {
        // Only a resolved value equal to "true", ignoring case, counts as true. Null and any other
        // text give false.
        return "true".equalsIgnoreCase(getInstance().doResolve(string));
    }

    /**
     * Resolve a given string with variables
     * @param s
     * @return the resolved string, or null if the resolved string equals the provided string;
     *     the provided string itself if it has no parameters
     */
    public static String resolveToNull(String s) {
        String result;
        
        if (isParameterized(s)) {
            String testResult = resolve(s);
            
            // A parameterized string that resolves to itself, meaning none of its tokens resolved,
            // gives null. For example, "${unknown}" gives null, while "plain" is returned as is.
            if (s != null && !s.equals(testResult)) {
                result = testResult;
            }
            else {
                result = null;
            }
        }
        else {
            result = s;
        }
        
        return result;
    }
    
    /**
     * @param s The string to test
     * @return true if the string has parameters, false otherwise
     */
    public static boolean isParameterized(String s) {
        boolean isParameterized = false;
        
        if (s != null && s.length() > 0) {
            isParameterized = tokenPattern.matcher(s).find();
        }
        
        return isParameterized;
    }
    
    /**
     * @param rawString The string to test
     * @return the parameters found, or an empty Set
     */
    public static Set<String> getParametersIn(String rawString) {
        Set<String> parameters = new HashSet<String>();
        
        if (rawString != null && rawString.length() > 0) {
            Matcher matcher = tokenPattern.matcher(rawString);
            
            while (matcher.find()) {
                // The set holds whole "${...}" tokens, braces included, and a repeated parameter
                // appears once.
                String rawVarName = matcher.group();
                parameters.add(rawVarName);
            }
        }
        
        return parameters;
    }
    
    /**
     * Removes all portions of the string that match the '${...}' pattern.
     * @param s A string to strip.
     * @return The provided string with embedded '${...}' portions removed, or null if the
     *     provided string is null.
     */
    public static String stripParameters(String s) {
        // Get the string with all variables now ${}
        // Not using String.replaceAll because it does not support Pattern.DOTALL
        return s == null ? null
                : collapseParameters(s).replace("${}", "");
    }
    
    /**
     * @param s A string to collapse.
     * @return The provided string with all instances of '${...}' replaced with '${}', or null if
     *     the provided string is null.
     */
    public static String collapseParameters(String s) {
        // The '$' must be escaped in the replacement string
        return s == null ? null
                : tokenPattern.matcher(s).replaceAll("\\${}");
    }
    
    /**
     * Gets all of the secure property values across the context of the current runtime.
     * @return A set of the secure property values (non-null).
     */
    public static Set<String> getSecurePropertyValues() {
        return getInstance().findSecurePropertyValues();
    }
    
    
    /**
     * Constructor
     */
    public ParameterResolver() {
        this(PropertyEvaluator.getInstance(), ScriptEvaluator.getInstance());
    }
    
    /**
     * Constructor
     * @param propertyEvaluator
     * @param scriptEvaluator
     */
    protected ParameterResolver(PropertyEvaluator propertyEvaluator, ScriptEvaluator scriptEvaluator) {
        this.propertyEvaluator = propertyEvaluator;
        this.scriptEvaluator = scriptEvaluator;
    }
    
    /**
     * Resolves a string.
     * 
     * @param string The string to resolve.
     * @return The resolved string.
     */
    protected String doResolve(String string) {
        String result = string;
        
        // set up a regex matcher
        Matcher matcher = tokenPattern.matcher("");
        
        // track resolved strings to catch loops
        Set<String> history = new HashSet<String>();
        
        // replace the variables
        while (result != null && history.add(result) && history.size() < MAX_TRIES) {
            
            try {
                // using the cached matcher here
                matcher.reset(result);
                
                // StringBuffer because that's what appendReplacement wants.
                StringBuffer sb = new StringBuffer();
                
                while (matcher.find()) {
                    String rawVarName = matcher.group();
                    
                    log.trace("doResolve() varName: " + rawVarName);
                    
                    // try to find as property value
                    String value = propertyEvaluator.evaluateExpression(rawVarName);
                    
                    if (value == null) {
                        // try to find as a script
                        Object scriptResult = scriptEvaluator
                                .doEvaluate(rawVarName, null);
                        
                        if (scriptResult != null) {
                            if (scriptResult instanceof Date) {
                                // Date script results are formatted with DATE_FORMAT. Every other
                                // non-null result goes through String.valueOf.
                                synchronized (DATE_FORMAT) {
                                    value = DATE_FORMAT.format(scriptResult);
                                }
                            }
                            else {
                                value = String.valueOf(scriptResult);
                            }
                        }
                    }
                    
                    // An unresolvable token is put back unchanged. This lets the outer loop reach
                    // a fixed point instead of spinning, and it leaves the "${...}" text in the
                    // result.
                    if (value == null) {
                        // hook for undefined properties here
                        value = rawVarName;
                    }
                    
                    // quoteReplacement is needed because a value containing '$' or '\' would
                    // otherwise be read as a group reference or an escape by appendReplacement.
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
                }
                matcher.appendTail(sb);
                result = sb.toString();
            }
            catch (StackOverflowError e) {
                if (log.isDebugEnabled()) {
                    log.debug(e, e);
                }
                // Matching a long token body can recurse deeply inside the regex engine. The Error
                // is turned into a RuntimeException so callers see an ordinary exception.
                throw new RuntimeException(
                        "Stack overflow matching during parameter resolution");
            }
        }
        
        // The loop ended on the cap rather than on a fixed point, so the result may still contain
        // unresolved tokens.
        if (history.size() >= MAX_TRIES) {
            // the partly resolved result may contain secure values, so it is not logged
            log.warn("Resolving " + string + " hit the max attempts.");
        }
        
        return result;
    }
    
    protected String[] doResolveMultiValue(String value, String separatorPattern) {
        List<String> values = new ArrayList<String>();
        
        // Add the initial value
        values.add(value);
        
        for (int i = 0; i < values.size(); i++) {
            // Get and resolve the current value
            String currentValue = values.get(i);
            String resolvedValue = doResolve(currentValue);
            
            // Don't do anything if the value was unchanged by resolution
            if (!currentValue.equals(resolvedValue)) {
                // Tokenize the resolved value
                List<String> currentValues = tokenize(resolvedValue, separatorPattern);
                
                // With zero or one token the untrimmed resolved value is stored. For example, " x
                // " stays " x ", and an all-blank result is kept as is rather than dropped.
                if (currentValues.size() > 1) {
                    // If multiple values found while tokenizing, put all values at 
                    // current index and remove the original value
                    values.remove(i);
                    values.addAll(i, currentValues);
                    
                    // Skip past the values that we added
                    i += currentValues.size();
                }
                else {
                    // One value found, replace the original value with the resolved value
                    values.set(i, resolvedValue);
                }
            }
        }
        
        // Convert to string[]
        return values.toArray(new String[values.size()]);
    }
    
    protected List<String> tokenize(String s, String separatorPattern) {
        List<String> values = new ArrayList<String>();
        
        if (s != null) {
            // separatorPattern is a set of single delimiter characters, not a regex. With "\r\n",
            // "a\r\n\r\nb" gives ["a", "b"], because blank tokens are dropped after trimming.
            StringTokenizer tokenizer = new StringTokenizer(s, separatorPattern);
            
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                
                // Trim any whitespace but return null if we end up with an empty string
                token = StringUtils.trimToNull(token);
                
                if (token != null) {
                    values.add(token);
                }
            }
        }
        
        return values;
    }
    
    /**
     * Gets all of the secure property values across the context of the current runtime.
     * @return A set of the secure property values (non-null).
     */
    protected Set<String> findSecurePropertyValues() {
        Set<String> secureValues = new HashSet<String>();
        
        // Get properties from Agent
        Agent agent = AgentHelper.getCurrent();
        findSecurePropertyValues(agent, secureValues);
        
        // Get properties from ServerSettings
        try {
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            findSecurePropertyValues(settings, secureValues);
        }
        catch (PersistenceException e) {
            log.error("Error restoring ServerSettings", e);
        }
        
        // An AgentPool holds no properties, so it has no secure values to add.
        
        // Get properties from Project
        Project project = ProjectLookup.getCurrent();
        findSecurePropertyValues(project, secureValues);
        
        // Get properties from BuildLife and BuildRequest
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        if (buildLife != null) {
            // Get BuildLife properties
            BuildRequest request = buildLife.getOriginatingWorkflow().getRequest();
            findSecurePropertyValues(request, secureValues);
            findSecurePropertyValues(buildLife, secureValues);
        }
        BuildRequest currentRequest = BuildRequestLookup.getCurrent();
        findSecurePropertyValues(currentRequest, secureValues);
        
        // Get properties from the current StepTrace
        StepTrace stepTrace = StepTraceLookup.getCurrent();
        findSecurePropertyValues(stepTrace, secureValues);
        
        // Remove empty values; don't want everything resolved to blank
        secureValues.remove(null);
        secureValues.remove("");
        
        // Return the secure values
        return secureValues;
    }
    
    private void findSecurePropertyValues(
            PropertyValueHolder<? extends PropertyValue> propertyValueHolder, 
            Set<String> secureValues) {
        
        if (propertyValueHolder != null) {
            for (String propName : propertyValueHolder.getPropertyNames()) {
                PropertyValue propertyValue = propertyValueHolder.getPropertyValue(propName);
                
                if (propertyValue != null && propertyValue.isSecure()) {
                    secureValues.add(propertyValue.getValue());
                }
            }
        }
    }
    
    private void findSecurePropertyValues(
            PropertyHolder<? extends Property> propertyHolder, 
            Set<String> secureValues) {
        
        if (propertyHolder != null) {
            for (Property property : propertyHolder.getPropertyList()) {
                if (property != null && property.isSecure()) {
                    secureValues.add(property.getValue());
                }
            }
        }
    }
    
    /**
     * Takes the last entry of the job trace's step array as the current step. Returns null when
     * there is no job trace or no steps.
     */
    private StepTrace getCurrentStepTrace() {
        StepTrace currentStepTrace = null;
        
        JobTrace currentJobTrace = JobTraceLookup.getCurrent();
        if (currentJobTrace != null) {
            StepTrace[] stepTraces = currentJobTrace.getStepTraceArray();
            if (stepTraces != null && stepTraces.length > 0) {
                // The last element is treated as the current step.
                currentStepTrace = stepTraces[stepTraces.length - 1];
            }
        }
        
        return currentStepTrace;
    }
}
