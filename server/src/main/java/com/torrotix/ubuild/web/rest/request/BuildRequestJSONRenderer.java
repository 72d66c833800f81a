/*
 * Translates build requests, exposed in JSON as process requests, between domain objects and JSON.
 * toSimpleJSON writes ids, flags, dates in the pattern "MM/dd/yyyy HH:mm z", status, source, user,
 * location and properties. toExtendedJSON starts from that output and adds status colors,
 * completion, a labelled property list under the same key, merge details and a nested job trace.
 * toObject works the other way: it reads the process id, the forced flag, an optional delay time
 * and optional properties, restores the workflow and builds an originating or non-originating
 * request for the current user, without storing it.
 */
package com.torrotix.ubuild.web.rest.request;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.domain.property.PropertyValueMap;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateProperty;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;
import com.torrotix.ubuild.web.rest.PropertyValueHolderJSONRenderer;
import com.torrotix.ubuild.web.rest.jobtrace.JobTraceJSONRenderer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class BuildRequestJSONRenderer extends BaseJSONRenderer {    
   
    /**
     * The request's project, workflow and user are dereferenced directly. A missing workflow case
     * or build life only leaves that id null.
     */
    public JSONObject toSimpleJSON(BuildRequest processRequest) throws JSONException {
        JSONObject json = new JSONObject();
        Long processInstanceId = null;
        try {
            if (processRequest.getWorkflowCase() != null) {
                processInstanceId = processRequest.getWorkflowCase().getId();
            }
        }
        catch (PersistenceException e) {
            // The checked persistence failure from loading the workflow case is wrapped in a
            // runtime exception, so this method declares only JSONException.
            throw new PersistenceRuntimeException(TranslateMessage.translate("ProcessInstanceForRequestException"), e);
        }

        Long buildLifeId = null;
        if (processRequest.getBuildLife() != null) {
            buildLifeId = processRequest.getBuildLife().getId();
        }
        
        put(json, "id", processRequest.getId());
        put(json, "projectId", processRequest.getProject().getId());
        put(json, "processId", processRequest.getWorkflow().getId());
        put(json, "processInstanceId", processInstanceId);
        put(json, "buildLifeId", buildLifeId);
        put(json, "forced", processRequest.isForced());
        put(json, "startTime", formatDateTime(processRequest.getStartDate()));
        put(json, "workspaceTime", formatDateTime(processRequest.getWorkspaceDate()));
        put(json, "delayTime", formatDateTime(processRequest.getDelayUntilDate()));
        // A request whose status has not been set yet is reported as "New".
        put(json, "status", processRequest.getStatus() == null ? "New" : processRequest.getStatus().getName());
        put(json, "requestSourceType", processRequest.getRequestSource());
        put(json, "requestSource", processRequest.getRequesterName());
        put(json, "user", processRequest.getUser().getName());
        
        put(json, "location", "/rest2/processRequests/" + processRequest.getId());
        
         put(json, "properties", new PropertyValueHolderJSONRenderer()
            .toJSON((PropertyValueHolder) processRequest, false));
        
        return json;
    }
    
    public JSONObject toExtendedJSON(BuildRequest processRequest) throws JSONException, IOException {
        JSONObject json = toSimpleJSON(processRequest);
        
        if (processRequest.getStatus() != null) {
            put(json, "statusColor", processRequest.getStatus().getColor());
            put(json, "statusSecondColor", processRequest.getStatus().getSecondaryColor());
            put(json, "isComplete", processRequest.getStatus().isComplete());
        }
        else {
            // With no status yet, the colors come from DETERMINING_QUIET_PERIOD and the request
            // counts as not complete, matching the "New" status written by toSimpleJSON.
            put(json, "statusColor", BuildRequestStatusEnum.DETERMINING_QUIET_PERIOD.getColor());
            put(json, "statusSecondColor", BuildRequestStatusEnum.DETERMINING_QUIET_PERIOD.getSecondaryColor());
            put(json, "isComplete", false);
        }
        
        // Written under the same "properties" key as the simple form. Here the value is an array
        // of name, value and optional label objects.
        put(json, "properties", propertiesToJson(processRequest));
        put(json, "mergedIntoAnotherRequest", processRequest.isMergedIntoAnotherRequest());
        put(json, "mergedRequestId", processRequest.getMergedRequestId());
        // The job trace is rendered against the request's start date.
        put(json, "jobTrace", new JobTraceJSONRenderer().toNestedStepTracesJSON(processRequest.getJobTrace(), processRequest.getStartDate(), true));
        
        return json;
    }

    /**
     * Each property name yields one object holding its displayed value. A label is added only when
     * the workflow's template defines a property of that name, so labels can be missing.
     */
    private JSONArray propertiesToJson(BuildRequest processRequest)
            throws JSONException {
        JSONArray json = new JSONArray();
        for (String propName : processRequest.getPropertyNames()) {
            PropertyValue propValue = processRequest.getPropertyValue(propName);
            JSONObject jsonProp = new JSONObject();
            WorkflowTemplateProperty templateProperty = processRequest.getWorkflow().getTemplate().getProperty(propName);
            if (templateProperty != null) {
                put(jsonProp, "label", templateProperty.getLabel());
            }
            put(jsonProp, "name", propName);
            put(jsonProp, "value", propValue.getDisplayedValue());
            
            json.put(jsonProp);
        }
        return json;
    }
    
    public BuildRequest toObject(JSONObject json) throws JSONException, PersistenceException {
        // processId is required; getLong throws JSONException when the key is absent.
        Long processId = json.getLong("processId");
        // Boolean.valueOf is true only for the text "true" in any letter case, so a null or any
        // other text gives false.
        boolean forced = Boolean.valueOf(optJSONString(json, "forced"));
        // The delay time is parsed and checked before any lookup, so a malformed or past time
        // fails before the workflow is restored.
        Date delayUntilDate = parseDelayTime(optJSONString(json, "delayTime"));
        PropertyValueMap properties = null;
        if(json.has("properties")) {
            JSONArray jsonProperties = json.getJSONArray("properties");
            properties = new PropertyValueHolderJSONRenderer().toObject(jsonProperties);
        }
        
        Workflow process = WorkflowFactory.getInstance().restore(processId);
        if (process == null) {
            // An unknown process id is rejected with IllegalArgumentException rather than
            // producing a request.
            throw new IllegalArgumentException(TranslateMessage.translate("ProcessNotFoundForException", String.valueOf(processId)));
        }

        UBuildUser user = UnitOfWork.getCurrent().getUser();
        
        BuildRequest buildRequest = null;
        // An originating request is built from the process's build profile, with the properties
        // passed in at creation. A non-originating request must name an existing build life, and
        // its properties are copied in afterwards one by one.
        if (process.isOriginating()) {
            buildRequest = BuildRequest.createOriginatingRequest(process.getBuildProfile(), user, RequestSourceEnum.Manual, user, null, properties);
        }
        else {
            // Read only on this branch, so originating requests need no buildLifeId. Here it is
            // required, and getLong throws JSONException if it is missing.
            Long buildLifeId = json.getLong("buildLifeId");
            BuildLife buildLife = BuildLifeFactory.getInstance().restore(buildLifeId);
            if (buildLife == null) {
                throw new IllegalArgumentException(TranslateMessage.translate("BuildLifeNotFoundFor", String.valueOf(buildLifeId)));
            }
        
            buildRequest = BuildRequest.createNonOriginatingRequest(buildLife, process, user, RequestSourceEnum.Manual, user);
            // Copy any properties given in the JSON into the new BuildRequest object
            if(properties != null) {
                for(String propName : properties.getPropertyNames()) {
                    buildRequest.setPropertyValue(propName, properties.getPropertyValue(propName));
                }
            }
        }
        // The forced flag applies to both kinds of request.
        buildRequest.setForcedFlag(forced);
        
        if (delayUntilDate != null) {
            buildRequest.setDelayUntilDate(delayUntilDate);
            // The log text uses Date's default toString form, not the JSON date pattern.
            buildRequest.logMessage("Requested to run at " + delayUntilDate);
        }
        
        return buildRequest;
    }

    /**
     * A blank string means no delay and returns null. Text that cannot be parsed, or a time
     * earlier than now, is rejected with IllegalArgumentException.
     */
    private Date parseDelayTime(String dateTimeString) {
        Date delayDate = null;
        try {
            delayDate = parseDateTime(dateTimeString);
        }
        catch (ParseException e) {
            throw new IllegalArgumentException(TranslateMessage.translate("DelayDateTimeFormatException"));
        }
        if (delayDate != null && delayDate.before(new Date())) {
            throw new IllegalArgumentException(TranslateMessage.translate("DelayDateTimeFutureException"));
        }
        return delayDate;
    }
    
    private Date parseDateTime(String dateTimeString) throws ParseException {
        Date date = null;
        if (!StringUtils.isBlank(dateTimeString)) {
            // A new SimpleDateFormat is created on each call because instances of that class are
            // not thread-safe to share. The pattern matches formatDateTime, so a delayTime written
            // by toSimpleJSON can be read back here. DateFormat.parse reads from the start of the
            // text and may ignore trailing characters.
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm z");
            date = df.parse(dateTimeString);
        }
        return date;
    }
    
    /**
     * Null dates stay null in the JSON. Others are formatted in the JVM's default time zone, whose
     * name the "z" field appends.
     */
    private String formatDateTime(Date dateTime) {
        String dateTimeString = null;
        if (dateTime != null) {
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm z");
            dateTimeString = df.format(dateTime);
        }
        return dateTimeString;
    }
}
