/*
 * Creates a TemplatedSourceConfig and fills its properties from a template and the caller's input
 * values. createSourceConfig constructs the config and then calls setProjectProperties with the
 * build profile's project. For each template property, a PropertyTemplateValueHelper, wired with
 * scripted and job-execution helpers bound to that project, works out the value from the input,
 * the template and any existing property. A required property left without a value aborts the run,
 * and any other resolved value creates or updates a property.
 */
package com.torrotix.ubuild.domain.source.template;

import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.PropertyTemplateValueException;
import com.torrotix.ubuild.domain.property.PropertyTemplateValueHelper;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.source.SourceConfigProperty;
import com.torrotix.ubuild.domain.workflow.JobExecutionWorkflowPropertyHelper;
import com.torrotix.ubuild.domain.workflow.ScriptedWorkflowPropertyHelper;

import java.util.Map;

public class TemplatedSourceConfigHelper {
    
    public TemplatedSourceConfig createSourceConfig(String name, BuildProfile buildProfile, 
            SourceConfigTemplate template, Map<String, String> inputProps) 
            throws TemplatedSourceConfigCreationException {        
        // The constructor validates its arguments and registers the config with the build profile
        // before any property value is resolved.
        TemplatedSourceConfig sourceConfig = new TemplatedSourceConfig
                (buildProfile, name, template);
        Project project = buildProfile.getProject();
        
        setProjectProperties(project, sourceConfig, template, inputProps);
        
        return sourceConfig;
    }
    
    public void setProjectProperties(Project project, TemplatedSourceConfig sourceConfig, 
            SourceConfigTemplate template, Map<String, String> inputProps)
            throws TemplatedSourceConfigCreationException {
        ScriptedWorkflowPropertyHelper scriptedHelper = new ScriptedWorkflowPropertyHelper();
        scriptedHelper.setProject(project);
        JobExecutionWorkflowPropertyHelper jobExecHelper = new JobExecutionWorkflowPropertyHelper();
        jobExecHelper.setProject(project);
        PropertyTemplateValueHelper valueHelper = new PropertyTemplateValueHelper(scriptedHelper, jobExecHelper);
        
        for (SourceConfigTemplateProperty propertyTemplate : template.getPropertyList()) {
            String propertyName = propertyTemplate.getName();
            SourceConfigProperty property = sourceConfig.getProperty(propertyName);
            // inputProps must be non-null; a name that is absent from it passes null as the input
            // value.
            String inputValue = inputProps.get(propertyName);
            PropertyValue value;
            
            try {
                value = valueHelper.getPropertyValue(propertyTemplate, inputValue, true, property);
                
                // Either a null PropertyValue or a null inner value counts as missing.
                if (propertyTemplate.isRequired() && ((value == null) || (value.getValue() == null))) {
                    throw new TemplatedSourceConfigCreationException
                            ("Property '" + propertyName + "' is required.");
                }
                
                if ((value != null) && (value.getValue() != null)) {
                    // A property is created when none exists; an existing one is updated in place
                    // and its secure flag is set again from the template.
                    if (property == null) {
                        property = new SourceConfigProperty(propertyName, null, value.getValue(), 
                                propertyTemplate.isSecure());
                    }
                    else {
                        property.setSecure(propertyTemplate.isSecure());
                        property.setValue(value.getValue());
                    }
                    // For an existing property already in the list, addProperty does nothing, so
                    // an in-place update does not trigger the duplicate-name exception.
                    sourceConfig.addProperty(property);
                }
            }
            catch (PropertyTemplateValueException exception) {
                // The value error is turned into the creation exception using only its message.
                throw new TemplatedSourceConfigCreationException(exception.getMessage());
            }
        }
    }
}
