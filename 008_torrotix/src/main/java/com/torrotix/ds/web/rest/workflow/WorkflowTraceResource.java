package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.devilfish.apps.plugin.PluginExecutionListener;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.web.annotations.ProducesNoContent;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.web.param.workflow.WorkflowTraceParam;
import com.torrotix.ds.web.rest.logs.LogResource;
import com.torrotix.ds.web.rest.process.ProcessRequestResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.ds.web.rest.runtime.ApplicationProcessRequestResource;
import com.torrotix.ds.web.rest.runtime.ComponentProcessRequestResource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/workflow")
public class WorkflowTraceResource {
    
    private static final Logger log = Logger.getLogger(WorkflowTraceResource.class);

    /**
     * Each call returns a new instance, so no state is shared between callers.
     */
    public static WorkflowTraceResource getInstance() {
        return new WorkflowTraceResource();
    }

    /**
     * Returns null when no activity resource is registered for the trace's class name, and callers
     * pass that null on as their own result.
     */
    public JSONObject toJSON(ActivityTrace activityTrace) throws Exception {
        // look for an ActivityResource for this activityTrace 
        String classname = activityTrace.getActivityClassName();
        AbstractActivityResource<?> resource = ActivityResource.getInstance()
                .getResourceForClassName(classname);

        // if we found one, let it convert the activityTrace to json
        JSONObject result = null;
        // Only a warning is logged here so that one unknown activity type does not fail the whole
        // request.
        if (resource == null) {
            log.warn("No resource class found for classname " + classname);
        }
        else {
            result = resource.traceToJSON(activityTrace);    
        }
        
        return result;
    }
    
    /**
     * Retrieve the currently executing activities. This is just a top-level scan. The activities may
     * contain their own currently executing substeps.
     * @return activities in a collection
     * @throws Exception
     */
    @GET
    @Path("currentActivity")
    @Produces("application/json")
    public JSONArray getCurrentActivityList(@QueryParam("parentRequestId") 
            String parentRequestId) throws Exception {
        JSONArray result = new JSONArray();
        
        List<Object> requestObjects = getDeployRuntimeFactory()
                .getExecutingProcessRequestObjects(parentRequestId);
        // Requests the user may not read throw SecurityException from assertRead and are dropped
        // from the list, so callers get a shorter list rather than an error.
        for (Object requestObject : requestObjects) {
            try {
                // Only the first matching branch is used for each object, and objects of any other
                // type are left out of the result.
                if (requestObject instanceof ApplicationProcessRequest) {
                    ApplicationProcessRequest processRequest = (ApplicationProcessRequest) requestObject;
                    processRequest.assertRead();
                    JSONObject requestJson = new ApplicationProcessRequestResource().
                            toJSON(processRequest, JSONOutputType.BASIC, JSONOutputType.LINKED);
                    
                    // the type and id distinguish ComponentProcessRequest and ApplicationProcessRequest
                    requestJson.put("processRequestType", "application");
                    requestJson.put("executable", processRequest.userCanExecute());
                    result.put(requestJson);
                }
                else if (requestObject instanceof ComponentProcessRequest) {
                    ComponentProcessRequest processRequest = (ComponentProcessRequest) requestObject;
                    processRequest.assertRead();
                    JSONObject requestJson = new ComponentProcessRequestResource().
                            toJSON(processRequest, JSONOutputType.BASIC, JSONOutputType.LINKED);
                    
                    // the type and id distinguish ComponentProcessRequest and ApplicationProcessRequest
                    requestJson.put("processRequestType", "component");
                    requestJson.put("executable", processRequest.userCanExecute());
                    result.put(requestJson);
                }
                else if (requestObject instanceof ProcessRequest) {
                    // Generic process request, only listed when it runs against a resource
                    ProcessRequest processRequest = (ProcessRequest) requestObject;
                    SecuredPersistentProcess process = processRequest.getProcess();
                    process.assertRead();
                    String resourceId = processRequest.getPropSheet().
                            getPropValue("resource.id");
                    // Generic requests with no resource.id are never listed, because the entry
                    // needs the resource summary built below.
                    if (!StringUtil.isEmpty(resourceId)) {
                        JSONObject requestJson = new ProcessRequestResource().
                                toJSON(processRequest);
                        requestJson.put("process", ProcessResource.getInstance().
                                toJSON(process));
                        
                        // the type and id distinguish ProcessRequest, ComponentProcessRequest,
                        // and ApplicationProcessRequest
                        requestJson.put("processRequestType", "generic");
                        requestJson.put("executable", processRequest.userCanExecute());

                        // add summary data about the resource that is processing the processRequest
                        Resource resource = getResourceFactory().getResourceForId(UUID.fromString(resourceId));
                        requestJson.put("resource", new ResourceResource().toJSON(resource, JSONOutputType.BASIC, JSONOutputType.LINKED));
                        result.put(requestJson);
                    }
                }
            }
            catch (SecurityException e) {
                // Only logged at debug level, so skipped entries leave no trace in the log at
                // normal levels.
                if (log.isDebugEnabled()) {
                    log.debug("Skipping process due to security exception: " + e.getMessage());
                }
            }
        }

        return result;
    }
    
