package com.torrotix.ubuild.runtime.scripting;

import com.torrotix.ubuild.command.EnvironmentVariable;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentPropertyValue;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.prop.ProjectProperty;
import com.torrotix.ubuild.domain.property.CascadablePropertyValue;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.property.PropertyHolder;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.template.TemplatedSourceConfig;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowProperty;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateProperty;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.helpers.AgentHelper;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildRequestLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.JobTraceLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.ProjectLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.SourceConfigLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.WorkflowLookup;
import com.torrotix.ubuild.scripting.Scripting;
import com.torrotix.ubuild.scripting.wrappers.AgentWrapper;
import com.torrotix.ubuild.scripting.wrappers.BuildLifeWrapper;
import com.torrotix.ubuild.scripting.wrappers.BuildRequestWrapper;
import com.torrotix.ubuild.scripting.wrappers.JobTraceWrapper;
import com.torrotix.ubuild.scripting.wrappers.ProcessWrapper;
import com.torrotix.ubuild.scripting.wrappers.ProjectWrapper;
import com.torrotix.ubuild.scripting.wrappers.SourceConfigWrapper;
import com.torrotix.ubuild.scripting.wrappers.StepTraceWrapper;
import com.torrotix.ubuild.scripting.wrappers.TimeUnit;
import com.torrotix.ubuild.scripting.wrappers.WorkflowCaseWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jxpath.ClassFunctions;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Evaluates ${variable} type property expressions
 */
public class PropertyEvaluator {
    
    private final static Logger log = Logger.getLogger(PropertyEvaluator.class.getName());
    
    /**
     * Every static entry point builds a new instance, so nothing is kept between calls.
     */
    protected static PropertyEvaluator getInstance() {
        return new PropertyEvaluator();
    }
    
    public static String evaluate(String propertyString) {
        return getInstance().evaluateExpression(propertyString);
    }
    
    public static void evaluate(String[] propertyStringArray) {
        if (propertyStringArray != null && propertyStringArray.length > 0) {
            for (int p = 0; p < propertyStringArray.length; p++) {
                // The array is updated in place. Entries that are not whole expressions, including
                // nulls, become null.
                propertyStringArray[p] = evaluate(propertyStringArray[p]);
            }
        }
    }
    
    public static String resolve(String propName) {
        return getInstance().resolveName(propName);
    }
    
    public static Set<EnvironmentVariable> collectEnvironmentVariables() {
        return getInstance().getEnvironmentVariables();
    }

    public static String getPropertyNameFromExpression(String expression) {
        // Takes everything after the first colon, up to but not including the last character, so
        // "${p:build.num}" gives "build.num". With no colon, indexOf gives -1 and the text from
        // index 0 is kept, minus the last character. The argument must be non-null and at least
        // one character long.
        return expression.substring(expression.indexOf(":") + 1, expression.length() - 1);
    }

