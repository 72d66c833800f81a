/*
 * Computes the string value of a dynamic workflow property. Subclasses supply text, multi-value
 * and boolean results through three abstract methods. determineValue picks one of them by the
 * property template's interface type and formats the result as a single string. The template,
 * project, workflow and build life are set through the setters; determineValue reads the property
 * field first, so that field must be set before it is called. Any exception from a subclass is
 * rewrapped as DynamicPropertyEvaluationException naming the property.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.PropertyTemplate;

/**
 * 
 * Abstract helper for dynamic property requests. Used to compute the values
 * of dynamic workflow properties.
 *
 */
public abstract class DynamicWorkflowPropertyHelper {

    /** 
     * the object that defines this property
     */
    protected PropertyTemplate property;
    
    /** the project compatible with this property */
    protected Project project;
    
    /** the workflow compatible with this property */
    protected Workflow workflow;
    
    /** the build life compatible with this property */
    protected BuildLife buildLife;
    
    /**
     * Called by determineValue for text, text area, secure text and select properties.
     */
    abstract public String getTextValue() throws Exception;
    
    /**
     * Called by determineValue for multi-select properties; the entries are joined with commas.
     */
    abstract public String[] getTextValues() throws Exception;
    
    /**
     * Called by determineValue for checkbox properties; a null result becomes "false".
     */
    abstract public Boolean getBooleanValue() throws Exception;
    
    //----------------------------------
    // Accessors to instance data
    //----------------------------------
    public PropertyTemplate getProperty() {
        return property;
    }

    
    public void setProperty(PropertyTemplate property) {
        this.property = property;
    }

    
    public Project getProject() {
        return project;
    }

    
    public void setProject(Project project) {
        this.project = project;
    }

    
    public Workflow getWorkflow() {
        return workflow;
    }

    
    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
    }

    
    public BuildLife getBuildLife() {
        return buildLife;
    }

    
    public void setBuildLife(BuildLife buildLife) {
        this.buildLife = buildLife;
    }


    //----------------------------------
    // Property Computation
    //----------------------------------
    /**
     * Computes the value of this dynamic workflow property based on its interface type
     * @return	the computed value
     */
    public String determineValue()
    throws DynamicPropertyEvaluationException {
        // Initialize
        String value = null;
        // Error messages use the label, falling back to the name only when the label is null.
        String label = property.getLabel();
        String name = property.getName();
        
        if (property.getInterfaceType().isCheckbox()) {
            try {
                Boolean bool = getBooleanValue();
                // For example, null and FALSE both give "false", and TRUE gives "true".
                value = String.valueOf(bool == null ? false : bool.booleanValue());
            }
            catch (Exception e) {
                // Only the message of the caught exception is carried into the new one; it is not
                // passed as the cause.
                throw new DynamicPropertyEvaluationException(
                        "Error occurred evaluating property " + ((label == null) ? name : label) +
                        ": " + e.getMessage());
            }
        }
        else if (property.getInterfaceType().isText() || property.getInterfaceType().isTextArea() ||
                property.getInterfaceType().isTextSecure() || property.getInterfaceType().isSelect()) {
            try {
                value = getTextValue();
            }
            catch (Exception e) {
                throw new DynamicPropertyEvaluationException(
                        "Error occurred evaluating property " + ((label == null) ? name : label) +
                        ": " + e.getMessage());
            }
        }
        else if (property.getInterfaceType().isMultiSelect()) {
            try {
                String[] values = getTextValues();
                StringBuilder valueBuilder = new StringBuilder();
                // For example, {"a", "b", "c"} gives "a,b,c" and an empty array gives "". Commas
                // inside entries are not escaped. A null array throws NullPointerException, which
                // the catch below rewraps.
                for (int v = 0; v < values.length; v++) {
                    valueBuilder.append(values[v]);
                    if (v < values.length - 1) {
                        valueBuilder.append(",");
                    }
                }
                value = valueBuilder.toString();
            }
            catch (Exception e) {
                throw new DynamicPropertyEvaluationException(
                        "Error occurred evaluating property " + ((label == null) ? name : label) +
                        ": " + e.getMessage());
            }
        }
        
        // Stays null for any interface type not matched above.
        return value;
    }
}
