/*
 * Runs a workflow property's BeanShell value and allowed-values scripts and converts their results
 * into the String, String array or Boolean that the property's interface type calls for. Each
 * script gets four named parameters, built by pairing SCRIPT_PARAMS with getScriptParams by index:
 * project, workflow and build life from the superclass plus the currently selected input values.
 * Those input values are stored filtered to the property's declared input properties, so
 * setCurrentlySelectedValues needs the property already set. Script results pass through
 * coerceToStringList, which accepts null, a String, an array, a Collection or an Iterable of
 * Strings.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.ubuild.runtime.scripting.ScriptEvaluator;
import com.torrotix.ubuild.runtime.scripting.ScriptException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Workflow property helper that evaluates the value and allowed-values
 * scripts of a workflow property with BeanShell.
 */
public class ScriptedWorkflowPropertyHelper extends DynamicWorkflowPropertyHelper {
    /**
     * The bean shell scripting language import header.
     */
    public static final String[] SCRIPT_IMPORTS = new String[] {};
    /**
     * The parameter names for the bean shell script context.
     * Note: The values for the parameter map should be set in the same order
     *       as here in {@link #getScriptParams()}
     */
    public static final String[] SCRIPT_PARAMS = new String[] {
        "project", //$NON-NLS-1$
        "workflow", //$NON-NLS-1$
        "buildLife", //$NON-NLS-1$
        "currentInputValues", //$NON-NLS-1$
    };
    /**
     * Starts empty so scripts still receive a map for currentInputValues when no selection was
     * supplied.
     */
    private Map<String, String> currentlySelectedValues = new HashMap<String, String>();;
    
    
    public void setCurrentlySelectedValues(Map<String, String> currentlySelectedValues) {
        // Keeps only keys that are both input properties and present in the given map; e.g.
        // selection {branch=main, env=qa} with inputs [env] stores {env=qa}. getProperty() is
        // called here, so the property must be set first.
        this.currentlySelectedValues = extractSubMap(currentlySelectedValues, getProperty().getInputProperties());
    }
    
    protected Map<String, String> getCurrentlySelectedValues() {
        // Read-only view handed to scripts as currentInputValues, so a script cannot change the
        // stored selection.
        return Collections.unmodifiableMap(currentlySelectedValues);
    }
    