    /**
     * If the current user can execute the activities within the
     * workflow, return true.
     * 
     * @param workflowId
     *         The workflow id in question
     * 
     * @return True if allowed to execute workflow; False if not.
     */
    private boolean userCanExecute(UUID workflowId) {
        // Each of the three checks below may overwrite result, so when several ids are set the
        // application request decides over the component request, which decides over the generic
        // one. A component or application request whose read check fails leaves the earlier answer
        // in place, and with no ids set the answer stays false.
        boolean result = false;
        
        WorkflowTrace workflowTrace = getWorkflowFactory().getWorkflowTraceById(workflowId);
        ActivityTrace rootActivity = workflowTrace.getRoot();
        
        if (rootActivity != null) {
            // See if executable by checking the process request
            String processRequestId = rootActivity.getPropertyValue("process.request.id");
            if (!StringUtils.isEmpty(processRequestId)) {
                ProcessRequest request = ProcessRequestFactory.getInstance()
                        .getProcessRequest(UUID.fromString(processRequestId));
                result = request.userCanExecute();
            }
            // See if executable by checking the component process request
            String compRequestId = rootActivity.getPropertyValue("activity.comp.request.id");
            if (!StringUtils.isEmpty(compRequestId)) {
                ComponentProcessRequest request = getDeployRuntimeFactory()
                        .getComponentProcessRequest(UUID.fromString(compRequestId));
                // Execute rights are only taken from this request when the user can read it;
                // otherwise result keeps the value from the generic check above.
                if (request.hasRead()) {
                    result = request.userCanExecute();
                }
            }
            // See if executable by checking the application process request
            String appRequestId = rootActivity.getPropertyValue("activity.app.request.id");
            if (!StringUtils.isEmpty(appRequestId)) {
                ApplicationProcessRequest request = getDeployRuntimeFactory()
                        .getApplicationProcessRequest(UUID.fromString(appRequestId));
                // Both the application and the environment must be readable before the application
                // request's execute flag is used.
                if (request.getApplication().hasRead() && 
                    request.getEnvironment().hasRead()) {
                    result = request.userCanExecute();
                }
            }
        }
        
        return result;
    }
    
