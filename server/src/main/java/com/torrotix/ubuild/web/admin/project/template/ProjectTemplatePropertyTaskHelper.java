/*
 * Answers an AJAX request by recomputing the field states of derived project template properties.
 * The names of the changed properties and the current value of every template property are read
 * from the request. The calculation runs inside a bound LookupContext, and the resulting state map
 * is returned as JSON.
 */
package com.torrotix.ubuild.web.admin.project.template;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateProperty;
import com.torrotix.ubuild.domain.project.template.ProjectTemplatePropertyConfigurationHelper;
import com.torrotix.ubuild.domain.property.ComputedPropertyTemplateStateMap;
import com.torrotix.ubuild.domain.property.PropertyTemplate;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.web.controller.ContentResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * For helping form tasks deal with retrieving and updating project template properties.
 */
public class ProjectTemplatePropertyTaskHelper {
    /**
     *  field name prefix for properties
     */
    public static final String PROP_PARAM_PREFIX = "property:";
    
    /**
     * Request parameter carrying the changed field names, each still with the "property:" prefix.
     */
    public static final String UPDATED_PROP_PARAM = "updatedPropName";
    
    /**
     * Returns a JSON object which has new field states for all props affected by 
     * the change in one or several change properties.
     * 
     * for now, this only works for the derived property values.
     */
    public DynamicResponse updateDerivedPropertiesAjax(ProjectTemplate projectTemplate, Project project, HttpServletRequest request, HttpServletResponse response) {
        // Null when the parameter is absent; then no property counts as changed.
        String[] propertynames = Form.getStringValues(request, UPDATED_PROP_PARAM);
        Set<String> changedNames = new LinkedHashSet<String>();
        if (propertynames != null) {
            for (String propname : propertynames) {
                // Any name without the prefix rejects the whole request with
                // IllegalArgumentException.
                if (!propname.startsWith(PROP_PARAM_PREFIX)) {
                    throw new IllegalArgumentException(TranslateMessage.translate("MalformedPropertyNameError", propname));
                }
                // E.g. "property:os" becomes "os"; a bare "property:" becomes "", which is dropped
                // below.
                String name = propname.substring(PROP_PARAM_PREFIX.length());
                changedNames.add(name);
            }
            // clean up null and empty names
            changedNames.remove(null);
            changedNames.remove("");
        }
        
        Map<String, String> prop2SelectedValue = new HashMap<String, String>();
        // Builds one entry per template property even when nothing was submitted for it, giving an
        // empty string.
        for (ProjectTemplateProperty prop:projectTemplate.getPropertyList()) {
            // LinkedHashSet drops repeats but keeps order: submitted "a", "", "b", "a" join to
            // "a,b".
            Set<String> userValues = new LinkedHashSet<String>();
            String[] valueArray = Form.getStringValues(request, PROP_PARAM_PREFIX + prop.getName());
            if (valueArray != null) {
                Collections.addAll(userValues, valueArray);
            }
            userValues.remove("");
            userValues.remove(null);
            
            prop2SelectedValue.put(prop.getName(), StringUtils.join(userValues, ","));
        }
        
        LookupContext lookupContext = new LookupContext();
        // Without a project the context is bound with no project set.
        if (project != null) {
            lookupContext.setProject(project);
        }
        // The finally block unbinds even when the calculation throws, so the binding does not
        // outlive this call.
        LookupContext.bind(lookupContext);
        ComputedPropertyTemplateStateMap fieldStates;
        try {
            ProjectTemplatePropertyConfigurationHelper helper = new ProjectTemplatePropertyConfigurationHelper(projectTemplate);
            // Only the properties named in changedNames are passed as the change set.
            Set<PropertyTemplate> changedProps = helper.getPropertiesWithNames(changedNames);
            fieldStates = helper.calculateFieldStatesForDerivedProperties(changedProps, prop2SelectedValue);
        }
        finally {
            LookupContext.unbind();
        }
        
        Map<Object, Object> responseJson = new HashMap<Object, Object>();
        responseJson.put("fieldStates", fieldStates);
      
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Null values are written as JSON null instead of being dropped from the output.
        gsonBuilder.serializeNulls();
        Gson gson = gsonBuilder.create();
      
        // The body is an object with a single "fieldStates" member.
        return new ContentResponse("application/json", gson.toJson(responseJson));        
    }
    
}
