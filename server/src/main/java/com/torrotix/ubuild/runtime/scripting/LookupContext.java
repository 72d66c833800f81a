/*
 * Holds a per-thread bag of build-related domain objects and named property values that lookups
 * can consult. Static methods keep one context per thread in a ThreadLocal: bind installs it,
 * getCurrent reads it, unbind clears it, and createContextIfNeeded installs a fresh one only when
 * none is bound. Constructors fill an object map from whatever domain object is at hand, and
 * several of them derive project, workflow, build life or request from it. Persistent entities are
 * stored as handles under the string key constants and dereferenced on each read, while step
 * config and step sequence are stored as raw objects. A separate map holds PropertyValue entries
 * by name.
 */
package com.torrotix.ubuild.runtime.scripting;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The lookup context tracks values and properties for the current thread
 * that may be useful when performing lookups.
 */
public class LookupContext implements PropertyValueHolder<PropertyValue> {
    /**
     * One slot per thread, so a context bound on one thread is invisible to others, and each
     * thread sees null until it calls bind itself.
     */
    private static ThreadLocal<LookupContext> thread2context =
        new ThreadLocal<LookupContext>();

    /**
     * Returns the context associated with the current thread.
     */
    public static LookupContext getCurrent() {
        // Returns null when nothing has been bound on this thread, or after unbind.
        LookupContext result = thread2context.get();

        return result;
    }

    /**
     * Associates the given context with the current thread.
     */
    public static void bind(LookupContext context) {
        // Replaces any context already bound on this thread without returning the old one.
        thread2context.set(context);
    }

    /**
     * Removes any context associated with the current thread.
     */
    public static void unbind() {
        thread2context.set(null);
    }

    /**
     * Creates a new context and binds it to this thread if there currently is
     * no context bound.
     * 
     * @return The newly created context if one was created, otherwise null.
     */
    public static LookupContext createContextIfNeeded() {
        // A null return means a context was already bound and this call changed nothing, so only
        // the caller that receives a non-null context created the binding.
        LookupContext context = null;
        if (getCurrent() == null) {
            context = new LookupContext();
            bind(context);
        }
        return context;
    }

    //**************************************************************************
    // CONSTANTS
    //**************************************************************************

    public static final String AGENT = "AGENT";

    /**
     * These strings are the keys into the object map used by the typed accessors; all but
     * STEP_CONFIG and STEP_SEQ are written as handles rather than as the entities themselves.
     */
    public static final String BUILD_LIFE = "BUILD_LIFE";

    public static final String BUILD_REQUEST = "BUILD_REQUEST";

    // note that getAgentPool() returns the value for this attribute
    public static final String ENVIRONMENT = "ENVIRONMENT";
    public static final String JOB_TRACE = "JOB_TRACE";
    public static final String PROJECT = "PROJECT";
    public static final String SOURCE_CONFIG = "SOURCE_CONFIG";
    public static final String STEP_CONFIG = "STEP_CONFIG";
    public static final String STEP_SEQ = "STEP_SEQ";
    public static final String STEP_TRACE = "STEP_TRACE";
    public static final String WORKFLOW = "WORKFLOW";
    public static final String WORKFLOW_CASE = "WORKFLOW_CASE";
    public static final String WORKFLOW_DEFINITION_JOB_CONFIG = "WORKFLOW_DEFINITION_JOB_CONFIG";

    //**************************************************************************
    // FIELDS
    //**************************************************************************

    private Map<String, Object> property2Value = new HashMap<>();

    /**
     * Named properties are kept apart from the object map, and setPropertyValue stores only
     * entries whose PropertyValue and inner value are both non-null.
     */
    private Map<String, PropertyValue> name2property = new HashMap<>();

    //**************************************************************************
    // CONSTRUCTORS
    //**************************************************************************

    public LookupContext() {}

    /**
     * A null case leaves request, build life, project and workflow unset, while the job config is
     * stored either way.
     */
    public LookupContext(WorkflowCase wcase,
            WorkflowDefinitionJobConfig config) {
        setWorkflowCase(wcase);
        if (wcase != null) {
            setBuildRequest(wcase.getRequest());
            setBuildLife(wcase.getBuildLife());
            setProject(wcase.getProject());
            setWorkflow(wcase.getWorkflow());
        }
        setWorkflowDefinitionJobConfig(config);
    }

    /**
     * Build life, project and workflow are all read from the request, so with a null request only
     * the request key is written.
     */
    public LookupContext(BuildRequest request) {
        setBuildRequest(request);
        if (request != null) {
            setBuildLife(request.getBuildLife());
            setProject(request.getProject());
            setWorkflow(request.getWorkflow());
            setAgentPool(null);
        }
    }