    /**
     * Pause a running workflow      
     * @param workflowId the workflow ID
     * @return
     * @throws Exception
     */
    @PUT
    @Path("{workflowId}/pause")
    @Produces("application/json")
    public JSONObject pauseWorkflow(@PathParam("workflowId") UUID workflowId) throws Exception {
        // The permission check comes before the runtime is called, so a denied user never changes
        // the workflow's state.
        if (!userCanExecute(workflowId)) {
            throw new SecurityException(
                    TranslateUtil.getInstance().getValue("User %s does not have sufficient permissions "
                            + "to pause workflow %s", 
                    new Object[] { UserLookup.getUser().getName(), workflowId } ));
        }
        
        WorkflowRuntime runtime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
        runtime.pauseWorkflow(workflowId);
        // Success is signalled by an empty JSON object, because the result of the runtime call is
        // not returned.
        return new JSONObject();
    }
    
    /**
     * Resume a paused workflow
     * @param workflowId the workflow ID
     * @return
     * @throws Exception
     */
    @PUT
    @Path("{workflowId}/resume")
    @Produces("application/json")
    public JSONObject resumeWorkflow(@PathParam("workflowId") UUID workflowId) throws Exception {
        // The same execute rule as pause applies, because userCanExecute does not tell one action
        // from another.
        if (!userCanExecute(workflowId)) {
            throw new SecurityException(
                    TranslateUtil.getInstance().getValue("User %s does not have sufficient permissions "
                            + "to resume workflow %s", 
                    new Object[] { UserLookup.getUser().getName(), workflowId } ));
        }
        
        WorkflowRuntime runtime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
        runtime.resumeWorkflow(workflowId);
        return new JSONObject();
    }
    
    /**
     * Cancel a workflow
     * @param workflowId the workflow ID
     * @return
     * @throws Exception
     */
    @PUT
    @Path("{workflowId}/cancel")
    @Produces("application/json")
    public JSONObject cancelWorkflow(@PathParam("workflowId") UUID workflowId) throws Exception {
        // The same execute rule as pause applies; the check must stay ahead of cancelWorkflow.
        if (!userCanExecute(workflowId)) {
            throw new SecurityException(
                    TranslateUtil.getInstance().getValue("User %s does not have sufficient permissions "
                            + "to cancel workflow %s", 
                    new Object[] { UserLookup.getUser().getName(), workflowId } ));
        }
        
        WorkflowRuntime runtime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
        runtime.cancelWorkflow(workflowId);
        return new JSONObject();
    }

    /** 
     * Gets the root activity trace that corresponds to the component 
     * process execution request id. Used to represent the relationship between
     * this component process and its descendants.
     * 
     * @param componentProcessRequestId
     *          The id of the component process execution request.
     * @return
     *          The json representation of the root activity trace corresponding
     *          to this component process execution.
     * @throws Exception
     */
    @GET
    @Path("componentProcessRequest/{componentProcessRequestId}")
    @Produces("application/json")
    public JSONObject getComponentProcessExecution(
            @PathParam("componentProcessRequestId") UUID componentProcessRequestId) 
                    throws Exception {
        JSONObject result = new JSONObject();

        ComponentProcessRequest request =  getDeployRuntimeFactory().getComponentProcessRequest(
                componentProcessRequestId);
        
        // There may not be a request if clean up expunged this process
        if (request != null) {
            // Reading the trace needs read access on the owning component request.
            request.assertRead();
            
            WorkflowTrace workflowTrace = getWorkflowFactory()
                    .getWorkflowTraceById(request.getTraceId());
            
            // if there is no workflowTrace yet, we may have an error to display
            // otherwise, get details from the trace regarding the running workflow
            String error = request.getPropSheet().getPropValue("error");
            // The result stays an empty object when the trace exists but has no root yet, or when
            // there is neither a trace nor an error.
            if (workflowTrace != null) {
                ActivityTrace activityTrace = workflowTrace.getRoot();
                
                if (activityTrace != null) {
                    result = toJSON(activityTrace);
                }
            }
            else if (error != null) {
                // since we don't have a workflow trace, this indicates an error occurred
                // before workflow execution started, so include that error text in the
                // results to notify the user.
                result.put("error", error);
            }
        }
        else {
            // An id that is not found gives an error entry instead of an exception, so the page
            // can still show a message.
            result.put("error", "Component Process Request does not exist. It may have "
                    + "been cleaned up.");
        }
        
        return result;
    }
    
