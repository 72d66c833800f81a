/*
 * Validates and computes the values of a workflow's user-overridable properties, where a property
 * can list other properties as inputs. createPropertyGraph rebuilds a dependency graph from the
 * workflow's and the template's properties on every call, and the linearize methods turn it into a
 * list sorted by vertex depth. The calculate and validate methods walk that list and call
 * calculateFieldState, which asks a scripted or job-execution helper for values or falls back to
 * the static value. calculateFieldState also writes defaults and trimmed selections back into the
 * caller's name-to-value map, so later properties in the walk see them. The build life given to
 * setBuildLife is passed to every helper built here and stays null until it is set.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.commons.graph.Graph;
import com.torrotix.commons.graph.Vertex;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class WorkflowUserOverrideablePropertyHelper {
    private Workflow workflow;
    /**
     * Only read when the scripted and job-execution helpers are built; no method here requires it
     * to be set.
     */
    private BuildLife buildLife;

    public WorkflowUserOverrideablePropertyHelper(Workflow workflow) {
        this.workflow = workflow;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public Project getProject() {
        return getWorkflow().getProject();
    }

    public BuildLife getBuildLife() {
        return buildLife;
    }

    public void setBuildLife(BuildLife buildLife) {
        this.buildLife = buildLife;
    }

    /**
     * A property counts as a root when its list of input-property names is empty, so it depends on
     * no other property.
     */
    public Set<ProcessLevelPropertyTemplate> getRootWorkflowProperties() {
        Set<ProcessLevelPropertyTemplate> rootProps = new HashSet<ProcessLevelPropertyTemplate>();
        
        for (ProcessLevelPropertyTemplate prop : getWorkflow().getAllTemplateProperties()) {
            if (prop.getInputProperties().isEmpty()) {
                rootProps.add(prop);
            }
        }
        
        return rootProps;
    }

    /**
     * Names are looked up in the template first and in the workflow only if the template has none,
     * so a template property shadows a workflow property of the same name. The LinkedHashSet keeps
     * the caller's name order and merges names that resolve to the same property. The first
     * unknown name aborts the whole call with IllegalArgumentException.
     */
    public Set<ProcessLevelPropertyTemplate> getPropertiesWithNames(Set<String> propertyNames) {
        Workflow process = getWorkflow();
        WorkflowTemplate template = process.getTemplate();
        Set<ProcessLevelPropertyTemplate> props = new LinkedHashSet<ProcessLevelPropertyTemplate>();
        
        for (String name : propertyNames) {
            ProcessLevelPropertyTemplate prop = template.getProperty(name);
            
            if (prop == null) {
                prop = process.getProperty(name);
            }
            
            if (prop == null) {
                throw new IllegalArgumentException("Unknown property name " + name);
            }
            
            props.add(prop);
        }
        
        return props;
    }

    /**
     * Tests whether giving prop the inputs newInputProps would form a cycle, and throws
     * IllegalArgumentException if it would. The work is done on a fresh graph that is dropped on
     * return, so neither the workflow nor prop is changed.
     */
    public void checkForCyclic(ProcessLevelPropertyTemplate prop, Set<ProcessLevelPropertyTemplate> newInputProps) {
        Graph<ProcessLevelPropertyTemplate> propGraph = createPropertyGraph();
        Vertex<ProcessLevelPropertyTemplate> vertex;
        
        if (propGraph.contains(prop)) {
            vertex = propGraph.getVertex(prop);
            
            // Arcs from old inputs that are not in the new set are removed first, so a dependency
            // that is being dropped cannot cause a false cycle report.
            for (Vertex<ProcessLevelPropertyTemplate> parentVertex 
                        : vertex.getIncomingArcsVertexArray()) {
                if (!newInputProps.contains(parentVertex.getData())) {
                    parentVertex.removeArcTo(vertex);
                }
            }
        }
        else {
            vertex = propGraph.createVertex(prop);
        }
        
        for (ProcessLevelPropertyTemplate parentProp : newInputProps) {
            Vertex<ProcessLevelPropertyTemplate> parentVertex = propGraph.getVertex(parentProp);
            
            // Existing arcs are skipped, and only new arcs go through addArcTo, whose
            // IllegalArgumentException is rethrown with a message naming both properties.
            if (!parentVertex.isImmediateChild(vertex)) {
                try {
                    parentVertex.addArcTo(vertex);
                }
                catch (IllegalArgumentException e) {
                    String msg = "Circular references found with " + parentProp.getName() + " and " + prop.getName();
                    throw new IllegalArgumentException(msg, e);
                }
            }
        }
    }
    
    /**
     * Mutates the caller's map, so the map must be modifiable: keys that are not request
     * properties are removed first. It returns property name to error message, and an empty map
     * means every value passed.
     */
    public Map<String, String> validateSelectedPropertyValues(Map<String, String> name2SelectedValue) {
        Map<String, String> prop2Message = new HashMap<String, String>();
        
        Set<String> overridablePropNames = new HashSet<String>();
        
        for (ProcessLevelPropertyTemplate prop : getWorkflow().getRequestPropertyList()) {
            overridablePropNames.add(prop.getName());
        }
        
        // Unknown and non-overridable names are dropped before the walk, so no error message is
        // produced for them.
        name2SelectedValue.keySet().retainAll(overridablePropNames);

        // The walk goes in depth order because calculateFieldState, called for scripted
        // properties, may add defaults or trim values in the map that later properties' scripts
        // read.
        for (ProcessLevelPropertyTemplate prop : linearizeProperties()) {
            String propName = prop.getName();
            String currentValue = name2SelectedValue.get(propName);
            Object scriptedState = null;
            
            // Only scripted properties are evaluated here. For other kinds the static allowed
            // values below are enough.
            if (prop.isScriptedValue()) {
                scriptedState = calculateFieldState(prop, name2SelectedValue).getAllowedValues();
            }
            
            // remove any scripted choices from the selected values that are no longer valid
            if (prop.isScriptedValue() && prop.getInterfaceType().isMultiValued()
                    && isEmpty(scriptedState)) {
                // A scripted multi-valued property whose script now offers no choices loses its
                // selection instead of being reported as invalid.
                name2SelectedValue.remove(propName);
            }
            else if (prop.getInterfaceType().isCheckbox()) {
                // ensure that checkbox choices are sane
                name2SelectedValue.put(propName, Boolean.valueOf(currentValue).toString());
            }
            else if (prop.isRequired() && StringUtils.isEmpty(currentValue)) {
                // ensure that the value is not empty if the field is required
                prop2Message.put(propName, propName + " is a required field");
            }
            else if (prop.getInterfaceType().isMultiValued()
                        && prop.isJobExecutionValue()) {
                // Note that we do not do any other checks on job execution values. If this changes in the
                // future we will have more special cases to check for.
            }
            else if (prop.getInterfaceType().isMultiValued()) {
                
                // break values into a Set so we can use containsAll() 
                Set<String> selectedValues = new HashSet<String>();
                
                // The regex ",+" treats runs of commas as one separator, so "a,,b" yields {a, b}.
                if (prop.getInterfaceType().isMultiSelect()) {
                    if (currentValue != null) {
                        Collections.addAll(selectedValues, currentValue.split(",+"));
                    }
                }
                else {
                    selectedValues.add(currentValue);
                }
                
                Set<String> allowedValues = new HashSet<String>();
                
                // With no scripted choices and no allowed values, the allowed set stays empty, so
                // every non-empty selection is then reported.
                if (prop.isScriptedValue() && !isEmpty(scriptedState)) {
                    Collections.addAll(allowedValues, (String[]) scriptedState);
                }
                else if (isEmpty(prop.getAllowedValues())) {
                    // If there is no possible selections
                }
                else {
                    Collections.addAll(allowedValues, prop.getAllowedValues());
                }
                
                // For example, allowed {a, b} with selection "a,c" fails and reports "a,c is not
                // an allowed value".
                if (!allowedValues.containsAll(selectedValues)) {
                    prop2Message.put(propName, currentValue + " is not an allowed value");
                }
            }
        }
        
        // The same names are removed again because calculateFieldState may have put defaults into
        // the map for properties that are not request properties.
        name2SelectedValue.keySet().retainAll(overridablePropNames);

        return prop2Message;
    }

    /**
     * Computes a state for every property in depth order and keys the result by property name.
     * Like validation, it updates name2SelectedValue as it goes.
     */
    public ComputedWorkflowPropertyStateMap calculateAllFieldStates(Map<String, String> name2SelectedValue) {
        ComputedWorkflowPropertyStateMap name2State = new ComputedWorkflowPropertyStateMap();
        for (ProcessLevelPropertyTemplate prop : linearizeProperties()) {
            String propName = prop.getName();
            ComputedWorkflowPropertyState state = calculateFieldState(
                    prop, name2SelectedValue);
            name2State.put(propName, state);
        }
        
        return name2State;
    }

    /**
     * Calculates all the properties affected by a Set of other properties
     * being modified.
     *
     * @param sourceProperties the Set of properties that are being modified
     * @param name2SelectedValue the Map of selected values
     * @return the Map of computed property states
     */
    public ComputedWorkflowPropertyStateMap
                calculateFieldStatesForDerivedProperties(
                        Set<ProcessLevelPropertyTemplate> sourceProperties,
                        Map<String, String> name2SelectedValue) {
        ComputedWorkflowPropertyStateMap name2State = new ComputedWorkflowPropertyStateMap();
        // Only descendants of the changed properties are recomputed. The changed properties
        // themselves appear only if one of them is reachable from another.
        List<ProcessLevelPropertyTemplate> props =
            linearizePropertiesDerivedFromChangedProperties(sourceProperties);
        
        for (ProcessLevelPropertyTemplate prop : props) {
            String propName = prop.getName();
            ComputedWorkflowPropertyState state =
                    calculateFieldState(prop, name2SelectedValue);
            name2State.put(propName, state);

        }
        return name2State;
    }

    /**
     * A new helper is built for each property evaluation, and it receives the same selection map
     * that the walk is updating.
     */
    protected ScriptedWorkflowPropertyHelper 
                getScriptedWorkflowPropertyHelper(ProcessLevelPropertyTemplate prop,
                        Map<String, String> name2SelectedValue) {
        ScriptedWorkflowPropertyHelper helper = new ScriptedWorkflowPropertyHelper();
        helper.setProperty(prop);
        helper.setWorkflow(getWorkflow());
        helper.setProject(getProject());
        helper.setBuildLife(getBuildLife());
        helper.setCurrentlySelectedValues(name2SelectedValue);
        return helper;
    }

    protected JobExecutionWorkflowPropertyHelper 
                getJobExecutionWorkflowPropertyHelper(ProcessLevelPropertyTemplate prop) {
        JobExecutionWorkflowPropertyHelper helper = new JobExecutionWorkflowPropertyHelper();
        helper.setProperty(prop);
        helper.setWorkflow(getWorkflow());
        helper.setProject(getProject());
        helper.setBuildLife(getBuildLife());
        return helper;
    }

    /**
     * Returns the property's computed value and allowed values. Problems while evaluating are
     * stored on the result rather than thrown, except for multi-valued properties, where they are
     * rethrown as RuntimeException further down.
     */
    protected ComputedWorkflowPropertyState 
                calculateFieldState(ProcessLevelPropertyTemplate prop,
                        Map<String, String> name2SelectedValue) {
        ComputedWorkflowPropertyState result = new ComputedWorkflowPropertyState(prop);
        String propName = prop.getName();
        // Read before the static branch below seeds a default, so a value seeded during this call
        // is not the one trimmed later.
        String currentValue = name2SelectedValue.get(propName);
        
        boolean isMultiSelect = prop.getInterfaceType().isMultiSelect();
        // This is containsKey rather than a null test, so a key mapped to null counts as a user
        // selection and is not replaced by the default.
        boolean hasUserSelectedValue = name2SelectedValue.containsKey(propName);
        
        if (prop.isScriptedValue()) {
            
            ScriptedWorkflowPropertyHelper helper = getScriptedWorkflowPropertyHelper(prop, name2SelectedValue);
            try {
                if (prop.getInterfaceType().isMultiSelect()) {
                    result.setAllowedValues(helper.determineAllowedValues());
                    // Multi-select script values are joined with commas, which is the same format
                    // the trimming step below splits on.
                    result.setValue(StringUtil.join(helper.getTextValues(), ','));
                }
                else if (prop.getInterfaceType().isSelect()) {
                    result.setAllowedValues(helper.determineAllowedValues());
                    result.setValue(helper.getTextValue());
                }
                else if (prop.getInterfaceType().isCheckbox()) {
                    result.setValue(helper.getBooleanValue());
                }
                else if (prop.getInterfaceType().isAgentPool()) {
                    result.setValue(helper.getTextValue());
                }
                else {
                    result.setValue(helper.getTextValue());
                }
            }
            catch (Exception e) {
                result.setException(new Exception("Error determining scripted property value for '" + 
                        prop.getName() + "': " + e.getMessage(), e));
            }
        }
        else if (prop.isJobExecutionValue()) {
            JobExecutionWorkflowPropertyHelper helper = getJobExecutionWorkflowPropertyHelper(prop);
            try {
                // For a multi-valued property the job-execution values become the choices, and no
                // value is set on the result.
                if (prop.getInterfaceType().isMultiValued()) {
                    result.setAllowedValues(helper.getTextValues());
                }
                else if (prop.getInterfaceType().isCheckbox()) {
                    result.setValue(helper.getBooleanValue());
                }
                else {
                    result.setValue(helper.getTextValue());
                }
            }
            catch (Exception e) {
                result.setException(new Exception("Error determining job execution property value for '" + 
                        prop.getName() + "': " + e.getMessage(), e));
            }
        }
        else {
            // A static property takes its value from its stored property value. When there is no
            // stored value, text fields and lists show "" and a checkbox shows null.
            String textValue = (prop.getPropertyValue() == null ? null : prop.getPropertyValue().getValue());
            if (prop.getInterfaceType().isMultiValued()) {
                result.setAllowedValues(prop.getAllowedValues());
                if (!hasUserSelectedValue) {
                    name2SelectedValue.put(propName, textValue);
                }
                result.setValue(textValue == null ? "" : textValue);
            }
            else if (prop.getInterfaceType().isCheckbox()) {
                if (!hasUserSelectedValue) {
                    name2SelectedValue.put(propName, textValue);
                }
                result.setValue(textValue == null ? null : Boolean.valueOf(textValue));
            }
            else {
                if (!hasUserSelectedValue) {
                    name2SelectedValue.put(propName, textValue);
                }
                result.setValue(textValue == null ? "" : textValue);
            }
        }
        
        // Applies to every multi-valued property whatever its source: the user's selection is cut
        // down to the allowed values just computed and written back to the map.
        if (prop.getInterfaceType().isMultiValued()) {
            // break values into a Set so we can use retainAll()
            Set<String> currentValues = new HashSet<String>();
            
            if (currentValue != null) {
                if (isMultiSelect) {
                    // Unlike validation, this splits on single commas, and the empty strings this
                    // leaves are removed just below.
                    Collections.addAll(currentValues, currentValue.split(","));
                }
                else {
                    currentValues.add(currentValue);
                }
            }

            currentValues.remove("");
            currentValues.remove(null);
            
            // throw exception if determining the values threw an exception
            if (result.getException() != null) {
                // Raised only after currentValues is built, and before allowed values are read,
                // because a failed evaluation may have left no allowed values.
                throw new RuntimeException("Scripted property exception", result.getException());
            }
            
            // the allowed values were set above according to whether the
            // property is a "scripted value", "job execution value",
            // or a pre-defined list of choices
            Set<String> allowedValues = new HashSet<String>();
            Collections.addAll(allowedValues, result.getAllowedValues());
            
            // Get rid of values that are no longer valid
            currentValues.retainAll(allowedValues);
            
            // For example, selection "a,b,x" with allowed {a, b} is stored as "a" and "b" joined
            // by a comma; HashSet order means the order is not fixed. An empty survivor set stores
            // "".
            String newValue = StringUtils.join(currentValues, ",");
            if (newValue == null) {
                name2SelectedValue.remove(propName);
            }
            else {
                name2SelectedValue.put(propName, newValue);
            }
        }
        
        return result;
    }
    
    /**
     * Sorts the whole graph and then keeps only the descendants, so the depth order among the
     * affected properties is kept. The list is unmodifiable.
     */
    protected List<ProcessLevelPropertyTemplate> linearizePropertiesDerivedFromChangedProperties(
            Set<ProcessLevelPropertyTemplate> changedProperties) {
        Graph<ProcessLevelPropertyTemplate> propGraph = createPropertyGraph();
        List<ProcessLevelPropertyTemplate> orderedProcessProps = createDepthSortedList(propGraph);
        
        Set<ProcessLevelPropertyTemplate> processProps = new HashSet<ProcessLevelPropertyTemplate>();
        
        for (ProcessLevelPropertyTemplate prop : changedProperties) {
            processProps.addAll(getDescendents(propGraph, prop));
        }
        
        orderedProcessProps.retainAll(processProps);
        
        return Collections.unmodifiableList(orderedProcessProps);
    }

    protected List<ProcessLevelPropertyTemplate> linearizeProperties() {
        Graph<ProcessLevelPropertyTemplate> propGraph = createPropertyGraph();
        List<ProcessLevelPropertyTemplate> orderedProcessProps = createDepthSortedList(propGraph);
        
        return Collections.unmodifiableList(orderedProcessProps);
    }

    /**
     * Orders vertices by ascending depth, which is the order in which the linearized lists
     * evaluate properties.
     */
    static private class VertexDepthComparator<T> implements Comparator<Vertex<T>>, Serializable {
        private static final long serialVersionUID = 1L;

        public VertexDepthComparator() {
            // do nothing
        }

        @Override
        public int compare(Vertex<T> o1, Vertex<T> o2) {
            return o1.getDepth() - o2.getDepth();
        }
    }

    /**
     * True for null, for an object array of length zero, or for an empty Collection. This covers
     * both forms in which allowed values arrive.
     */
    boolean isEmpty(Object object) {
        return object == null 
            || (object.getClass().isArray() && ((Object[]) object).length == 0)
            || (Collection.class.isInstance(object) && ((Collection) object).isEmpty());
    }

    protected Graph<ProcessLevelPropertyTemplate> createPropertyGraph() {
        Workflow process = getWorkflow();
        WorkflowTemplate template = process.getTemplate();

        // Workflow properties come before template properties, so ties in depth keep that order
        // after the stable sort.
        List<ProcessLevelPropertyTemplate> allProps = new ArrayList<ProcessLevelPropertyTemplate>();
        allProps.addAll(process.getPropertyList());
        allProps.addAll(template.getPropertyList());
    
        Graph<ProcessLevelPropertyTemplate> propGraph = new Graph<ProcessLevelPropertyTemplate>();
        
        // Every vertex is created before any arc is added, so an arc can point to a property that
        // appears later in the list.
        for (ProcessLevelPropertyTemplate prop : allProps) {
            propGraph.createVertex(prop);
        }
        
        for (ProcessLevelPropertyTemplate prop : allProps) {
            for (String propName : prop.getInputProperties()) {
                // Input names are resolved through the template only, and each arc runs from the
                // input to the property that reads it.
                propGraph.addArc(template.getProperty(propName), prop);
            }
        }
        
        // Depths are recomputed once every arc exists, because createDepthSortedList sorts on
        // them.
        propGraph.updateAllVerticesDepth();
        
        return propGraph;
    }

    protected Set<ProcessLevelPropertyTemplate> getDescendents(Graph<ProcessLevelPropertyTemplate> props, ProcessLevelPropertyTemplate prop) {
        Set<ProcessLevelPropertyTemplate> result = new HashSet<ProcessLevelPropertyTemplate>();
        
        collectDescendents(props, prop, result);
        
        return result;
    }

    /**
     * Depth-first walk along outgoing arcs. A property already in result is not descended again,
     * so with A→B, A→C, B→D and C→D, D is visited once, and a cycle ends the walk instead of
     * recursing forever.
     */
    void collectDescendents(Graph<ProcessLevelPropertyTemplate> props, ProcessLevelPropertyTemplate prop,
            Set<ProcessLevelPropertyTemplate> result) {
        for (Vertex<ProcessLevelPropertyTemplate> child : props.getVertex(prop).getOutgoingArcsVertexArray()) {
            ProcessLevelPropertyTemplate childProp = child.getData();
            if (result.add(childProp)) {
                collectDescendents(props, childProp, result);
            }
        }
    }

    <T> List<T> createDepthSortedList(Graph<T> graph) {
        List<Vertex<T>> sortedVertexList = new ArrayList<Vertex<T>>();
        Collections.addAll(sortedVertexList, graph.getVertexArray());
        // Collections.sort is stable, so vertices of equal depth keep the order in which
        // getVertexArray returned them.
        Collections.sort(sortedVertexList, new VertexDepthComparator<T>()); 
        
        List<T> result = new ArrayList<T>();
        for (Vertex<T> vert : sortedVertexList) {
            result.add(vert.getData());
        }
        
        return result;
    }


}
