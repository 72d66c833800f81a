package com.torrotix.ubuild.domain.property;

import com.torrotix.commons.graph.Graph;
import com.torrotix.commons.graph.Vertex;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.workflow.JobExecutionWorkflowPropertyHelper;
import com.torrotix.ubuild.domain.workflow.ScriptedWorkflowPropertyHelper;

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

/**
 * Validates selected property values and calculates the states of property templates.
 */
public abstract class PropertyTemplateConfigurationHelper {
    
    /**
     * @return All PropertyTemplates involved with this problem.
     */
    public abstract List<PropertyTemplate> getPropertyTemplates();
    
    /**
     * Returns null when no template has the name; getPropertiesWithNames turns that into an
     * exception.
     */
    public abstract PropertyTemplate getPropertyTemplate(String propertyName);
    
    protected abstract void addContextToHelper(ScriptedWorkflowPropertyHelper propertyHelper);
    
    protected abstract void addContextToHelper(JobExecutionWorkflowPropertyHelper propertyHelper);
    
    /**
     * @param propertyNames
     * @return All properties specified by the names
     */
    public Set<PropertyTemplate> getPropertiesWithNames(Set<String> propertyNames) {
        // Insertion order follows the iteration order of propertyNames, and duplicate names
        // collapse to one entry.
        Set<PropertyTemplate> props = new LinkedHashSet<PropertyTemplate>();
        for (String name : propertyNames) {
            PropertyTemplate prop = getPropertyTemplate(name);
            if (prop == null) {
                throw new IllegalArgumentException("Property not found with name '" + name + "'");
            }
            props.add(prop);
        }
        
        return props;
    }
    
    /**
     * Checks the new PropertyTemplate references to ensure there were no circular dependencies.
     *
     * @param prop
     * @param newInputProps
     */
    public void checkForCyclic(PropertyTemplate prop, Set<PropertyTemplate> newInputProps) {
        // The graph is rebuilt from getPropertyTemplates() on every call, so the arcs removed and
        // added below only affect this trial graph.
        Graph<PropertyTemplate> propGraph = createPropertyGraph();
        
        Vertex<PropertyTemplate> vertex;
        if (propGraph.contains(prop)) {
            vertex = propGraph.getVertex(prop);
            // remove existing input references that are not among the new inputs
            for (Vertex<PropertyTemplate> parentVertex : vertex.getIncomingArcsVertexArray())
            {
                if (!newInputProps.contains(parentVertex.getData()))
                {
                    // Dropping inputs that are no longer used means the cycle test below sees the
                    // proposed input set, not the union of the old and new inputs.
                    parentVertex.removeArcTo(vertex);
                }
            }
        }
        else {
            vertex = propGraph.createVertex(prop);
        }
        
        // check for cyclic graph
        for (PropertyTemplate parentProp : newInputProps) {
            // The graph has vertices only for getPropertyTemplates() and for prop, so each new
            // input should be one of those templates.
            Vertex<PropertyTemplate> parentVertex = propGraph.getVertex(parentProp);
            // Arcs that already exist are not added again.
            if (!parentVertex.isImmediateChild(vertex)) {
                try {
                    parentVertex.addArcTo(vertex);
                }
                catch (IllegalArgumentException e) {
                    // The catch treats an IllegalArgumentException from addArcTo as a closed
                    // cycle. It is rethrown with both property names.
                    String msg = "Circular references found with " + parentProp.getName()
                        + " and " + prop.getName();
                    throw new IllegalArgumentException(msg, e);
                }
            }
        }
    }
    