    /**
     * Check whether this is a property expression and resolve it
     * 
     * @param propertyExpression A string that may, or may not, be in the format of a property expression
     * @return The resolved value of the property expression, or null if this is not a property expression
     *     or a plain ${NAME} expression can not be resolved; unresolved ${p:NAME} and ${a:NAME} expressions
     *     are returned as given, unresolved optional (?:) expressions become an empty string
     *     
     *     <pre>
     *  ${property:NAME}            = Resolve a process property
     *  ${p:NAME}                   = Resolve a process property
     *  ${agent:NAME}               = Resolve an agent property
     *  ${a:NAME}                   = Resolve an agent property
     *  ${NAME}                     = Resolve a context, agent or system property
     *    </pre>
     */
    public String evaluateExpression(String propertyExpression) {
        String result = null;
        // Only a whole-string expression is evaluated. Text around an expression, as in "a${p:x}",
        // is not expanded, and any non-expression input gives null.
        if (propertyExpression != null && propertyExpression.startsWith("${") && propertyExpression.endsWith("}")) {
        	// The branches rely on distinct prefixes: "${p?:" does not start with "${p:", so
        	// optional forms are never taken by the required branches.
        	if(propertyExpression.startsWith("${property:") || propertyExpression.startsWith("${p:")) {
        		// The regex matches a backslash followed by "}" and drops the backslash, so
        		// "${p:a\}b}" looks up the name "a}b". Every branch below applies the same
        		// unescaping.
        		String propName = getPropertyNameFromExpression(propertyExpression).replaceAll("\\\\[}]", "}");
        		result = resolveName(propName);
        		if(result == null) {
        			result = propertyExpression;
        		}
			}
        	else if(propertyExpression.startsWith("${property?:") || propertyExpression.startsWith("${p?:")) {
        		String propName = getPropertyNameFromExpression(propertyExpression).replaceAll("\\\\[}]", "}");
        		result = resolveName(propName);
        		if(result == null) {
        			result = "";
        		}
			}
        	else if(propertyExpression.startsWith("${agent:") || propertyExpression.startsWith("${a:")) {
        		String propName = getPropertyNameFromExpression(propertyExpression).replaceAll("\\\\[}]", "}");
				// getAgentPropertyValue passes a null value through as null. An agent property
				// that exists with no value therefore leaves the expression unchanged here, while
				// the plain ${NAME} path returns "" for it.
				result = getAgentPropertyValue(null, propName);
				if(result == null) {
					result = propertyExpression;
				}
			}
        	else if(propertyExpression.startsWith("${agent?:") || propertyExpression.startsWith("${a?:") || propertyExpression.startsWith("${?:")) {
        		// The bare "${?:NAME}" form is treated as an optional agent lookup, not a process
        		// one.
        		String propName = getPropertyNameFromExpression(propertyExpression).replaceAll("\\\\[}]", "}");
        		result = getAgentPropertyValue(null, propName);
        		if(result == null) {
        			result = "";
        		}
			}
        	else {
	            // Strips "${" and "}", so "${build.num}" gives "build.num". A plain name is looked
	            // up only in the context, the agent and system properties, not in the scopes of
	            // resolveName. When none has it, the result is null.
	            String propName = propertyExpression.substring(2, propertyExpression.length() - 1).replaceAll("\\\\[}]", "}");
	            if (StringUtils.isBlank(propName)) {
	                // do not evaluate an empty expression
	                result = propertyExpression;
	            } else {
		            result = resolveContextProperty(propName);
		            
		            // see if it is an agent property
		            if (result == null) {
		                result = resolveAgentProperty(null, propName);
		            }
		            
		            // see if it is a system property
		            if (result == null) {
		                result = resolveSystemProperty(propName);
		            }
	            }
        	}
            
            if (log.isDebugEnabled()) {
                log.debug("Resolved property: " + propertyExpression + " To: " + result);
            }
        }
        
        return result;
    }
    
    /**
     * Given an array of property expressions, resolve them if they are the right format
     * 
     * @param propertyExpressions An array of strings that may, or may not, be property expressions;
     *  each entry is replaced by its evaluated value
     * @see #evaluateExpression(String)
     */
    public void evaluateExpressions(String[] propertyExpressions) {
        if (propertyExpressions != null && propertyExpressions.length > 0) {
            for (int p = 0; p < propertyExpressions.length; p++) {
                // Calls the static evaluate, which uses a fresh instance rather than this one, so
                // overrides on a subclass instance do not apply here.
                propertyExpressions[p] = evaluate(propertyExpressions[p]);
            }
        }
    }
    
    protected Set<EnvironmentVariable> getEnvironmentVariables() {
        Set<EnvironmentVariable> result = new LinkedHashSet<EnvironmentVariable>();
        
        // get the all property values, and find the environment variables
        for (Map.Entry<String, String> entry : getAllPropertyValues().entrySet()) {
            String name = entry.getKey();
            // Because values come from getAllPropertyValues, the most specific scope supplies each
            // name. Different names that map to the same variable, such as "env/PATH" and
            // "x.env/PATH", are both offered to the set.
            if (isPropertyEnvironmentVariable(name)) {
                String envVarName = getPropertyEnvironmentVariableName(name);
                result.add(new EnvironmentVariable(envVarName, entry.getValue()));
            }
        }
        
        // add the values kept in property value groups
        result.addAll(getEnvironmentVariablesFromPropertyValueGroups());
        
        // Callers get a read-only view; its order follows getAllPropertyValues.
        return Collections.unmodifiableSet(result);
    }
    