    @Override
    public String getTextValue() throws ScriptException {
        // Five single-value interface types are accepted; any other type fails before the script
        // runs. A null script result is returned as null.
        if (!WorkflowPropertyTypeEnum.TEXT.equals(getProperty().getInterfaceType()) &&
                !WorkflowPropertyTypeEnum.TEXT_AREA.equals(getProperty().getInterfaceType()) &&
                !WorkflowPropertyTypeEnum.TEXT_SECURE.equals(getProperty().getInterfaceType()) &&
                !WorkflowPropertyTypeEnum.SELECT.equals(getProperty().getInterfaceType()) &&
                !WorkflowPropertyTypeEnum.AGENT_POOL.equals(getProperty().getInterfaceType())) {
            throw new IllegalArgumentException(
                    "Workflow Property is of the wrong type to return a String array from the value script. It must be one of type: " //$NON-NLS-1$
                    + WorkflowPropertyTypeEnum.TEXT + ", " + WorkflowPropertyTypeEnum.TEXT_AREA + " or " + WorkflowPropertyTypeEnum.TEXT_SECURE //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + " or " + WorkflowPropertyTypeEnum.SELECT + " or " + WorkflowPropertyTypeEnum.AGENT_POOL); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        Object result = evaluateValueScript();
        if (result != null && !(result instanceof String)) {
            throw new ScriptException(
                    "Workflow Property value script for property '" + getProperty().getName() //$NON-NLS-1$
                    + "' returned the wrong type of object. Returned " + result.getClass() //$NON-NLS-1$
                    + ", expected java.lang.String."); //$NON-NLS-1$
        }
        return (String) result;
    }
    
    @Override
    public String[] getTextValues() throws ScriptException {
        // Only MULTI_SELECT may yield several values; a null result becomes an empty array and a
        // lone String a one-element array.
        if (!WorkflowPropertyTypeEnum.MULTI_SELECT.equals(getProperty().getInterfaceType())) {
            throw new IllegalArgumentException(
                    "Workflow Property is of the wrong type to return a String array from the value script. It must be one of type: " //$NON-NLS-1$
                    + WorkflowPropertyTypeEnum.MULTI_SELECT);
        }
        Object resultObj = evaluateValueScript();
        return parseTextValues(resultObj);
    }    

    public String[] determineAllowedValues() throws DynamicPropertyEvaluationException {
        String[] values = null;
        String label = property.getLabel();
        String name = property.getName();
        // Properties that are neither select nor multi-select get null rather than an empty array,
        // and their allowed-values script is not run.
        if (property.getInterfaceType().isMultiSelect() || property.getInterfaceType().isSelect()) {
            try {
                Object resultObj = evaluateAllowedValuesScript();
                values = parseTextValues(resultObj);
            }
            catch (Exception e) {
                throw new DynamicPropertyEvaluationException("Error occurred evaluating property " //$NON-NLS-1$
                        + (label == null ? name : label) +": " + e.getMessage()); //$NON-NLS-1$
            }
        }
        return values;
    }
    
    protected String[] parseTextValues(Object resultObj) {
        List<String> result = coerceToStringList(resultObj);
            
        // return an empty string array when there's nothing
        return result.toArray(new String[0]);
    }
    
    @Override
    public Boolean getBooleanValue() throws ScriptException {
        if (!WorkflowPropertyTypeEnum.CHECKBOX.equals(getProperty().getInterfaceType())) {
            throw new IllegalArgumentException(
                    "Workflow Property is of the wrong type to return a Booolean from the value script. It must be one of type: " //$NON-NLS-1$
                    + WorkflowPropertyTypeEnum.CHECKBOX);
        }
        Object result = evaluateValueScript();
        // A String result is parsed rather than rejected: TRUE gives true, yes gives false. A null
        // result is returned as null, not false.
        if (result != null && !(result instanceof Boolean)) {
            if (result instanceof String) {
                return Boolean.valueOf((String) result);
            }
            else {
                throw new ScriptException(
                        "Workflow Property value script for property '" + getProperty().getName() //$NON-NLS-1$
                        + "' returned the wrong type of object. Returned " + result.getClass() //$NON-NLS-1$
                        + ", expected java.lang.Boolean."); //$NON-NLS-1$    
            }
        }
        return (Boolean) result;
    }
    
    //=======================================
    // Helper Methods
    //=======================================
    protected Object[] getScriptParams() {
        // Order must match SCRIPT_PARAMS, since evaluateScript pairs the two arrays by index and
        // reads as many entries as SCRIPT_PARAMS has.
        return new Object[] {
            getProject(),
            getWorkflow(),
            getBuildLife(),
            getCurrentlySelectedValues()
        };
    }
    
    protected Object evaluateValueScript() throws ScriptException {
        String script = getProperty().getValueScript();
        return evaluateScript(script);
    }
    
    protected Object evaluateAllowedValuesScript() throws ScriptException {
        String script = getProperty().getAllowedValuesScript();
        return evaluateScript(script);
    }

    protected Object evaluateScript(String script) throws ScriptException {
        // LinkedHashMap hands the parameters to the evaluator in SCRIPT_PARAMS order.
        Map<String, Object> scriptParamMap = new LinkedHashMap<String, Object>();
        Object[] paramObjs = getScriptParams();
        for (int i = 0; i < SCRIPT_PARAMS.length; i++) {
            scriptParamMap.put(SCRIPT_PARAMS[i], paramObjs[i]);
        }
        // The getters are called again for each evaluation, so scripts see the values current at
        // that moment.
        return ScriptEvaluator.evaluate(script, "beanshell", scriptParamMap, SCRIPT_IMPORTS);
    }
    
    @SuppressWarnings("unchecked")
    protected List<String> coerceToStringList(Object object) throws ScriptException {
        List<String> result = null;
        if (object == null) {
            // Null becomes an empty list, which parseTextValues turns into an empty array.
            result = Collections.emptyList();
        }
        else if (String.class.isInstance(object)) {
            result = Arrays.asList((String) object);
        }
        else if (object.getClass().isArray()) {
            // The checked list also rejects non-String elements as they are added, which the
            // unchecked casts below do not check themselves.
            result = Collections.checkedList(new ArrayList<String>(), String.class);
            for (Object item : (Object[]) object) {
                result.add((String) item);
            }
        }
        else if (Collection.class.isInstance(object)) {
            // Collections are tested before the more general Iterable case and take the single
            // addAll path; the loop below handles other iterables.
            result = Collections.checkedList(new ArrayList<String>(), String.class);
            result.addAll((Collection<String>)object);
        }
        else if (Iterable.class.isInstance(object)) {
            result = Collections.checkedList(new ArrayList<String>(), String.class);
            for (String item : (Iterable<String>)object) {
                result.add(item);
            }
        }
        else {
            // Reached for any other type, such as a Number or a Map; the message names the
            // property and the returned class.
            throw new ScriptException(new StringBuilder()
                .append("Workflow Property value script for property '")
                .append(getProperty().getName())
                .append("' returned the wrong type of object. Returned ")
                .append(object.getClass())
                .append(", expected either ")
                .append("a java.lang.String, a java.lang.String array, or java.util.Collection of Strings.")
                .toString());
        }
        return result;
    }
    
    protected <K, V> Map<K, V> extractSubMap(Map<K, V> map, Collection<K> keys) {
        // Keys are copied only when present in the map, so a key mapped to null is kept while an
        // absent key is skipped; e.g. map {a=1, b=2} and keys [a, c] give {a=1}.
        Map<K, V> result = new HashMap<K, V>();
        for (K key : keys) {
            if (map.containsKey(key)) {
                result.put(key, map.get(key));
            }
        }
        // Entries were copied into a new map, so later changes to the source map do not show up in
        // the returned one.
        return Collections.unmodifiableMap(result);
    }
}