    /**
     * Takes a Map of "propName" to String:<br>
     * - checks for required values<br>
     * - converts Boolean checkboxes to proper format<br>
     * - checks selected values against the allowed values<br>
     * <br>
     * Entries of name2SelectedValue that do not belong to a known property, or whose
     * scripted property has no state, are removed.
     *
     * @param name2SelectedValue
     * @return Map of propName to error messages
     */
    public Map<String, String> validateSelectedPropertyValues(Map<String, String> name2SelectedValue) {
        Map<String, String> prop2Message = new HashMap<String, String>();
        
        Set<String> overridablePropNames = new HashSet<String>();
        for (PropertyTemplate prop : getPropertyTemplates())
        {
            overridablePropNames.add(prop.getName());
        }
        // This modifies the caller's map: keys that are not template names are dropped before any
        // script can read them.
        name2SelectedValue.keySet().retainAll(overridablePropNames);
        
        // Validate all values
        for (PropertyTemplate prop : linearizeProperties())
        {
            // Properties are visited in depth order, so the values and defaults that inputs store
            // in the map are present before dependents are evaluated.
            String propName = prop.getName();
            String currentValue = name2SelectedValue.get(propName);
            
            Object scriptedState = null;
            // calculateFieldState may also add or rewrite this property's entry in
            // name2SelectedValue.
            if (prop.isScriptedValue()) {
                // Calculate the possible values
                ComputedPropertyTemplateState state = calculateFieldState(prop, name2SelectedValue);
                boolean isSelect = prop.getInterfaceType().isSelect() || prop.getInterfaceType().isMultiSelect();
                scriptedState = isSelect ? state.getAllowedValues() : state;
                currentValue = name2SelectedValue.get(propName);
            }
            
            // Check if disabled script prevents user from entering a value
            if (prop.isScriptedValue() && isEmpty(scriptedState)) {
                // remove stale values
                name2SelectedValue.remove(propName);
                // A scripted field with no computed state cannot take input, so its entry is
                // removed and no other check applies.
                continue;
            }
            
            // Basic validation for checkboxes
            if (prop.getInterfaceType().isCheckbox()) {
                // Checkboxes store only "true" or "false". Anything other than a case-insensitive
                // "true", including null, becomes "false", so checkboxes never fail the required
                // check.
                name2SelectedValue.put(propName, Boolean.valueOf(currentValue).toString());
                continue;
            }
            
            // Check for required fields
            if (prop.isRequired() && StringUtils.isEmpty(currentValue)) {
                // The value stays in the map so the form can show it again next to the error.
                prop2Message.put(propName, propName + " is a required field");
                // keep listed property value for rendering
                continue;
            }

            // Multi-valued job execution properties are not checked against allowed values.
            if (prop.getInterfaceType().isMultiValued() && prop.isJobExecutionValue()) {
                // skip check
                continue;
            }
            
            // Free-text and checkbox-like fields have no allowed list to compare against.
            if (!prop.getInterfaceType().isMultiValued()) {
                continue;
            }
            
            Set<String> selectedValues = new HashSet<String>();
            if (prop.getInterfaceType().isMultiSelect()) {
                // Runs of commas count as one separator: "a,,b" gives {a, b}. Trailing commas are
                // dropped by split.
                if (currentValue != null) {
                    Collections.addAll(selectedValues, currentValue.split(",+"));
                }
            }
            else {
                selectedValues.add(currentValue);
            }
            
            // Check that selected value is in list of allowed values
            Set<String> allowedValues = new HashSet<String>();
            // Allowed values come from the script's state when there is one, otherwise from the
            // template's static list.
            if (prop.isScriptedValue() && scriptedState instanceof String[] && !isEmpty(scriptedState)) {
                Collections.addAll(allowedValues, (String[]) scriptedState);
            }
            else if (!isEmpty(prop.getAllowedValues())) {
                Collections.addAll(allowedValues, prop.getAllowedValues());
            }

            // selectedValues holds at least one entry unless a multi-select has no value, so when
            // neither source gave allowed values, every selection is reported.
            if (!allowedValues.containsAll(selectedValues)) {
                prop2Message.put(propName, currentValue + " is not an allowed value");
            }
        }
        
        // This keeps the caller's map limited to known template names after the puts made in the
        // loop.
        name2SelectedValue.keySet().retainAll(overridablePropNames);
        
        return prop2Message;
    }
    
    /**
     * Calculates the ComputedPropertyTemplateStateMap for all properties.  It may use the given map to set default
     * values.  The name2SelectedValue is only partially loaded.
     *
     * @param name2SelectedValue param is modified - default values are added for property fields where no value is selected
     * @return
     */
    public ComputedPropertyTemplateStateMap calculateAllFieldStates(Map<String, String> name2SelectedValue) {
        // The map is modified: fields with no selection get their defaults stored in it.
        ComputedPropertyTemplateStateMap name2State = new ComputedPropertyTemplateStateMap();
        
        // Calculate for all props
        for (PropertyTemplate prop : linearizeProperties()) {
            String propName = prop.getName();
            
            ComputedPropertyTemplateState state = calculateFieldState(prop, name2SelectedValue);
            name2State.put(propName, state);
        }
        
        return name2State;
    }
    