    /**
     * get the environment variables from values that are kept separately
     * 
     * @return a set of environment variables
     */
    protected Set<EnvironmentVariable> getEnvironmentVariablesFromPropertyValueGroups() {
        Set<EnvironmentVariable> result = new LinkedHashSet<EnvironmentVariable>();
        
        ProjectLookup.getCurrent();
        
        return Collections.unmodifiableSet(result);
    }
    
    protected boolean isPropertyEnvironmentVariable(String name) {
        // indexOf > 0 needs at least one character before ".env/", so "build.env/PATH" matches but
        // ".env/PATH" does not.
        return name != null && (name.startsWith("env/") || name.indexOf(".env/") > 0);
    }
    
    protected String getPropertyEnvironmentVariableName(String name) {
        String envVarName = null;
        if (name.startsWith("env/")) {
            envVarName = name.substring("env/".length());
        }
        else if (name.indexOf(".env/") > 0) {
            // "build.env/PATH" yields "PATH". If ".env/" occurs more than once, everything after
            // the first occurrence is kept.
            envVarName = name.substring(name.indexOf(".env/") + ".env/".length());
        }
        return envVarName;
    }
    
    /**
     * Resolve a property of the current agent
     * 
     * @param wrappers A map that receives the agent wrapper, may be null
     * @param propName - the name of the property
     * @return the property value, an empty string if the value is null, or null if there is no such property
     */
    protected String resolveAgentProperty(Map<String, Object> wrappers, String propName) {
        String result = null;
        Agent agent = getCurrentAgent();
        
        if (wrappers != null) {
            // The agent wrapper is registered even when no agent is current.
            wrappers.put("agent", new AgentWrapper(agent, null));
        }
        
        if (agent != null) {
            // A property that exists with a null value resolves to "", so the caller stops looking
            // further.
            AgentPropertyValue agentPropValue = agent.getPropertyValue(propName);
            if (agentPropValue != null) {
                result = agentPropValue.getValue();
                if (result == null) {
                    result = "";
                }
            }
        }
        
        return result;
    }
    
    protected String getAgentPropertyValue(Map<String, Object> wrappers, String propName) {
        String result = null;
        Agent agent = getCurrentAgent();
        
        if (wrappers != null) {
            wrappers.put("agent", new AgentWrapper(agent, null));
        }
        
        if (agent != null) {
            PropertyValue propValue = agent.getPropertyValue(propName);
            if (propValue != null) {
                result = propValue.getValue();
            }
        }
        
        return result;
    }
    
    protected Agent getCurrentAgent() {
        Agent result = null;
        
        result = AgentHelper.getCurrent();
        
        return result;
    }
    
    public String resolveName(String propName) {
        if (propName == null) {
            return null;
        }
        
        // trim the property name of whitespace
        propName = propName.trim();
        
        if (propName.length() == 0) {
            return null;
        }
        
        Map<String, Object> wrappers = new HashMap<String, Object>();
        
        // first try the context
        String result = resolveContextProperty(propName);
        
        // Without a current unit of work only the context and system properties are consulted; the
        // persistent scopes and XPath are skipped.
        boolean uowPresent = UnitOfWork.hasCurrent();
        
        if (uowPresent) {
            // step
            if (result == null) {
                result = resolveStepProperty(wrappers, propName);
            }
                
            // job
            if (result == null) {
                result = resolveJobProperty(wrappers, propName);
            }
            
            // request
            if (result == null) {
                result = resolveBuildRequestProperty(wrappers, propName);
            }
            
            // source config
            if (result == null) {
                result = resolveSourceConfigProperty(wrappers, propName);
            }
            
            // process
            if (result == null) {
                result = resolveWorkflowProperty(wrappers, propName);
            }

            // buildlife
            if (result == null) {
                result = resolveBuildLifeProperty(wrappers, propName);
            }
            
            // originating request
            if (result == null) {
                result = resolveOriginatingRequestProperty(wrappers, propName);
            }
            
            // project
            if (result == null) {
                result = resolveProjectProperty(wrappers, propName);
            }
            
            // server
            if (result == null) {
                result = resolveServerProperty(propName);
            }
        }
        
        // next try system properties
        if (result == null) {
            result = resolveSystemProperty(propName);
        }
        
        // lastly, try XPath
        if (uowPresent && result == null) {
            result = resolveXPath(propName, wrappers);
        }
        
        return result;
    }