    /**
     * Fetch only the children of component process request trace
     * @param componentProcessRequestId
     * @return
     * @throws Exception
     */
    @GET
    @Path("componentProcessRequestChildren/{componentProcessRequestId}")
    @Produces("application/json")
    public JSONArray getComponentProcessExecutionChildren(
            @PathParam("componentProcessRequestId") UUID componentProcessRequestId) 
                    throws Exception {
        JSONObject rootJson = getComponentProcessExecution(componentProcessRequestId);
        JSONArray result = new JSONArray();
        
        // Guards against the null that toJSON returns for an unknown activity class. The error
        // responses and leaf activities carry no "children" key, so they all give an empty array.
        if (rootJson != null && rootJson.has("children")) {
            result = rootJson.getJSONArray("children");
        }
        
        return result;
    }

    /** 
     * Gets the root activity trace corresponding to the deployment request
     * 
     * @param applicationProcessRequestId
     *          The id of the deployment request
     * @return
     *          The json representation of the root activity trace corresponding
     *          to the deployment request
     * @throws Exception
     */
    @GET
    @Path("applicationProcessRequest/{applicationProcessRequestId}")
    @Produces("application/json")
    public JSONObject getApplicationProcessExecution(
            @PathParam("applicationProcessRequestId") UUID applicationProcessRequestId)
                    throws Exception {
        JSONObject result = new JSONObject();
        
        ApplicationProcessRequest request = getDeployRuntimeFactory()
                .getApplicationProcessRequest(applicationProcessRequestId);
        // There may not be a request if clean up expunged this process
        if (request == null) {
            result.put("error", "Application Process Request does not exist. It may have "
                    + "been cleaned up.");
            return result;
        }
        // Read access on the deployment request is required before any trace data is returned.
        request.assertRead();

        WorkflowTrace workflowTrace = getWorkflowFactory()
                .getWorkflowTraceById(request.getTraceId());

        // if there is no workflowTrace yet, we may have an error to display
        // otherwise, get details from the trace regarding the running workflow
        String error = request.getPropSheet().getPropValue("error");
        if (workflowTrace != null) {
            ActivityTrace activityTrace = workflowTrace.getRoot();
            if (activityTrace != null) {
                result = toJSON(activityTrace);
            }
        }
        else if (error != null) {
            // since we don't have a workflow trace, this indicates an error occurred
            // before workflow execution started, so include that error text in the
            // results to notify the user.
            result.put("error", error);
        }
        
        return result;
    }
    
    /**
     * Gets an activity trace by its associated approval id
     */
    @GET
    @Path("activityByApprovalId/{approvalId}")
    @Produces("application/json")
    public JSONObject getActivityByApprovalId(
            @PathParam("approvalId") String approvalId) throws Exception {

        JSONObject result = new JSONObject();
        
        // An approval id that is not a UUID makes UUID.fromString throw IllegalArgumentException.
        Approval approval = getTaskFactory().getApprovalForId(UUID.fromString(approvalId));
        ProcessRequestBase processRequest = getDeployRuntimeFactory().getProcessRequestForApproval(approval);
        // Read access is checked against the request that owns the approval, not against the trace
        // itself.
        processRequest.assertRead();

        ActivityTrace activityTrace = getWorkflowFactory().getActivityTraceForApproval(approval);
        // An approval with no trace gives an empty object.
        if (activityTrace != null) {
            result = toJSON(activityTrace);
        }
        
        return result;
    }

    /**
     * Gets properties for the provided workflow activity trace and parents
     */
    @GET
    @Path("{workflowTraceId}/{activityTraceId}/properties")
    @Produces("application/json")
    public JSONObject getActivityTraceProperties(
            @PathParam("workflowTraceId") WorkflowTraceParam workflowTraceParam,
            @PathParam("activityTraceId") UUID activityTraceId) throws Exception {
        WorkflowTrace workflowTrace = workflowTraceParam.getValue();
        ActivityTrace activityTrace = workflowTrace.getActivityTraceById(activityTraceId);
        
        return getActivityTraceProperties(activityTrace);
    }
    