    /**
     * These constructors store only the arguments given and, unlike the request and case
     * constructors, derive nothing from them.
     */
    public LookupContext(Project project, Workflow workflow) {
        setProject(project);
        setWorkflow(workflow);
    }

    public LookupContext(Project project, Workflow workflow, BuildRequest request) {
        setProject(project);
        setWorkflow(workflow);
        setBuildRequest(request);
    }

    public LookupContext(Project project, Workflow workflow, BuildLife buildLife) {
        setProject(project);
        setWorkflow(workflow);
        setBuildLife(buildLife);
    }

    /**
     * The project is reached through the build life's profile, so a null buildLife or a null
     * profile raises a NullPointerException.
     */
    public LookupContext(BuildLife buildLife) {
        setProject(buildLife.getProfile().getProject());
        setBuildLife(buildLife);
    }

    public LookupContext(Agent agent) {
        // Writes the agent handle directly under AGENT, which is what setAgent would store through
        // setPersistent.
        setValue(AGENT, Handle.valueOf(agent));
    }

    /**
     * jobTrace must be non-null because its project is read first. Only a BuildLifeJobTrace
     * supplies build life, job config and workflow case, and workflow and request come from that
     * case, so for any other trace those stay null. The trailing values().remove(null) deletes at
     * most one null-valued entry, since Collection.remove drops only the first match.
     */
    public LookupContext(JobTrace jobTrace) {
        Project project = jobTrace.getProject();
        BuildLife buildLife = null;
        WorkflowDefinitionJobConfig workflowDefinitionJobConfig = null;
        WorkflowCase wcase = null;
        Workflow workflow = null;
        BuildRequest br = null;

        if (jobTrace instanceof BuildLifeJobTrace) {
            BuildLifeJobTrace bljt = (BuildLifeJobTrace) jobTrace;
            buildLife = bljt.getBuildLife();
            workflowDefinitionJobConfig = bljt.getWorkflowDefinitionJobConfig();
            wcase = bljt.getWorkflowCase();
        }
        if (wcase != null) {
            workflow = wcase.getWorkflow();
            br = wcase.getRequest();
        }

        setJobTrace(jobTrace);
        setWorkflowDefinitionJobConfig(workflowDefinitionJobConfig);
        setProject(project);
        setWorkflow(workflow);
        setWorkflowCase(wcase);
        setBuildLife(buildLife);
        setBuildRequest(br);

        // removes a null value, if any
        property2Value.values().remove(null);
    }

    //**************************************************************************
    // ACCESSORS
    //**************************************************************************
    public WorkflowCase getWorkflowCase() {
        // Typed getters read through getPersistent, so each call dereferences the stored handle
        // again instead of returning a cached entity.
        return getPersistent(WORKFLOW_CASE);
    }

    public void setWorkflowCase(WorkflowCase workflowCase) {
        setPersistent(WORKFLOW_CASE, workflowCase);
    }

    public Workflow getWorkflow() {
        return getPersistent(WORKFLOW);
    }

    public void setWorkflow(Workflow workflow) {
        setPersistent(WORKFLOW, workflow);
    }

    public BuildRequest getBuildRequest() {
        return getPersistent(BUILD_REQUEST);
    }

    public void setBuildRequest(BuildRequest buildRequest) {
        setPersistent(BUILD_REQUEST, buildRequest);
    }

    public BuildLife getBuildLife() {
        return getPersistent(BUILD_LIFE);
    }

    public void setBuildLife(BuildLife buildLife) {
        setPersistent(BUILD_LIFE, buildLife);
    }

    public Project getProject() {
        return getPersistent(PROJECT);
    }

    public void setProject(Project project) {
        setPersistent(PROJECT, project);
    }

    public JobTrace getJobTrace() {
        return getPersistent(JOB_TRACE);
    }

    public void setJobTrace(JobTrace jobTrace) {
        setPersistent(JOB_TRACE, jobTrace);
    }

    public StepTrace getStepTrace() {
        return getPersistent(STEP_TRACE);
    }

    public void setStepTrace(StepTrace stepTrace) {
        setPersistent(STEP_TRACE, stepTrace);
    }

    public StepConfig getStepConfig() {
        // STEP_CONFIG and STEP_SEQ hold raw objects, so these casts throw ClassCastException if
        // setValue stored another type under the key.
        return (StepConfig) getValue(STEP_CONFIG);
    }