    /**
     * @param expression - a JXPath expression
     * @param wrappers a map of wrappers to be added to the expression
     * @return the comma separated values of the expression, or null if it can't be resolved
     */
    protected String resolveXPath(String expression, Map<String, Object> wrappers) {
        String resolvedValue = null;
        
        // add the default scripting bindings
        Scripting.addDefaultScriptingBindings(wrappers);
        
        // create the xpath context
        JXPathContext context = JXPathContext.newContext(wrappers);
        // Methods of XPathFunctions can be called in expressions with the "fn" prefix.
        context.setFunctions(new ClassFunctions(XPathFunctions.class, "fn"));
        context.setLenient(true);
        
        // Any runtime failure during evaluation, such as a malformed expression, is swallowed and
        // yields null.
        try {
            StringBuilder sb = new StringBuilder();
            // The context is lenient, so a path that does not exist yields no values instead of
            // throwing.
            Iterator valueItr = context.iterate(expression);
            while (valueItr.hasNext()) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                
                // Several matches are joined with commas, so nodes "a" and "b" give "a,b". A null
                // node becomes the text "null".
                sb.append(String.valueOf(valueItr.next()));
            }

            // No matches give null rather than "", so the caller treats the name as unresolved.
            if (sb.length() > 0) {
                resolvedValue = sb.toString();
            }
        }
        catch (RuntimeException e) { }
 
