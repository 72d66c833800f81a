/*
 * Builds a project from a template and fills its properties from caller-supplied name/value input.
 * `setProjectProperties` first wires a value helper to the project, then makes two passes over the
 * template's property list. The first pass only checks that required properties resolve to a
 * value. The second writes the resolved values onto the project.
 */
package com.torrotix.ubuild.domain.project;

import com.torrotix.ubuild.domain.project.prop.ProjectProperty;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateProperty;
import com.torrotix.ubuild.domain.property.PropertyTemplateValueException;
import com.torrotix.ubuild.domain.property.PropertyTemplateValueHelper;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.workflow.JobExecutionWorkflowPropertyHelper;
import com.torrotix.ubuild.domain.workflow.ScriptedWorkflowPropertyHelper;

import java.util.Map;

public class TemplatedProjectHelper {

    /**
     * The project is returned only if every template property validates; otherwise the exception
     * propagates and no project is handed back.
     */
    public Project createProject(String name, ProjectTemplate template, Map<String, String> inputProps)
            throws TemplatedProjectCreationException {
        Project project = new Project(name, template);
        setProjectProperties(project, template, inputProps);
        return project;
    }
    
    public void setProjectProperties(Project project, ProjectTemplate template, Map<String, String> inputProps)
            throws TemplatedProjectCreationException {

        ScriptedWorkflowPropertyHelper scriptedHelper = new ScriptedWorkflowPropertyHelper();
        scriptedHelper.setProject(project);
        JobExecutionWorkflowPropertyHelper jobExecHelper = new JobExecutionWorkflowPropertyHelper();
        jobExecHelper.setProject(project);
        // Both workflow helpers are bound to the same project before the value helper uses them.
        PropertyTemplateValueHelper valueHelper = new PropertyTemplateValueHelper(scriptedHelper, jobExecHelper);
        
        // Validation runs as a separate full pass first, so no property is written until every
        // required property has been checked.
        validateRequiredProperties(project, template, inputProps, valueHelper);
        
        setProjectProperties(project, template, inputProps, valueHelper);
    }
    
    /**
     * Each template property's value is resolved from the input map (`null` when the name is
     * absent) together with any property the project already has.
     */
    void validateRequiredProperties(Project project, ProjectTemplate template, Map<String, String> inputProps,
            PropertyTemplateValueHelper valueHelper) throws TemplatedProjectCreationException {
        for (ProjectTemplateProperty templateProperty : template.getPropertyList()) {
            String propertyName = templateProperty.getName();
            ProjectProperty projectProperty = project.getProperty(propertyName);

            // Get the input value
            String inputValue = inputProps.get(propertyName);

            // Get the current property value
            PropertyValue value;
            try {
                value = valueHelper.getPropertyValue(templateProperty,
                        inputValue, true, projectProperty);
            }
            catch (PropertyTemplateValueException e) {
                // Only the message is kept; the original exception is not attached as a cause.
                throw new TemplatedProjectCreationException(e.getMessage());
            }
            
            // A required property fails if resolution gives no value object or an object holding
            // `null`. For example, a required `repo` with no input and nothing resolved gives
            // "Property 'repo' is required."
            if (templateProperty.isRequired()
                   && (value == null || value.getValue() == null)) {
                throw new TemplatedProjectCreationException("Property '"
                       + propertyName + "' is required.");
            }
        }
    }
    
    /**
     * Values are resolved again here rather than reused from the validation pass, with the same
     * arguments.
     */
    void setProjectProperties(Project project, ProjectTemplate template, Map<String, String> inputProps,
            PropertyTemplateValueHelper valueHelper) throws TemplatedProjectCreationException {
        for (ProjectTemplateProperty templateProperty : template.getPropertyList()) {
            String propertyName = templateProperty.getName();
            ProjectProperty projectProperty = project.getProperty(propertyName);

            // Get the input value
            String inputValue = inputProps.get(propertyName);

            // Get the current property value
            PropertyValue value;
            try {
                value = valueHelper.getPropertyValue(templateProperty,
                        inputValue, true, projectProperty);
            }
            catch (PropertyTemplateValueException e) {
                throw new TemplatedProjectCreationException(e.getMessage());
            }

            // A property whose value resolves to nothing is skipped, so an existing one keeps its
            // current value and no new one is created.
            if (value != null && value.getValue() != null) {
                // An existing property object is updated in place; a new one is created only when
                // the project has none by that name.
                if (projectProperty == null) {
                   projectProperty = new ProjectProperty(propertyName);
                }
                // The secure flag always comes from the template, overwriting whatever the
                // existing property had.
                projectProperty.setSecure(templateProperty.isSecure());
                projectProperty.setValue(value.getValue());
                project.addProperty(projectProperty);
            }
        }
    }
}