    public void setStepConfig(StepConfig stepConfig) {
        setValue(STEP_CONFIG, stepConfig);
    }

    public Integer getStepSeq() {
        return (Integer) getValue(STEP_SEQ);
    }
    
    public void setStepSeq(Integer stepSeq) {
        setValue(STEP_SEQ, stepSeq);
    }

    public WorkflowDefinitionJobConfig getWorkflowDefinitionJobConfig() {
        return getPersistent(WORKFLOW_DEFINITION_JOB_CONFIG);
    }

    public void setWorkflowDefinitionJobConfig(
            WorkflowDefinitionJobConfig workflowDefinitionJobConfig) {
        setPersistent(WORKFLOW_DEFINITION_JOB_CONFIG,
                        workflowDefinitionJobConfig);
    }

    public Agent getAgent() {
        return getPersistent(AGENT);
    }

    public void setAgent(Agent agent) {
        setPersistent(AGENT, agent);
    }

    public AgentPool getAgentPool() {
        return getPersistent(ENVIRONMENT);
    }

    public void setAgentPool(AgentPool environment) {
        setPersistent(ENVIRONMENT, environment);
    }

    public boolean containsValue(String key) {
        // Checks only for the key; since setValue is the only method that puts entries and never
        // stores null, a present key maps to a non-null object.
        return property2Value.containsKey(key);
    }

    /**
     * Returns the value for the given key
     */
    public Object getValue(String key) {
        return property2Value.get(key);
    }

    public void setValue(String key, Object newValue) {
        // Null removes the key instead of storing null, so afterwards getValue returns null and
        // containsValue returns false for it.
        if (newValue == null) {
            property2Value.remove(key);
        }
        else {
            property2Value.put(key, newValue);
        }
    }

    protected void setPersistent(String key, Persistent p) {
        // Stores a Handle in place of the entity, and getPersistent reverses this on read.
        setValue(key, Handle.valueOf(p));
    }

    @SuppressWarnings("unchecked")
    protected <T extends Persistent> T getPersistent(String key) {
        // Values that are not handles, such as anything written through setValue directly, are
        // returned as they are. Because the cast is unchecked, a wrong type only fails as a
        // ClassCastException where the caller assigns the result.
        Object value = getValue(key);
        if (value instanceof Handle) {
            value = (Handle.class.cast(value)).dereference();
        }

        return (T) value;
    }

    @Override
    public void setPropertyValue(String name,
            PropertyValue value) {
        // Blank names are rejected as well; for example, a name of two spaces trims to length 0
        // and throws.
        if (name == null  ||  name.trim().length() == 0) {
            throw new IllegalArgumentException(
                    "Property names can not be empty or null");
        }

        PropertyValue oldValue = getPropertyValue(name);
        // Nothing changes when the new value equals the stored one. Otherwise a PropertyValue
        // whose inner value is null counts as a removal, so new PropertyValue(null, true) deletes
        // the entry instead of storing it.
        if (!ObjectUtil.isEqual(value, oldValue)) {
            if (value != null  &&  value.getValue() != null) {
                name2property.put(name, value);
            }
            else {
                name2property.remove(name);
            }
        }
    }

    @Override
    public void removePropertyValue(String name) {
        // Passing null goes through the removal branch of setPropertyValue, so a blank name still
        // throws here.
        setPropertyValue(name, null);
    }

    @Override
    public void setPropertyValue(String name, String value,
            boolean secure) {
        // Wraps the string with its secure flag, so a null string removes the property instead of
        // storing it.
        setPropertyValue(name, new PropertyValue(value, secure));
    }

    @Override
    public PropertyValue getPropertyValue(String name) {
        return name2property.get(name);
    }

    @Override
    public String[] getPropertyNames() {
        // Copies the names into a new array and sorts them in String natural order; for example,
        // {"b", "A", "a"} becomes ["A", "a", "b"], and an empty map gives an empty array.
        Set<String> keySet = name2property.keySet();
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        Arrays.sort(result);

        return result;
    }

    @Override
    public boolean hasPropertyValue(String name) {
        // Returns true only for stored entries, which setPropertyValue guarantees hold a non-null
        // inner value.
        return getPropertyValue(name) != null;
    }

    public SourceConfig getSourceConfig() {
        // Source config uses the same handle-based storage as the other persistent accessors, so
        // it is dereferenced on every read.
        return getPersistent(SOURCE_CONFIG);
    }

    public void setSourceConfig(SourceConfig sourceConfig) {
        setPersistent(SOURCE_CONFIG, sourceConfig);
    }
}
