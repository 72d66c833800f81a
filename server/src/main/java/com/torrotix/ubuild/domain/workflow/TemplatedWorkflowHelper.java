package com.torrotix.ubuild.domain.workflow;

import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.CascadablePropertyValue;
import com.torrotix.ubuild.domain.property.PropertyTemplateValueException;
import com.torrotix.ubuild.domain.property.PropertyTemplateValueHelper;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateProperty;

import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

public class TemplatedWorkflowHelper {
    /**
     * Creates a new Workflow with properties defined by a WorkflowTemplate and a set of input values. 
     * <p>
     * This method does not persist the new object.
     * 
     * @param name the name of the new Workflow.
     * @param template the WorkflowTemplate used to define the Workflow.
     * @param project the Project to add the Workflow to.
     * @param inputProps the set of input values from the request specified by the WorkflowTemplate.
     * @return a new Workflow instance.
     * @throws TemplatedWorkflowCreationException
     */
    public Workflow createWorkflow(
            String name, 
            WorkflowTemplate template, 
            Project project, 
            Map<String, String> inputProps) throws TemplatedWorkflowCreationException {
        
        // Create a new workflow object
        Workflow workflow = new Workflow(name, project, template);
        // Add the properties defined in the template to the workflow.
        setWorkflowProperties(workflow, template, project, inputProps);
        return workflow;
    }
    
    /**
     * Sets the WorkflowProperties defined by the WorkflowTemplate using the Project and 
     * input properties to determine the appropriate value for each Property.
     * <p>
     * This method does not persist the changes.
     * 
     * @param workflow the target workflow.
     * @param template the WorkflowTemplate that defines the properties of a Workflow.
     * @param project the containing Project for the Workflow.
     * @param inputProps the set of input values provided to parameterize the Workflow.
     */
    public void setWorkflowProperties(
            Workflow workflow, 
            WorkflowTemplate template,
            Project project, 
            Map<String, String> inputProps) throws TemplatedWorkflowCreationException {
        
        // Both helpers get the same project and workflow, so scripted and job-execution properties
        // are resolved against the workflow being built.
        ScriptedWorkflowPropertyHelper scriptedHelper = new ScriptedWorkflowPropertyHelper();
        scriptedHelper.setProject(project);
        scriptedHelper.setWorkflow(workflow);
        
        JobExecutionWorkflowPropertyHelper jobExecHelper = new JobExecutionWorkflowPropertyHelper();
        jobExecHelper.setProject(project);
        jobExecHelper.setWorkflow(workflow);

        PropertyTemplateValueHelper valueHelper = new PropertyTemplateValueHelper(scriptedHelper, jobExecHelper);
        
        // Properties are applied one at a time, in template order. If a later property fails,
        // earlier changes remain on the workflow.
        for (WorkflowTemplateProperty templateProperty : template.getConfigurationPropertyList()) {
            String propertyName = templateProperty.getName();
            // Null when the request gives no value for this property. The value helper then
            // decides from the template and any existing property.
            String inputValue = inputProps.get(propertyName);
            try {
                // Retrieve an existing value if the Property has been previously defined.
                WorkflowProperty existingProperty = workflow.getProperty(propertyName);
                CascadablePropertyValue existingValue = workflow.getPropertyValue(propertyName);
                // Determine the value to set from the input value, the template and any existing property.
                PropertyValue value = valueHelper.getPropertyValue(templateProperty, inputValue, true, existingProperty);
                // A required property must have a value.
                if (templateProperty.isRequired()
                        && (value == null || value.getValue() == null)) {
                    // A required property left without a value stops the whole operation.
                    throw new TemplatedWorkflowCreationException("Property '" + propertyName + "' is required.");
                }
                // Set the PropertyValue if there is a value to set and this has changed.
                if (value != null && value.getValue() != null) {
                    // The stored value is replaced only when it differs, using a null-safe
                    // comparison. An equal value keeps its existing secure and cascaded flags.
                    if (existingValue == null || !ObjectUtils.equals(value.getValue(), existingValue.getValue())) {
                        CascadablePropertyValue propValue = new CascadablePropertyValue(value.getValue(), templateProperty.isSecure(), templateProperty.isCascaded());
                        workflow.setPropertyValue(propertyName, propValue);
                    }
                }
                else {
                    // No value determined: ensure no value exists for the property.
                    workflow.removePropertyValue(propertyName);
                }
            }
            catch (PropertyTemplateValueException e) {
                // Only the message is kept in the new exception.
                throw new TemplatedWorkflowCreationException(e.getMessage());
            }
        }
    }
}
