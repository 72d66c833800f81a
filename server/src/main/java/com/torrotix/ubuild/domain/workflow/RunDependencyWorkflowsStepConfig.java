/*
 * Holds the settings for a step that runs dependency processes: a target workflow name, a set of
 * name-to-value properties, an execution strategy and two flags. buildStep turns this config into
 * a RunDependencyWorkflowsStep, and duplicate makes an independent copy. Mutators call setDirty so
 * that changes are tracked. The strategy is limited to three string constants, and queueing
 * requests is the default.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.workflow.RunDependencyWorkflowsStep;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Configuration for executing a dependent step.
 */
public class RunDependencyWorkflowsStepConfig extends StepConfig {
    // Attributes ////////////////////////////////////////////////////////

    private static final long serialVersionUID = 933582127095119214L;

    public static final String WAIT_FOR_WORKFLOW = "wait-for-workflow";

    public static final String QUEUE_REQUESTS = "queue-requests";

    public static final String PARALLEL_WAIT = "parallel-wait";


    static private final String[] VALID_STRATEGIES =
        { WAIT_FOR_WORKFLOW, QUEUE_REQUESTS, PARALLEL_WAIT };

    /**
     * The list view over the array lets setExecutionStrategy test membership with contains.
     */
    static private final List VALID_STRATEGIES_LIST =
        Collections.unmodifiableList(Arrays.asList(VALID_STRATEGIES));


    // configuration
    private String workflowName = null;
    /**
     * Values are stored as strings, and getProperty casts them back to String.
     */
    private Map name2property = new HashMap();
    private String executionStrategy = QUEUE_REQUESTS;
    private boolean failIfNotFound = false;
    private boolean runOnDepHierarchy = false;

    // Constructors //////////////////////////////////////////////////////

    /**
     * Constructor.
     */
    public RunDependencyWorkflowsStepConfig() {
        this(null);
    }

    /**
     * Constructor.
     */
    public RunDependencyWorkflowsStepConfig(String workflowName) {
        super(null);
        this.workflowName = workflowName;
    }

    protected RunDependencyWorkflowsStepConfig(boolean isNew) {
        super(isNew);
    }

    // Operations ////////////////////////////////////////////////////////
    /**
     * @see StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        // Base step attributes are copied onto the new step after it is built from this config.
        RunDependencyWorkflowsStep result = new RunDependencyWorkflowsStep(this);
        copyCommonStepAttributes(result);

        return result;
    }

    @Override
    public String getName() {
        // Falls back to a fixed label when no name has been set.
        String result = super.getName();
        if (result == null) {
            result = "Run Dependency Processes";
        }
        return result;
    }

    // Accessors //////////////////////////////////////////////////////
    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        setDirty();
        this.workflowName = workflowName;
    }

    public void setProperty(String name, String value) {
        setDirty();
        name2property.put(name, value);
    }

    /**
     * Replaces the whole map instead of merging. For ["a=1", "b=x=y", "c"] the result is a=1 and
     * b=x=y, because the limit of 2 keeps any later '=' in the value and entries without '=' are
     * skipped. A null array leaves the map empty.
     */
    public void setPropertyMap(String[] map) {
        setDirty();
        name2property = new HashMap();
        if (map != null) {
            for (String element : map) {
                String[] nameValue = element.split("=", 2);
                if (nameValue.length == 2) {
                    String name = nameValue[0];
                    String value = nameValue[1];

                    name2property.put(name, value);
                }
            }
        }
    }

    public String getProperty(String name) {
        String result = (String) name2property.get(name);

        return result;
    }

    /**
     * Names are sorted ascending, so callers get a stable order whatever the hash map's iteration
     * order.
     */
    public String[] getPropertyNames() {
        Set keySet = name2property.keySet();
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        Arrays.sort(result);

        return result;
    }

    public boolean isFailIfNotFound() {
        return failIfNotFound;
    }

    public void setFailIfNotFound(boolean failIfNotFound) {
        this.failIfNotFound = failIfNotFound;
        setDirty();
    }

    public boolean isRunOnDepHierarchy() {
        return runOnDepHierarchy;
    }

    public void setRunOnDepHierarchy(boolean runOnDepHierarchy) {
        this.runOnDepHierarchy = runOnDepHierarchy;
        setDirty();
    }

    public String getExecutionStrategy() {
        return executionStrategy;
    }

    public void setExecutionStrategy(String executionStrategy) {
        // An unknown or null value throws and leaves the current strategy unchanged, and setDirty
        // runs only when the value is accepted.
        if (VALID_STRATEGIES_LIST.contains(executionStrategy)) {
            this.executionStrategy = executionStrategy;
            setDirty();
        }
        else {
            throw new IllegalArgumentException(executionStrategy +
                " is not a recognized execution strategy");
        }
    }

    /**
     * The field starts as QUEUE_REQUESTS and is changed only through the validating setter, so
     * exactly one of these three checks is true at any time.
     */
    public boolean isWaitForWorkflows() {
        return WAIT_FOR_WORKFLOW.equals(executionStrategy);
    }

    public boolean isParallelWait() {
        return PARALLEL_WAIT.equals(executionStrategy);
    }

    public boolean isQueueRequests() {
        return QUEUE_REQUESTS.equals(executionStrategy);
    }

    // Overrrides /////////////////////////////////////////////////////
    /**
     * @see com.torrotix.ubuild.domain.step.StepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        // Copies the name, each property through setProperty, the strategy and both flags. The
        // copy fills its own map, so later changes to either object do not affect the other.
        RunDependencyWorkflowsStepConfig result =
        new RunDependencyWorkflowsStepConfig(getWorkflowName());
        duplicateCommonAttributes(result);

        String[] names = getPropertyNames();
        for (String name2 : names) {
            result.setProperty(name2, getProperty(name2));
        }

        result.setExecutionStrategy(getExecutionStrategy());
        result.setFailIfNotFound(isFailIfNotFound());
        result.setRunOnDepHierarchy(isRunOnDepHierarchy());

        return result;
    }
}