    /**
     * Calculates the ComputedPropertyTemplateStateMap for only the properties that are derived from the given
     * changedProperties.<p/>
     * It may use the given map to set default values.  The name2SelectedValue is only partially loaded.
     *
     * @param sourceProperties
     * @param name2SelectedValue param is modified - default values are added for property fields where no value is selected
     * @return
     */
    public ComputedPropertyTemplateStateMap calculateFieldStatesForDerivedProperties(Set<PropertyTemplate> sourceProperties,
            Map<String, String> name2SelectedValue) {
        
        // Recalculate all dependent props
        ComputedPropertyTemplateStateMap name2State = new ComputedPropertyTemplateStateMap();

        // Only descendants are recalculated. The source properties themselves are not included
        // unless they are reachable from another source.
        List<PropertyTemplate> props = linearizePropertiesDerivedFromChangedProperties(sourceProperties);
        for (PropertyTemplate prop : props) {
            String propName = prop.getName();
            
            ComputedPropertyTemplateState state = calculateFieldState(prop, name2SelectedValue);
            name2State.put(propName, state);
        }
        
        return name2State;
    }
    
    /**
     * Sets up a helper for scripted value properties.
     *
     * @param prop
     * @param name2SelectedValue
     * @return
     */
    protected ScriptedWorkflowPropertyHelper getScriptedWorkflowPropertyHelper(PropertyTemplate prop,
            Map<String, String> name2SelectedValue) {
        ScriptedWorkflowPropertyHelper helper = new ScriptedWorkflowPropertyHelper();
        
        helper.setProperty(prop);
        // The helper receives the live map, so scripts see selections and defaults stored by
        // earlier calculations in the same pass.
        helper.setCurrentlySelectedValues(name2SelectedValue);
        addContextToHelper(helper);
        
        return helper;
    }
    
    /**
     * Sets up a helper for job execution value properties.
     *
     * @param prop
     * @return
     */
    protected JobExecutionWorkflowPropertyHelper getJobExecutionWorkflowPropertyHelper(PropertyTemplate prop) {
        JobExecutionWorkflowPropertyHelper helper = new JobExecutionWorkflowPropertyHelper();
        
        helper.setProperty(prop);
        addContextToHelper(helper);
        
        return helper;
    }
    