        return resolvedValue;
    }
    
    protected void addDefaultWrappers(Map<String, Object> wrappers) {
        wrappers.put("now", new Date());
        wrappers.put("TimeUnit", new TimeUnit());
    }
    
    /**
     * @param propName - the name of the property
     * @return the context property value or null
     */
    protected String resolveContextProperty(String propName) {
        LookupContext context = LookupContext.getCurrent();
        String result = null;
        
        if (context != null) {
            // A key that is present with a null value counts as found and gives "". A value that
            // is not a String is ignored, and the lookup falls through to the context's property
            // values.
            if (context.containsValue(propName)) {
                Object contextValue = context.getValue(propName);
                if (contextValue == null) {
                    result = "";
                }
                else if (contextValue instanceof String) {
                    result = (String) contextValue;
                }
            }
            
            // now check the property values
            if (result == null) {
                result = resolvePropertyValueHolderProperty(context, propName);
            }
        }
        
        return result;
    }
    
    /**
     * @param wrappers a map of wrappers to be added to the expression
     * @param propName - the name of the property
     * @return the step property value or null
     */
    protected String resolveStepProperty(Map<String, Object> wrappers, String propName) {
        propName = propName.trim();

        StepTrace currentStepTrace = getCurrentStepTrace();
        // wrappers must be non-null. The step wrapper is registered even when there is no current
        // step.
        wrappers.put("step", new StepTraceWrapper(currentStepTrace));
        
        // check for a property trace
        String result = null;
        if (currentStepTrace != null && currentStepTrace.hasPropertyValue(propName)) {
            result = currentStepTrace.getPropertyValue(propName).getValue();
            if (result == null) {
                result = "";
            }
        }
        
        return result;
    }
    
    /**
     * @param wrappers a map of wrappers to be added to the expression
     * @param propName - the name of the property
     * @return the build request property value or null
     */
    protected String resolveBuildRequestProperty(Map<String, Object> wrappers, String propName) {
        BuildRequest currentRequest = BuildRequestLookup.getCurrent();
        wrappers.put("request", new BuildRequestWrapper(currentRequest));
        
        propName = propName.trim();
        
        // see if it is a build request property
        return resolvePropertyValueHolderProperty(currentRequest, propName);
    }
    
    /**
     * @param wrappers a map of wrappers to be added to the expression
     * @param propName - the name of the property
     * 
     * @return the process property value or null
     */
    protected String resolveWorkflowProperty(Map<String, Object> wrappers, String propName) {
        String result = null;
        if (propName != null) {
            Workflow workflow = WorkflowLookup.getCurrent();
            wrappers.put("process", new ProcessWrapper(workflow));
            
            if (workflow != null) {
                propName = propName.trim();
                
                // First check for a PropertyValue
                PropertyValue propValue = workflow.getPropertyValue(propName);
                
                // Check for a defined Property
                if (propValue == null) {
                    WorkflowProperty workflowProperty = workflow.getProperty(propName);
                    if (workflowProperty != null) {
                        propValue = workflowProperty.getPropertyValue();
                    }
                }
                
                // Check for a defined Template parameter
                if (propValue == null) {
                    WorkflowTemplate template = workflow.getTemplate();
                    WorkflowTemplateProperty property = template.getProperty(propName);
                    if (property != null) {
                        propValue = property.getPropertyValue();
                    }
                }
                
                if (propValue != null) {
                    result = propValue.getValue();
                    if (result == null) {
                        result = "";
                    }
                }
                
                if (propValue != null) {
                    result = propValue.getValue();
                    if (result == null) {
                        result = "";
                    }
                }
            }
        }
        
        // no property or property value was found
        return result;
    }
    
    /**
     * @param wrappers a map of wrappers to be added to the expression
     * @param propName - the name of the property
     * 
     * @return the source config property value or null
     */
    protected String resolveSourceConfigProperty(Map<String, Object> wrappers, String propName) {
        String result = null;
        if (propName != null) {
            SourceConfig sourceConfig = SourceConfigLookup.getCurrent();
            wrappers.put("sourceConfig", new SourceConfigWrapper(sourceConfig));
            
            // Only templated source configs are searched. Any other kind, or none, yields null,
            // though its wrapper is still registered.
            if (sourceConfig instanceof TemplatedSourceConfig) {
                TemplatedSourceConfig templatedSourceConfig = (TemplatedSourceConfig) sourceConfig;
                
                propName = propName.trim();
                
                // check for a defined Template parameter
                Property property = templatedSourceConfig.getProperty(propName);
                if (property != null) {
                    result = property.getValue();
                    if (result == null) {
                        result = "";
                    }
                }
            }
        }
        
        // no property or property value was found
        return result;
    }
    
    /**
     * @param wrappers a map of wrappers to be added to the expression
     * @param propName - the name of the property
     * 
     * @return the request property value or null
     */
    protected String resolveOriginatingRequestProperty(Map<String, Object> wrappers, String propName) {
        String result = null;
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        // Registers the same "buildlife" key that resolveBuildLifeProperty already set earlier in
        // the chain.
        wrappers.put("buildlife", new BuildLifeWrapper(buildLife));
        
        if (buildLife != null) {
            WorkflowCase originatingCase = buildLife.getOriginatingWorkflow();
            // The originatingProcess and originatingRequest wrappers exist only when there is a
            // build life, and for the request also an originating case.
            wrappers.put("originatingProcess", new WorkflowCaseWrapper(originatingCase));
            
            propName = propName.trim();
            
            if (originatingCase != null) {
                BuildRequest request = originatingCase.getRequest();
                wrappers.put("originatingRequest", new BuildRequestWrapper(request));
                
                result = resolvePropertyValueHolderProperty(request, propName);
            }
        }
        
        return result;
    }
    
    /**
     * @param wrappers a map of wrappers to be added to the expression
     * @param propName - the name of the property
     * 
     * @return the build life property value or null
     */
    protected String resolveBuildLifeProperty(Map<String, Object> wrappers, String propName) {
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        wrappers.put("buildlife", new BuildLifeWrapper(buildLife));
        
        propName = propName.trim();
        return resolvePropertyValueHolderProperty(buildLife, propName);
    }
    
    /**
     * Looks up a job property from the current thread
     * 
     * @param wrappers a map of wrappers to be added to the expression
     * @param propName - the name of the property
     * 
     * @return the job property value or null
     */
    protected String resolveJobProperty(Map<String, Object> wrappers, String propName) {
        String result = null;
        JobTrace currentJobTrace = JobTraceLookup.getCurrent();
        wrappers.put("job", new JobTraceWrapper(currentJobTrace));
        
        propName = propName.trim();
        if (currentJobTrace != null && currentJobTrace.hasProperty(propName)) {
            result = currentJobTrace.getProperty(propName);
            if (result == null) {
                result = "";
            }
        }
        return result;
        
    }
    
    /**
     * @param wrappers a map of wrappers to be added to the expression
     * @param propName - the name of the property
     * 
     * @return the project property value or null
     */
    protected String resolveProjectProperty(Map<String, Object> wrappers, String propName) {
        String result = null;
        Project project = ProjectLookup.getCurrent();
        wrappers.put("project", new ProjectWrapper(project));
        
        if (project != null) {
            result = resolvePropertyHolderProperty(project, propName);
            
            // check if we have an environment qualified property name
            if (propName.contains("/")) {
                int sep = propName.indexOf("/");
                propName.substring(0, sep);
                propName.substring(sep + 1);
            }
        }
        
        return result;
    }
    
    /**
     * @param propName - the name of the property
     * 
     * @return the server setting property value or null
     */
    protected String resolveServerProperty(String propName) {
        String result = null;
        
        ServerSettings settings;
        try {
            // A failed restore is rethrown unchecked. It aborts the whole resolution instead of
            // falling through to system properties.
            settings = ServerSettingsFactory.getInstance().restore();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        if (settings != null) {
            result = resolvePropertyHolderProperty(settings, propName);
        }
        
        return result;
    }
    
    /**
     * @param propName - the name of the property
     * 
     * @return the system property value or null
     */
    protected String resolveSystemProperty(String propName) {
        return System.getProperty(propName);
    }
    
    /**
     * @param propHolder - the component with the property
     * @param propName - the name of the property
     * 
     * @return the property value or null
     */
    protected String resolvePropertyHolderProperty(PropertyHolder<?> propHolder, String propName) {
        String result = null;
        // A declared property whose object is null gives null, while a property with a null value
        // gives "".
        if (propHolder != null && propHolder.hasProperty(propName)) {
            Property property = propHolder.getProperty(propName); 
            if (property != null) {
                result = property.getValue();
                if (result == null) {
                    result = "";
                }
            }
        }
        return result;
    }
    
    /**
     * @param propHolder - the component with the property
     * @param propName - the name of the property
     * 
     * @return the property value or null
     */
    protected String resolvePropertyValueHolderProperty(PropertyValueHolder<?> propHolder, String propName) {
        String result = null;
        // Unlike resolvePropertyHolderProperty, a declared name gives "" even when its value
        // object is null.
        if (propHolder != null && propHolder.hasPropertyValue(propName)) {
            PropertyValue propValue = propHolder.getPropertyValue(propName); 
            if (propValue != null) {
                result = propValue.getValue();
            }
            if (result == null) {
                result = "";
            }
        }
        return result;
    }
    
    /**
     * @return the current step trace
     */
    protected StepTrace getCurrentStepTrace() {
        StepTrace currentStepTrace = null;
        JobTrace currentJobTrace = JobTraceLookup.getCurrent();
        if (currentJobTrace != null) {
            StepTrace[] stepTraces = currentJobTrace.getStepTraceArray();
            if (stepTraces != null && stepTraces.length > 0) {
                // The last entry of the job's step trace array is taken as the current step.
                currentStepTrace = stepTraces[stepTraces.length - 1];
            }
        }
        return currentStepTrace;
    }
    
    /**
     * @return all property values from different contexts
     */
    protected Map<String, String> getAllPropertyValues() {
        List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
        
        createHashMap();
        LookupContext.getCurrent();
        
        // get the step values
        StepTrace currentStepTrace = getCurrentStepTrace();
        if (currentStepTrace != null) {
            Map<String, String> stepProperties = createHashMap();
            for (Map.Entry<String, PropertyValue> entry : currentStepTrace.getPropertyValueMap().entrySet()) {
                // Null values are stored as null entries, not turned into "" as the single-name
                // resolvers do.
                stepProperties.put(entry.getKey(), entry.getValue().getValue());
            }
            resultList.add(stepProperties);
        }
        
        // get the job properties
        JobTrace currentJobTrace = JobTraceLookup.getCurrent();
        if (currentJobTrace != null) {
            Map<String, String> jobProperties = createHashMap();
            for (String propName : currentJobTrace.getPropertyNames()) {
                jobProperties.put(propName, currentJobTrace.getProperty(propName));
            }
            resultList.add(jobProperties);
        }
        
        // get the build request values
        BuildRequest currentRequest = BuildRequestLookup.getCurrent();
        if (currentRequest != null) {
            Map<String, String> requestProperties = createHashMap();
            for (String propertyName : currentRequest.getPropertyNames()) {
                requestProperties.put(propertyName, currentRequest.getPropertyValue(propertyName).getValue());
            }
            resultList.add(requestProperties);
        }
        
        // get the process values
        Workflow workflow = WorkflowLookup.getCurrent();
        if (workflow != null) {
            Map<String, String> requestProperties = createHashMap();
            String[] propertyNames = workflow.getPropertyNames();
            for (String name : propertyNames) {
                // Only explicit process values are gathered here. resolveWorkflowProperty also
                // falls back to defined properties and template parameters.
                CascadablePropertyValue val = workflow.getPropertyValue(name);
                requestProperties.put(name, val.getValue());        
            }
            resultList.add(requestProperties);
        }
        
        // get the build life values
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        if (buildLife != null) {
            Map<String, String> requestProperties = createHashMap();
            for (String propertyName : buildLife.getPropertyNames()) {
                requestProperties.put(propertyName, buildLife.getPropertyValue(propertyName).getValue());
            }
            resultList.add(requestProperties);
        }
        
        // get the originating build request values
        if (buildLife != null) {
            WorkflowCase originatingCase = buildLife.getOriginatingWorkflow();
            if (originatingCase != null) {
                BuildRequest request = originatingCase.getRequest();
                Map<String, String> requestProperties = createHashMap();
                for (String propertyName : request.getPropertyNames()) {
                    requestProperties.put(propertyName, request.getPropertyValue(propertyName).getValue());
                }
                resultList.add(requestProperties);
            }
        }
        
        // get the project values
        Project project = ProjectLookup.getCurrent();
        
        if (project != null) {
            Map<String, String> requestProperties = createHashMap();
            
            for (ProjectProperty prop : project.getPropertyList()) {
                requestProperties.put(prop.getName(), prop.getValue());
            }
            
            resultList.add(requestProperties);
        }
        
        // get the server setting values
        ServerSettings settings;
        try {
            settings = ServerSettingsFactory.getInstance().restore();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        if (settings != null) {
            Map<String, String> requestProperties = createHashMap();
            
            for (Property prop : settings.getPropertyArray()) {
                requestProperties.put(prop.getName(), prop.getValue());
            }
            
            resultList.add(requestProperties);
        }
        
        // iterate backwards so that earlier contexts override later ones
        Map<String, String> result = new LinkedHashMap<String, String>(16, 0.75F, true);
        // The maps were added from the most specific scope (step) to the broadest (server).
        // Copying them in reverse lets earlier maps overwrite later ones, so a name set on both
        // the step and the project takes the step's value. The map is in access order, so
        // re-putting a key moves it to the end, and iteration follows the last scope that wrote
        // each name.
        ListIterator<Map<String, String>> itr = resultList.listIterator(resultList.size());
        while (itr.hasPrevious()) {
            result.putAll(itr.previous());
        }
        
        return result;
    }
    
    private <K, V> Map<K, V> createHashMap() {
        return new HashMap<K, V>();
    }
}
