package com.torrotix.ubuild.web.project;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.workflow.ComputedWorkflowPropertyStateMap;
import com.torrotix.ubuild.domain.workflow.ProcessLevelPropertyTemplate;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowUserOverrideablePropertyHelper;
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
 * This supports some workflow property tasks that are shared between dashboard tasks and myworkflowactivity tasks.
 */
public class WorkflowPropertyTaskHelper {

    public static final String PROP_PARAM_PREFIX = "property:";
    public static final String UPDATED_PROP_PARAM = "updatedPropName";


    /**
     * Handle the Ajax property state update for derived properties.
     * <p>
     * We are given the user property selections for SPs (override properties) and CPs. Note that this is forwarded 
     * from the dashboard page, so we don't re-verify the permissions on the user values / properties. The user can 
     * forge the web request, but then they must have permission to produce such a workflow run, so they aren't doing
     * anything isn't already allowed.
     */
    public DynamicResponse updateDerivedPropertiesAjax(Workflow workflow, HttpServletRequest request,
            HttpServletResponse response) {
        // get the changed names.
        String[] propertynames = Form.getStringValues(request, UPDATED_PROP_PARAM);
        Set<String> changedNames = new LinkedHashSet<String>();
        if (propertynames != null) {
            for (String propname : propertynames) {
                if (!propname.startsWith(PROP_PARAM_PREFIX)) {
                    throw new IllegalArgumentException(
                            TranslateMessage.translate("MalformedPropertyNameError", propname));
                }

                String name = propname.substring(PROP_PARAM_PREFIX.length());
                changedNames.add(name);
            }
            changedNames.remove(null);
            changedNames.remove("");
        }
        // these have to be simply the selected values, not the SOTs, because all that
        // code tends to throw errors (on validation, etc.)
        Map<String, String> prop2SelectedValue = new HashMap<String, String>();
        for (ProcessLevelPropertyTemplate prop : workflow.getRequestPropertyList()) {
            Set<String> userValues = new LinkedHashSet<String>();

            String[] valueArray = Form.getStringValues(request, PROP_PARAM_PREFIX + prop.getName());
            if (valueArray != null) {
                // we don't re-verify the permissions on the user values / properties. The user can forge the
                // web request, but then they must have permission to produce such a workflow run, so they aren't
                // doing anything isn't already allowed.
                Collections.addAll(userValues, valueArray);
            }
            userValues.remove("");
            userValues.remove(null);

            prop2SelectedValue.put(prop.getName(), StringUtils.join(userValues, ","));
        }

        LookupContext lookupContext = new LookupContext(workflow.getProject(), workflow);
        LookupContext.bind(lookupContext);
        ComputedWorkflowPropertyStateMap fieldStates;
        try {
            // compute the property visibility
            WorkflowUserOverrideablePropertyHelper helper = new WorkflowUserOverrideablePropertyHelper(workflow);
            Set<ProcessLevelPropertyTemplate> changedProps = helper.getPropertiesWithNames(changedNames);
            fieldStates = helper.calculateFieldStatesForDerivedProperties(changedProps, prop2SelectedValue);
        }
        finally {
            LookupContext.unbind();
        }

        // convert the map in to a JSON string suitable for the webbrowser.
        // ex: {"fieldStates":{
        // "property1":{
        // id:"property1", required:"none", visible:"show", enabled:"false", value:"red,blue"},
        // "property2":{
        // id:"property2", required:"none", visible:"show", enabled:"true", value:""},
        // "property3":{
        // id:"property3", required:"none", visible:"hide"}
        // }
        // }
        
        Map<Object,Object> responseJson = new HashMap<Object,Object>();
        responseJson.put("fieldStates", fieldStates);
        
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeNulls();
        Gson gson = gsonBuilder.create();
        return new ContentResponse("application/json", gson.toJson(responseJson));
    }

    
}
