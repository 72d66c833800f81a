package com.torrotix.ubuild.web.project;

import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.PropertyTemplateValueException;
import com.torrotix.ubuild.domain.property.PropertyTemplateValueHelper;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.property.PropertyValueMap;
import com.torrotix.ubuild.domain.workflow.JobExecutionWorkflowPropertyHelper;
import com.torrotix.ubuild.domain.workflow.ProcessLevelPropertyTemplate;
import com.torrotix.ubuild.domain.workflow.ScriptedWorkflowPropertyHelper;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.util.FormErrors;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class that is responsible for setting properties on process requests seen in the web interface.
 */
public class BuildRequestPropertiesHelper {
    
    /**
     * Copy the properties in the given PropertyValueMap as properties for the given BuildRequest.
     * 
     * @param buildRequest object to receive the properties.
     * @param propertyMap contains properties to use on the build request.
     */
    public void setWorkflowPropertiesOnRequest(BuildRequest buildRequest, PropertyValueMap propertyMap) {
        for (String propName : propertyMap.getPropertyNames()) {
            buildRequest.setPropertyValue(propName, propertyMap.getPropertyValue(propName));
        }
    }

    /**
     * Read the set of properties that can be configured by the user and return them in a PropertyValueMap.
     *
     * @param request the http request from which to read the user-supplied properties.
     * @param project the project from which the build can be requested.
     * @param workflow the workflow for which the properties will be set.
     * @param buildLife the build life (may be null) from which the workflow would be requested.
     * @param buildConfig the build configuration (may be null, affects workflow request properties depending on workflow settings).
     * @param errors the webpage errors reporting object.
     * @return PropertyValueMap containing all property values from the request.
     */
    public PropertyValueMap readWorkflowPropertiesFromRequest(HttpServletRequest request, Project project,
            Workflow workflow, BuildLife buildLife, BuildConfiguration buildConfig, FormErrors errors) {
        
        Map<String, String> requestProps = new HashMap<String, String>();
        
        for (ProcessLevelPropertyTemplate property : workflow.getRequestPropertyList()) {
            if (property.isUserMayOverride()) {
                String name = property.getName();
                
                if (buildConfig != null && buildConfig.isContainsProperty(name)) {
                    requestProps.put(name, buildConfig.getProperty(name));
                }
                else {
                    String fieldName = "property:" + name;
                    String[] values = Form.getStringValues(request, fieldName);
                    
                    if (values != null && values.length > 0) {
                        requestProps.put(name, StringUtils.join(values, ","));
                    }
                }
            }
        }
        
        ScriptedWorkflowPropertyHelper scriptedHelper = new ScriptedWorkflowPropertyHelper();
        scriptedHelper.setBuildLife(buildLife);
        scriptedHelper.setProject(project);
        scriptedHelper.setWorkflow(workflow);
        
        JobExecutionWorkflowPropertyHelper jobExecHelper = new JobExecutionWorkflowPropertyHelper();
        jobExecHelper.setBuildLife(buildLife);
        jobExecHelper.setProject(project);
        jobExecHelper.setWorkflow(workflow);

        PropertyTemplateValueHelper valueHelper = new PropertyTemplateValueHelper(scriptedHelper, jobExecHelper);

        PropertyValueMap result = new PropertyValueMap();
        
        // read all properties, whether supplied by request or from build configuration
        for (ProcessLevelPropertyTemplate property : workflow.getAllTemplateProperties()) {
            if (property.isUserMayOverride()) {
                String name = property.getName();
                String fieldName = "property:" + name;
                
                if (buildConfig != null && buildConfig.isContainsProperty(name)) {
                    boolean isPropSecure = buildConfig.isPropSecure(name);
                    result.setPropertyValue(name, buildConfig.getProperty(name), isPropSecure);
                }
                else {
                    String value = requestProps.get(name);
    
                    try {
                        PropertyValue propertyValue = valueHelper.getPropertyValue(property, value, property.isUserMayOverride(), null);
                        result.setPropertyValue(name, propertyValue);
                    }
                    catch (PropertyTemplateValueException e) {
                        errors.addFieldError(fieldName, e.getMessage());
                    }
                }
            }
        }
        return result;
    }

}