    /**
     * Calculates the ComputedPropertyTemplateState for the given property.<p/>
     *
     * It may use the given map to set default values.  The name2SelectedValue is only partially loaded.
     *
     * @param prop
     * @param name2SelectedValue param is modified - default values are added for property fields where no value is selected
     * @return
     */
    public ComputedPropertyTemplateState calculateFieldState(PropertyTemplate prop, Map<String, String> name2SelectedValue) {
        // Branches: scripted values are evaluated by a script helper, job execution values by a
        // job helper, and all others use the template's stored value and default.
        ComputedPropertyTemplateState result = new ComputedPropertyTemplateState(prop);
        
        String propName = prop.getName();
        String currentValue = name2SelectedValue.get(propName);
        boolean isMultiSelect = prop.getInterfaceType().isMultiSelect();
        // containsKey is used, not a null check: a key that is present with a null value counts as
        // a user selection, so no default overwrites it.
        boolean hasUserSelectedValue = name2SelectedValue.containsKey(propName);
        
        // Determine the allowed values
        if (prop.isScriptedValue()) {
            ScriptedWorkflowPropertyHelper helper = getScriptedWorkflowPropertyHelper(prop, name2SelectedValue);
            try {
                if (prop.getInterfaceType().isMultiSelect()) {
                    result.setAllowedValues(helper.determineAllowedValues());
                    // Multi-select values are reported as one comma-joined string, for example
                    // "a,b".
                    result.setValue(StringUtil.join(helper.getTextValues(), ','));
                }
                else if (prop.getInterfaceType().isSelect()) {
                    result.setAllowedValues(helper.determineAllowedValues());
                    result.setValue(helper.getTextValue());
                }
                else if (prop.getInterfaceType().isAgentPool()) {
                    // Agent pool fields get a value but no allowed values.
                    result.setValue(helper.getTextValue());
                }
                else if (prop.getInterfaceType().isCheckbox()) {
                    result.setValue(helper.getBooleanValue());
                }
                else {
                    result.setValue(helper.getTextValue());
                }
            }
            catch (Exception e) {
                // The error is recorded rather than thrown. Multi-valued fields rethrow it below;
                // other fields return it inside the state.
                result.setException(new Exception("Error determining scripted property value for '" +
                    prop.getName() + "': " + e.getMessage(), e));
            }
        }
        else if (prop.isJobExecutionValue()) {
            JobExecutionWorkflowPropertyHelper helper = getJobExecutionWorkflowPropertyHelper(prop);
            try {
                // For multi-valued job execution fields, the helper's text values become the
                // allowed values and no value is set.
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
            String textValue = (prop.getPropertyValue() == null) ? null : prop.getPropertyValue().getValue();
            if (prop.getInterfaceType().isMultiValued()) {
                result.setAllowedValues(prop.getAllowedValues());
                
                // Store default (if not explicitly selected)
                if (!hasUserSelectedValue) {
                    // A default is stored only when the key is absent, so an explicit selection is
                    // never replaced.
                    name2SelectedValue.put(propName, textValue);
                }
            }
            else if (prop.getInterfaceType().isCheckbox()) {
                // Store default (if not explicitly selected)
                if (!hasUserSelectedValue) {
                    name2SelectedValue.put(propName, textValue);
                }
                result.setValue((textValue == null) ? null : Boolean.valueOf(textValue));
            }
            else {
                // Store default (if not explicitly selected)
                if (!hasUserSelectedValue) {
                    name2SelectedValue.put(propName, textValue);
                }
                // Text fields report "" instead of null.
                result.setValue((textValue == null) ? "" : textValue);
            }
        }
        
        // For multi-valued fields, the stored selection is pruned to the allowed values.
        // currentValue was read before any default was stored above.
        if (prop.getInterfaceType().isMultiValued()) {
            // Previously selected values
            Set<String> currentValues = new HashSet<String>();
            if (currentValue != null) {
                if (isMultiSelect) {
                    // Plain "," is used here; the empty pieces from "a,,b" are removed just below.
                    Collections.addAll(currentValues, currentValue.split(","));
                }
                else {
                    currentValues.add(currentValue);
                }
            }
            currentValues.remove("");
            currentValues.remove(null);

            // Handle property evaluation exceptions
            if (result.getException() != null) {
                // This runs before the allowed values are read, so a failed evaluation never
                // prunes the selection against missing data.
                throw new RuntimeException("Scripted property exception", result.getException());
            }
            
            // Check for valid values
            Set<String> allowedValues = new HashSet<String>();
            Collections.addAll(allowedValues, result.getAllowedValues());
            // Example: selection "a,c" with allowed {a, b} is stored as "a". The joined order
            // follows HashSet iteration, not the user's order.
            currentValues.retainAll(allowedValues);
            
            // Store currently selected
            String newValue = StringUtils.join(currentValues, ",");
            if (StringUtils.isEmpty(newValue)) {
                name2SelectedValue.remove(propName);
            }
            else {
                name2SelectedValue.put(propName, newValue);
            }
        }
        
        return result;
    }
    
    /**
     * Putting the properties in a linear list permits each successive calculation
     * of allowed values to make use of previous calculations as are needed.<p/>
     *
     * The list is a linearization of a depth sorted graph which will only contain the
     * properties that are descendents of the properties in the given set.
     *
     * @return List<PropertyTemplate>
     */
    protected List<PropertyTemplate> linearizePropertiesDerivedFromChangedProperties(
                    Set<PropertyTemplate> changedProperties) {
        // The whole graph is depth sorted first and then filtered, so the chosen properties keep
        // their relative depth order.
        Graph<PropertyTemplate> propGraph = createPropertyGraph();
        // depth sorted list
        List<PropertyTemplate> orderedProcessProps = createDepthSortedList(propGraph);
        // descendents of changed props
        Set<PropertyTemplate> processProps = new HashSet<PropertyTemplate>();
        for (PropertyTemplate prop : changedProperties) {
            processProps.addAll(getDescendents(propGraph, prop));
        }
        // results contains only properties in the depth sorted list which are in the descendents collection
        orderedProcessProps.retainAll(processProps);

        // The returned list is an unmodifiable view.
        return Collections.unmodifiableList(orderedProcessProps);
    }
    
    /**
     * Putting the properties in a linear list permits each successive calculation
     * of allowed values to make use of previous calculations as are needed
     *
     * @return List<PropertyTemplate>
     */
    protected List<PropertyTemplate> linearizeProperties() {
        Graph<PropertyTemplate> propGraph = createPropertyGraph();
        List<PropertyTemplate> orderedProcessProps = createDepthSortedList(propGraph);
        
        return Collections.unmodifiableList(orderedProcessProps);
    }
    
    /**
     * Empty means null, a zero-length object array, or an empty Collection. Any other object
     * counts as non-empty.
     */
    boolean isEmpty(Object object) {
        return (object == null)
            || (object.getClass().isArray() && ((Object[]) object).length == 0)
            || (Collection.class.isInstance(object) && ((Collection<?>) object).isEmpty());
    }
    
    /**
     * Builds a graph of all property templates with arcs from each input property to the property using it.
     *
     * @return Graph
     */
    protected Graph<PropertyTemplate> createPropertyGraph() {
        List<PropertyTemplate> allProps = getPropertyTemplates();
        Graph<PropertyTemplate> propGraph = new Graph<PropertyTemplate>();
        for (PropertyTemplate prop : allProps)
        {
            // Every vertex is created before any arc, so an input can refer to a template later in
            // the list.
            propGraph.createVertex(prop);
        }
        for (PropertyTemplate prop : allProps)
        {
            for (String propName : prop.getInputProperties())
            {
                // Arcs point from the input property to the property that uses it, so outgoing
                // arcs lead to dependents.
                propGraph.addArc(getPropertyTemplate(propName), prop);
            }
        }
        // Depths must be current before createDepthSortedList reads getDepth.
        propGraph.updateAllVerticesDepth();
        return propGraph;
    }
    
    /**
     * Recursive search of all OUTGOING arcs.  The children are "descendants".
     *
     * @param props Graph<PropertyTemplate>
     * @param prop PropertyTemplate
     * @return Set<PropertyTemplate>
     */
    protected Set<PropertyTemplate> getDescendents(Graph<PropertyTemplate> props, PropertyTemplate prop) {
        Set<PropertyTemplate> result = new HashSet<PropertyTemplate>();
        collectDescendents(props, prop, result);
        return result;
    }
    /**
     * Result doubles as the visited set. Already collected vertices are not expanded again, which
     * stops repeated walks and endless recursion around a cycle.
     */
    void collectDescendents(Graph<PropertyTemplate> props, PropertyTemplate prop, Set<PropertyTemplate> result) {
        for (Vertex<PropertyTemplate> child : props.getVertex(prop).getOutgoingArcsVertexArray()) {
            PropertyTemplate childProp = child.getData();
            if (result.add(childProp)) {// if not already found
                collectDescendents(props, childProp, result);
            }
        }
    }
    
    /**
     * Creates a depth sorted list of the vertices in the given graph.
     *
     * @param graph Graph<T>
     * @return List<T>
     */
    <T> List<T> createDepthSortedList(Graph<T> graph) {
        List<Vertex<T>> sortedVertexList = new ArrayList<Vertex<T>>();
        Collections.addAll(sortedVertexList, graph.getVertexArray());
        // Sorted by ascending depth. Collections.sort is stable, so vertices of equal depth keep
        // their order from getVertexArray().
        Collections.sort(sortedVertexList, new VertexDepthComparator<T>());
        List<T> result = new ArrayList<T>();
        for (Vertex<T> vert : sortedVertexList) {
            result.add(vert.getData());
        }
        return result;
    }
    
    private static class VertexDepthComparator<T> implements Comparator<Vertex<T>>, Serializable {
        private static final long serialVersionUID = 1L;

        public VertexDepthComparator() {}

        @Override
        public int compare(Vertex<T> o1, Vertex<T> o2) {
            return o1.getDepth() - o2.getDepth();
        }
    }

}