    /**
     * Upload and process a plugin dialogue's output properties
     */
    @POST
    @Path("/outputProps/{dialogueId}")
    @ProducesNoContent
    public Response uploadOutputProperties(InputStream input, 
                                           @Context HttpServletRequest request, 
                                           @PathParam("dialogueId") String dialogueId) throws IOException {
                                           
        // Confirm token is ok and extract the reference ID
        dialogueId = LogResource.getInstance().validateUploadTokenAndExtractReferenceId(request, dialogueId);
        UUID dialogueUUID = UUID.fromString(dialogueId);

        // Use java.util.Properties to read the input into key & value
        Properties outputProperties = new Properties();
        // Properties.load on a stream reads ISO-8859-1 and takes key=value lines. The whole body
        // is read before the dialogue lookup, even when the dialogue turns out not to exist.
        outputProperties.load(input);
        
        // Get the associated dialogue and its listener
        SaDialogueStore store = ServiceRegistry.getInstance().getInstance(SaDialogueStore.class);
        SaDialogue dialogue = store.getDialogue(dialogueUUID);
        if (dialogue != null) {
            SaDialogueEventListener listener = dialogue.getListener();
            if (listener instanceof PluginExecutionListener) {
                PluginExecutionListener pluginListener = (PluginExecutionListener) listener;
                // Status is matched without regard to case. "Success" completes and
                // "PLUGIN_TASK_CANCELLED" cancels; any other value, or a missing Status, is
                // reported as a failure.
                String status = outputProperties.getProperty("Status");
                if ("Success".equalsIgnoreCase(status)) {
                    pluginListener.pluginCommandCompleted(dialogue, outputProperties);
                }
                else if ("PLUGIN_TASK_CANCELLED".equalsIgnoreCase(status)) {
                    pluginListener.pluginCommandCancelled(dialogue, outputProperties);
                }
                else {
                    pluginListener.pluginCommandFailed(dialogue, outputProperties);
                }
                
                // A 204 with no body is returned only after the listener has been told about the
                // result.
                return Response.noContent().build();
            }
            else {
                String error = "Plugin dialogue does not have a valid PluginExecutionListener. ";
                if (listener == null) {
                    error += "Listener is null.";
                }
                else {
                    error += "Listener is of type: " + listener.getClass();
                }
                // A dialogue whose listener is missing or of another type is rejected, and the
                // listener's class is named in the message.
                throw new IllegalArgumentException(error);
            }
        }
        else {
            throw new IllegalArgumentException("Plugin dialogue " + dialogueId + " does not exist.");
        }
    }
    
    /**
     * Determines if the specified activity trace has completed.
     * @param workflowTraceParam
     * @param activityTraceId
     * @return
     * @throws Exception
     */
    @GET
    @Path("/{workflowTraceId}/{activityTraceId}/completed")
    @Produces("application/json")
    public JSONObject isActivityTraceCompleted(
        @PathParam("workflowTraceId") WorkflowTraceParam workflowTraceParam,
        @PathParam("activityTraceId") UUID activityTraceId) throws Exception {
        WorkflowTrace workflowTrace = workflowTraceParam.getValue();
        ActivityTrace activityTrace = workflowTrace.getActivityTraceById(activityTraceId);
        
        JSONObject completedObject = new JSONObject();
        // An activity counts as completed once it has an end time, whatever its result.
        completedObject.put("completed", activityTrace.getEndedOn() != null);
        
        return completedObject;
    }
    
    JSONObject getActivityTraceProperties(ActivityTrace activityTrace) throws Exception {
        JSONObject json = new JSONObject();
        
        // Get the output properties
        ActivityTrace rootActivityTrace = activityTrace.getRootParent();
        // Without a property.context.id on the root there are no output properties, and only the
        // input properties below are returned.
        String contextIdString = rootActivityTrace.getPropertyValue("property.context.id");
        if (contextIdString != null) {
            JSONArray outputProps = new JSONArray();
            
            UUID contextId = UUID.fromString(contextIdString);
            PropertyContext context = getDeployRuntimeFactory().getPropertyContextForId(contextId);
            // Output properties are stored in the root's property context under this activity's
            // name, so two activities with the same name in one workflow read the same entries.
            Map<String,String> outputPropMap = context.getPropertiesByPath(activityTrace.getName());
            for (Map.Entry<String, String> outputProp : outputPropMap.entrySet()) {
                JSONObject outputPropJson = new JSONObject();

                outputPropJson.put("name", outputProp.getKey());
                // Encrypted values are masked fully. Plain values still pass through the context's
                // secure-value redaction, so secrets embedded in ordinary text are hidden as well.
                if (CryptStringUtil.isEncrypted(outputProp.getValue())) {
                    outputPropJson.put("value", "****");
                }
                else {
                    outputPropJson.put("value", context.getSecureValues().redactSecureValues(outputProp.getValue()));
                }
                    
                outputProps.put(outputPropJson);
            }
            
            // Each key is added only when it has entries, so a trace with no properties gives an
            // empty object.
            if (outputProps.length() > 0) {
                json.put("outputProps", outputProps);
            }
        }
        
        JSONArray props = new JSONArray();
        
        for (String propName : activityTrace.getPropertyNames()) {
            String propValue = activityTrace.getPropertyValue(propName);
            
            // Only names with the "p:" prefix are returned, with the prefix removed. For example
            // "p:version" becomes "version"; names without the prefix are skipped.
            if (propName.startsWith("p:")) {
                JSONObject prop = new JSONObject();
                
                String realPropName = propName.substring(2);
                prop.put("name", realPropName);
                // Here only encrypted values are masked, and no secure-value redaction is applied.
                if (CryptStringUtil.isEncrypted(propValue)) {
                    prop.put("value", "****");
                }
                else {
                    prop.put("value", propValue);
                }
                
                props.put(prop);
            }
        }
        
        if (props.length() > 0) {
            json.put("properties", props);
            
        }
        
        return json;
    }
    
    
    @GET
    @Path("{workflowTraceId}/fullTraceWithLogs")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getFullTraceWithLogs(@PathParam("workflowTraceId") WorkflowTraceParam workflowTraceParam) throws Exception {
    	String fileName = "workflowtrace";
    	// The raw path string is parsed again because the zip output is built from the id, not
    	// from the resolved trace.
    	UUID workflowTraceId = UUID.fromString(workflowTraceParam.getOriginalParam());
    	WorkflowTraceZipFileStreamingOutput zip = new WorkflowTraceZipFileStreamingOutput(workflowTraceId);
    	// The read check runs here, before the response is built, so a denied user gets an error
    	// rather than a partly streamed zip.
    	zip.assertRead();
        // The header gives both a plain filename and an RFC 5987 filename* value. With this fixed
        // name both come out as workflowtrace.zip, and max-age=0 tells clients to revalidate
        // before reusing a copy.
        Response.ResponseBuilder builder = Response.ok(zip, MediaType.APPLICATION_OCTET_STREAM_TYPE)
        		.header("Pragma", "public")
        		.header("Cache-Control", "max-age=0")
        		.header("Content-disposition", "attachment; filename=\"" + URLEncoder.encode(fileName, "UTF-8") + ".zip\"; filename*=UTF-8''" + URLEncoder.encode(fileName + ".zip", "UTF-8"));
        return builder.build();
    }

    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }
    
    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
    
    
    protected PropertyContextHelper getPropertyContextHelper() {
        return PropertyContextHelper.getInstance();
    }
}
