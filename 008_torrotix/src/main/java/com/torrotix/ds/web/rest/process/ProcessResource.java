/*
 * Serves the REST endpoints under "process" for generic processes: listing and reading them, their
 * changelog, editing their property definitions, resolving HTTP-backed property values, saving
 * settings and activity graphs, and exporting, importing or upgrading them as JSON. Every lookup
 * goes through factories fetched from FactoryLookup on each call, and the class declares only
 * static fields. Writes that carry a processVersion are accepted only when it equals the stored
 * relative version that getBasicJSON reports as "version". Export walks linked processes
 * recursively and keeps a shared seen-set so each process appears once. Import first resolves or
 * creates every process named in the JSON tree, then fills in each one.
 */
package com.torrotix.ds.web.rest.process;

import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.web.param.PropSheetDefParam;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefTreeResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.ProcessMetadataGenerator;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.task.domain.activity.AbstractTaskActivity;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.rest.plugin.CommandResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;
import com.torrotix.ds.web.rest.workflow.ResourceDiscoveryActivityResource;
import com.torrotix.ds.web.util.TextareaWrappedException;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * REST API for process control
 */
@Path("process")
public class ProcessResource extends SecuredResource<SecuredPersistentProcess> {

    /**
     * Used for trace output on version mismatches and for logging failed imports and upgrades.
     */
    static private final Logger log = Logger.getLogger(ProcessResource.class);

    /**
     * Created eagerly and handed out by getInstance; the public constructor still allows other
     * instances.
     */
    private static ProcessResource instance = new ProcessResource();

    /**
     * Returns the shared ProcessResource instance.
     */
    public static ProcessResource getInstance() {
        return instance;
    }

    /**
     * Accepted values of the processType path segment in getFullPropertyContextNamesForProcess;
     * each template variant resolves through the same factory as its non-template counterpart.
     */
    private static final String APPLICATION_PROCESS_TYPE = "application";
    private static final String APPLICATION_TEMPLATE_PROCESS_TYPE = "applicationTemplate";
    private static final String COMPONENT_PROCESS_TYPE = "component";
    private static final String COMPONENT_TEMPLATE_PROCESS_TYPE = "componentTemplate";

    /**
     * Policies read by importProcessForUpgradeType, each deciding what happens when a process with
     * the JSON's name does or does not already exist.
     */
    public enum ProcessUpgradeType {
        FAIL_IF_EXISTS,
        FAIL_IF_DOESNT_EXIST,
        UPGRADE_IF_EXISTS,
        USE_EXISTING_IF_EXISTS,
        CREATE_NEW_IF_EXISTS,
    }

    /**
     * Key for nested linked-process exports; createProcessObjectsIfNeccessary reads the same key
     * as a literal string, so the two must stay equal.
     */
    static final String LINKED_PROCESSES = "linkedProcesses";

    public ProcessResource() {

    }

    /**
     * Get the ApplicationProcessFactory.
     *
     * @return The ApplicationProcessFactory from FactoryLookup.
     */
    private ApplicationProcessFactory getApplicationProcessFactory() {
        // Fetched on every call instead of being cached in a field.
        return FactoryLookup.getApplicationProcessFactory();
    }

    /**
     * Summary view of a process; "version" is the relative version that clients must send back as
     * processVersion for property and activity edits.
     */
    @Override
    protected JSONObject getBasicJSON(SecuredPersistentProcess process) throws Exception {
        JSONObject result = new JSONObject();

        result.put("id", process.getId());
        result.put("securityResourceId", process.getSecurityResourceId());
        result.put("name", process.getName());
        result.put("description", process.getDescription());
        result.put("path", process.getPersistenceData().getPath());
        result.put("versionCount", process.getPersistenceData().getVersionCount());
        result.put("version", process.getPersistenceData().getRelativeVersion());
        result.put("commit", process.getPersistenceData().getCommit());
        // defaultResourceId is stored as an ordinary property by saveProcessInternal and is
        // surfaced here as its own key as well as inside "properties".
        result.put("defaultResourceId", process.getPropSheet().getPropValue("defaultResourceId"));

        result.put("properties", PropSheetResource.getInstance().getPropValues(process.getPropSheet()));

        UUID notificationSchemeId = process.getNotificationSchemeId();
        // The scheme id is optional, so the key is added only when one is set.
        if (notificationSchemeId != null) {
            result.put("notificationSchemeId", notificationSchemeId.toString());
        }

        return result;
    }

    /**
     * Adds the designer view: the root activity, the property sheet definition with
     * process-specific value URLs, the unfilled plugin properties and the extended security data.
     */
    @Override
    protected JSONObject getExtendedJSON(SecuredPersistentProcess process) throws Exception {
        JSONObject result = new JSONObject();
        ActivityGraph graph = process.getActivityGraph();
        Activity activity = graph.getRootActivity();
        if (activity != null) {
            result.put("rootActivity", ActivityResource.getInstance().toJSON(activity));
        }
        PropSheetDef propSheetDef = process.getPropSheetDef();
        result.put("propSheetDef", PropSheetDefResource.getInstance().toJSON(propSheetDef, JSONOutputType.BASIC));
        result.put("propDefs", PropSheetDefResource.getInstance().getPropDefs(propSheetDef));

        // Relative URL served by testHttpPropDefValues; appending "/" and a property name targets
        // resolveHttpPropDefValues instead.
        String testHttpValuesUrl = "rest/process/" + process.getId().toString() + "/propDefs/resolveHttpValues";
        // getJSONObject returns the nested object itself and put returns that same object, so this
        // line adds the URL to the nested definition and stores it back under the same key.
        result.put("propSheetDef", result.getJSONObject("propSheetDef").put("resolveHttpValuesUrl", testHttpValuesUrl));
        // The array is fetched from result on each pass, so the changes to propDef below are made
        // on the objects that are returned.
        for (int i = 0; i<result.getJSONArray("propDefs").length(); i++) {
            JSONObject propDef = result.getJSONArray("propDefs").getJSONObject(i);
            String resolveHttpValuesUrl = JSONUtilities.getStringFromJsonObject(propDef,"resolveHttpValuesUrl");
            // Only definitions whose URL points at the generic property-sheet-definition endpoint
            // are redirected. For a process whose id is X, a definition named "env" gets
            // "rest/process/X/propDefs/resolveHttpValues/env".
            if (resolveHttpValuesUrl != null && resolveHttpValuesUrl.contains("property/propSheetDef/")) {
                propDef.put("resolveHttpValuesUrl", testHttpValuesUrl+"/"+propDef.getString("name"));
            }
        }

        if (activity != null) {
            // Collects every PluginCommandActivity below the root so their unfilled properties can
            // be shown as one list.
            List<Activity> rawPluginChildren = activity.getDescendantsWithClass(
                    new Class[] {PluginCommandActivity.class});
            JSONArray unfilledProperties = new JSONArray();
            // An empty tree named after the root activity acts as the parent under which each
            // plugin's unfilled-property tree is merged before flattening.
            PropSheetDefTree pluginActivityPropDefTree = new PropSheetDefTree(activity.getName(), new PropSheetDef());
            for (Activity rawPluginChild : rawPluginChildren) {
                PluginCommandActivity pluginChild = (PluginCommandActivity) rawPluginChild;
                pluginActivityPropDefTree.addPropSheetDefTree(pluginChild.getUnfilledProperties());
            }

            JSONArray properties = PropSheetDefTreeResource.getInstance().getFlatPropDefArray(pluginActivityPropDefTree);

            // Copies the flattened definitions into a fresh array element by element; with no
            // plugin steps the result is an empty array.
            for (int i = 0; i < properties.length(); i++) {
                unfilledProperties.put(properties.getJSONObject(i));
            }
            result.put("unfilledProperties", unfilledProperties);
        }
        // Supplied by the secured-resource base class.
        result.put("extendedSecurity", getExtendedSecurityJSON(process));

        return result;
    }

    /**
     * The process is put in the seen-set before recursion, so a linked process that points back to
     * it is not exported a second time.
     */
    @Override
    protected JSONObject getExportJSON(SecuredPersistentProcess process) throws Exception {
        Set<SecuredPersistentProcess> set = new HashSet<SecuredPersistentProcess>();
        set.add(process);

        return getExportJSON(process, set);
    }

    /**
     * Builds one process's export and recurses into its linked processes through
     * exportLinkedProcesses, sharing alreadySeen across the whole tree.
     */
    private JSONObject getExportJSON(SecuredPersistentProcess process, Set<SecuredPersistentProcess> alreadySeen) throws Exception {
        JSONObject result = new JSONObject();

        // trimToEmpty turns a null name into "", so "name" is always present for exportProcess,
        // which reads it with getString to build the file name.
        result.put("name", StringUtils.trimToEmpty(process.getName()));
        result.put("description", process.getDescription());

        ActivityGraph graph = process.getActivityGraph();
        Activity activity = graph.getRootActivity();
        if (activity != null) {
            // Exported with the boolean form of ActivityResource.toJSON, unlike the one-argument
            // call in getExtendedJSON.
            result.put("rootActivity", ActivityResource.getInstance().toJSON(activity, true));
        }

        PropSheet propSheet = process.getPropSheet();
        if (propSheet != null) {
            // Only the "properties" member of the sheet's export JSON is kept.
            result.put("properties", PropSheetResource.getInstance().toJSON(propSheet, JSONOutputType.EXPORT)
                    .get("properties"));
        }

        PropSheetDef propSheetDef = process.getPropSheetDef();
        if (propSheetDef != null) {
            result.put("propDefs", PropDefResource.getInstance().toJSON(propSheetDef.getPropDefList(),
                    JSONOutputType.EXPORT));
        }

        result.put("teamMappings", getTeamMappings(process));

        result.put(LINKED_PROCESSES, exportLinkedProcesses(process, alreadySeen));

        return result;
    }

    /**
     * Set.add returns false for a process already present, so each linked process is exported once
     * across the whole tree and cycles end. Each newly reached process is checked for read access
     * before its content is added.
     */
    private JSONArray exportLinkedProcesses(SecuredPersistentProcess gpc, Set<SecuredPersistentProcess> alreadySeen) throws Exception {
        Set<SecuredPersistentProcess> list = gpc.getLinkedGenericProcesses();
        JSONArray result = new JSONArray();
        for (SecuredPersistentProcess proc : list) {
            if (alreadySeen.add(proc)) {
                proc.assertRead();
                result.put(getExportJSON(proc, alreadySeen));
            }
        }

        return result;
    }

    /**
     * Lists every process with basic and security fields.
     */
    @GET
    @Produces("application/json")
    public JSONArray getAllProcesses() throws Exception {
        return toJSON(getProcessFactory().getAllProcesses(), JSONOutputType.BASIC, JSONOutputType.SECURITY);
    }

    /**
     * Returns one stored version of a process with all output sections.
     */
    @GET
    @Path("/{processId}/{version}")
    @Produces("application/json")
    public JSONObject getProcess(@PathParam("processId") UUID processId, @PathParam("version") Integer version)
            throws Exception {

        SecuredPersistentProcess process = getProcessFactory().getProcess(processId, version);
        return toJSON(process, JSONOutputType.ALL);
    }

    /**
     * Builds the step palette for the process designer: a "finish" step first, then a "Utility
     * Steps" folder of built-in step types, then plugin command entries, copied activities and
     * resource discovery activities. Display names are translated, while the "path" values keep
     * fixed untranslated text.
     */
    @GET
    @Path("activityTree")
    @Produces("application/json")
    public JSONArray getProcessActivityTree() throws Exception {
        JSONArray result = new JSONArray();

        JSONObject endTask = new JSONObject();
        endTask.put("type", "finish");
        endTask.put("name", TranslateUtil.getInstance().getValue("Finish"));
        // The finish step gets a new random id on every call.
        endTask.put("id", UUID.randomUUID().toString());
        result.put(endTask);
        String utilityBase = "/Utility Steps";


        JSONArray utilitySteps = new JSONArray();
        JSONObject utilityFolder = new JSONObject();
        utilityFolder.put("name", TranslateUtil.getInstance().getValue("Utility Steps"));
        utilityFolder.put("type", "folder");
        utilityFolder.put("children", utilitySteps);
        utilityFolder.put("path", utilityBase);

        // The folder is added before utilitySteps is filled; the children array is held by
        // reference, so the steps added below appear inside it.
        result.put(utilityFolder);

        JSONObject acquireLock = new JSONObject();
        acquireLock.put("type", "acquireLock");
        acquireLock.put("name", TranslateUtil.getInstance().getValue("Acquire Lock"));
        acquireLock.put("path", utilityBase + "/Acquire Lock");
        utilitySteps.put(acquireLock);

        JSONObject releaseLock = new JSONObject();
        releaseLock.put("type", "releaseLock");
        releaseLock.put("name", TranslateUtil.getInstance().getValue("Release Lock"));
        releaseLock.put("path", utilityBase + "/Release Lock");
        utilitySteps.put(releaseLock);

        JSONObject setStatusTask = new JSONObject();
        setStatusTask.put("type", "setStatus");
        setStatusTask.put("name", TranslateUtil.getInstance().getValue("Set Status"));
        setStatusTask.put("path", utilityBase + "/Set Status");
        utilitySteps.put(setStatusTask);

        JSONObject switchTask = new JSONObject();
        switchTask.put("type", "switch");
        switchTask.put("name", TranslateUtil.getInstance().getValue("Switch"));
        switchTask.put("path", utilityBase + "/Switch Task");
        utilitySteps.put(switchTask);

        JSONObject joinTask = new JSONObject();
        joinTask.put("type", "join");
        joinTask.put("name", TranslateUtil.getInstance().getValue("Join"));
        joinTask.put("path", utilityBase + "/Join");
        utilitySteps.put(joinTask);

        JSONObject noteTask = new JSONObject();
        noteTask.put("type", "note");
        noteTask.put("name", TranslateUtil.getInstance().getValue("Note"));
        noteTask.put("path", utilityBase + "/Note");
        utilitySteps.put(noteTask);

        JSONObject manualTask = new JSONObject();
        manualTask.put("type", "manualTask");
        manualTask.put("name", TranslateUtil.getInstance().getValue("Manual Task"));
        manualTask.put("path", utilityBase + "/Manual Task");
        utilitySteps.put(manualTask);

        JSONObject componentProcessTask = new JSONObject();
        componentProcessTask.put("type", "runProcess");
        componentProcessTask.put("name", TranslateUtil.getInstance().getValue("Run Generic Process"));
        componentProcessTask.put("path", utilityBase + "/Run Generic Process");
        utilitySteps.put(componentProcessTask);

        // Each top-level element of the plugin command tree is appended directly to result rather
        // than nested under a folder.
        JSONArray allPluginSteps = CommandResource.getInstance().getPluginCommandTree();
        for (int i = 0; i < allPluginSteps.length(); i++) {
            result.put(allPluginSteps.get(i));
        }

        // "plugin" is passed to the copied-activity lookup as an additional allowed step type,
        // together with an empty set as the third argument.
        HashSet<String> additionalAllowedStepTypes = new HashSet<String>();
        additionalAllowedStepTypes.add("plugin");
        CopiedActivityResource.getInstance().addCopiedActivitiesToJSON(result, additionalAllowedStepTypes, new HashSet());

        ResourceDiscoveryActivityResource.getInstance().addResourceDiscoveryActivitiesToJSON(result);
        return result;
    }

    /**
     * Lists the commits in which this process was persisted, in the order the session returns
     * them.
     */
    @GET
    @Path("{processId}/changelog")
    @Produces("application/json")
    public JSONArray getProcessChangelog(@PathParam("processId") UUID processId) throws Exception {
        SecuredPersistentProcess process = getProcessFactory().getProcess(processId);
        JSONArray result = new JSONArray();

        // Get a list of all commits that this process was persisted with
        List<Commit> commits = VCUtil.getInstance().getSession().getCommitsForPersistent(process);

        // "version" is the 1-based position in that list, not a stored number: three commits yield
        // versions 1, 2 and 3.
        long counter = 0;
        for (Commit commit : commits) {
            counter++;

            long commitId = commit.getId();
            String committer = commit.getUser();
            // When the committer name resolves to a known user, the display name is shown;
            // otherwise the raw committer string from the commit is used.
            SecurityUser user = SecurityConfiguration.getUserFactory().getUserByName(committer);
            long commitTime = commit.getTime();
            String comment = commit.getComment();

            JSONObject historyEntry = new JSONObject();
            historyEntry.put("version", counter);
            historyEntry.put("commitId", commitId);
            if (user != null) {
                historyEntry.put("committer", user.getDisplayName());
            } else {
                historyEntry.put("committer", committer);
            }
            historyEntry.put("commitTime", commitTime);
            historyEntry.put("comment", comment);

            result.put(historyEntry);
        }
        return result;
    }

    /**
     * Lists the process's requests with basic and linked output, using a new
     * ProcessRequestResource for each call.
     */
    @Deprecated
    @GET
    @Path("{processId}/requests")
    @Produces("application/json")
    public JSONArray getProcessRequests(@PathParam("processId") UUID processId) throws Exception {
        SecuredPersistentProcess process = getProcessFactory().getProcess(processId);

        List<ProcessRequest> requests = ProcessRequestFactory.getInstance().getProcessRequestsForProcess(process);
        return new ProcessRequestResource().toJSON(requests, JSONOutputType.BASIC, JSONOutputType.LINKED);
    }

    /**
     * Returns the property definitions of one stored version of the process.
     */
    @GET
    @Path("{processId}/{version}/propDefs")
    @Produces("application/json")
    public JSONArray getPropDefs(@PathParam("processId") UUID processId, @PathParam("version") Integer version)
            throws Exception {

        SecuredPersistentProcess process = getProcessFactory().getProcess(processId, version);
        return PropSheetDefResource.getInstance().getPropDefs(process.getPropSheetDef());
    }

    /**
     * Returns one entry per plugin command step, each holding that step's flattened unfilled
     * properties; getExtendedJSON merges the same data into a single list instead. Without a root
     * activity the array is empty.
     */
    @GET
    @Path("{processId}/{version}/unfilled")
    @Produces("application/json")
    public JSONArray getPropDefsUnFilled(@PathParam("processId") UUID processId, @PathParam("version") Integer version)
            throws Exception {

        JSONArray result = new JSONArray();

        SecuredPersistentProcess process = getProcessFactory().getProcess(processId, version);
        Activity rootActivity = process.getActivityGraph().getRootActivity();
        if (rootActivity != null) {
            List<Activity> rawPluginChildren = rootActivity.getDescendantsWithClass(
                    new Class[] {PluginCommandActivity.class});

            for (Activity rawPluginChild : rawPluginChildren) {
                PluginCommandActivity pluginChild = (PluginCommandActivity) rawPluginChild;
                JSONObject unfilled = new JSONObject();
                unfilled.put("unfilledProperties", PropSheetDefTreeResource.getInstance()
                		.getFlatPropDefArray(pluginChild.getUnfilledProperties()));
                result.put(unfilled);
            }
        }
        return result;
    }

    /**
     * Creates or updates one property definition after checking the "Manage Properties" permission
     * and the submitted processVersion.
     */
    @PUT
    @Path("{processId}/propDefs")
    @Produces("application/json")
    public JSONObject savePropDef(@PathParam("processId") UUID processId, String input) throws Exception {
        SecuredPersistentProcess process = getProcessFactory().getProcess(processId);
        process.assertAction("Manage Properties");

        JSONObject submittedJson = new JSONObject(input);

        int processVersion = JSONUtilities.getIntegerFromJsonObject(submittedJson, "processVersion");

        // Optimistic concurrency check: a client that opened relative version 4 is rejected once
        // another save has raised it to 5.
        if (processVersion != process.getPersistenceData().getRelativeVersion()) {
            log.trace("Version mismatch: " + processVersion + ", "
                    + process.getPersistenceData().getRelativeVersion());
            throw new TranslatableException(
                    "Property not added. This process has been modified since you opened it. " +
                    "Refresh the page before making changes.");
        }

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String typeString = JSONUtilities.getStringFromJsonObject(submittedJson, "type");
        PropSheetDef group = process.getPropSheetDef();
        PropDef propDef = group.getPropDef(name);

        // An unknown name creates a new definition; for an existing one the submitted "type" is
        // not read, so its type stays as it was.
        if (propDef == null) {
            // creation
            PropDef.PropDefType type = PropDef.PropDefType.valueOf(typeString);
            propDef = group.createPropDef(type, name);
        }

        PropDefResource.getInstance().setValuesFromJSON(propDef, submittedJson);

        // The response is built before the dirty flag is set; setDirty marks the process so that
        // its changes are persisted.
        JSONObject result = toJSON(process);
        process.getPersistenceData().setDirty(true);
        return result;
    }

    /**
     * The ".+" pattern lets propertyName include slashes; the expected version arrives in the
     * processVersion header instead of the body.
     */
    @DELETE
    @Path("/{processId}/propDefs/{propertyName:.+}")
    public void deletePropDef(@PathParam("processId") UUID processId,
            @HeaderParam("processVersion") int processVersion,
            @PathParam("propertyName") String propertyName) throws Exception {

        SecuredPersistentProcess process = getProcessFactory().getProcess(processId);
        process.assertAction("Manage Properties");

        if (processVersion != process.getPersistenceData().getRelativeVersion() ) {
            log.trace("Version mismatch: " + processVersion + ", "
                    + process.getPersistenceData().getRelativeVersion());
            throw new TranslatableException(
                    "Property not removed. This process has been modified since you opened it. " +
                    "Refresh the page before making changes.");
        }

        PropSheetDef group = process.getPropSheetDef();
        PropDef propDef = group.getPropDef(propertyName);

        // A name with no matching definition is ignored, yet the process is still marked dirty
        // below.
        if (propDef != null) {
            group.removePropDef(propDef);
        }

        process.getPersistenceData().setDirty(true);
    }

    /**
     * Fetches values for an HTTP-backed property using the connection settings given as query
     * parameters, against this process's property sheet definition; the Range header and the
     * servlet response are passed through to the shared implementation.
     */
    @GET
    @Path("/{processId}/propDefs/resolveHttpValues")
    @Produces("application/json")
    public JSONArray testHttpPropDefValues(
            @PathParam("processId") UUID processId,
            @QueryParam("label") String labelFilter,
            @HeaderParam("Range") String range,
            @Context HttpServletResponse response,
            @QueryParam("httpUrl") String httpUrl,
            @QueryParam("httpUsername") String httpUsername,
            @QueryParam("httpFormat") String httpFormat,
            @QueryParam("httpBasePath") String httpBasePath,
            @QueryParam("httpValuePath") String httpValuePath,
            @QueryParam("httpLabelPath") String httpLabelPath,
            @QueryParam("httpPassword") String httpPassword,
            @QueryParam("propDefName") String propDefName
            ) throws Exception {

        SecuredPersistentProcess process = getProcessFactory().getProcess(processId);
        PropSheetDefParam propSheetDef = new PropSheetDefParam(process.getPropSheetDef());
        return PropSheetDefResource.getInstance().testDefaultHttpValues(propSheetDef, labelFilter, range, response,
                httpUrl, httpUsername, httpFormat, httpBasePath, httpValuePath, httpLabelPath,
                httpPassword, propDefName);
    }

    /**
     * Resolves values for the named property using the HTTP settings stored in its definition;
     * this is the URL that getExtendedJSON writes into each matching property definition.
     */
    @GET
    @Path("/{processId}/propDefs/resolveHttpValues/{propDefName}")
    @Produces("application/json")
    public JSONArray resolveHttpPropDefValues(
            @PathParam("processId") UUID processId,
            @PathParam("propDefName") String propDefName,
            @QueryParam("label") String labelFilter,
            @HeaderParam("Range") String range,
            @Context HttpServletResponse response
            ) throws Exception {

        SecuredPersistentProcess process = getProcessFactory().getProcess(processId);
        PropSheetDefParam propSheetDef = new PropSheetDefParam(process.getPropSheetDef());
        return PropSheetDefResource.getInstance().resolveHttpValues(propSheetDef, propDefName, labelFilter, range, response);
    }

    /**
     * Same test as testHttpPropDefValues, but against the property sheet of a named task step
     * inside the process.
     */
    @GET
    @Path("/{processId}/{activityName}/propDefs/resolveHttpValues")
    @Produces("application/json")
    public JSONArray testManualTaskHttpPropDefValues(
            @PathParam("processId") UUID processId,
            @PathParam("activityName") String activityName,
            @QueryParam("label") String labelFilter,
            @HeaderParam("Range") String range,
            @Context HttpServletResponse response,
            @QueryParam("httpUrl") String httpUrl,
            @QueryParam("httpUsername") String httpUsername,
            @QueryParam("httpFormat") String httpFormat,
            @QueryParam("httpBasePath") String httpBasePath,
            @QueryParam("httpValuePath") String httpValuePath,
            @QueryParam("httpLabelPath") String httpLabelPath,
            @QueryParam("httpPassword") String httpPassword,
            @QueryParam("propDefName") String propDefName
            ) throws Exception {

        // The literal activity name "undefined" skips every process lookup and tests the settings
        // with no property sheet at all.
        if (activityName.equals("undefined")) {
            return PropSheetDefResource.getInstance().testDefaultHttpValuesNoPropSheet(labelFilter, range, response,
                    httpUrl, httpUsername, httpFormat, httpBasePath, httpValuePath, httpLabelPath, httpPassword);
        }

        // The id is tried as a generic process, then as an application process, then as a
        // component process; the first non-null result wins.
        PersistentProcess process = getProcessFactory().getProcess(processId);
        if (process == null) {
            process = getApplicationProcessFactory().getApplicationProcessForId(processId);
        }
        if (process == null) {
            process = getComponentProcessFactory().getComponentProcessForId(processId);
        }
        if (process == null) {
            throw new TranslatableException("The process id is invalid");
        }
        // A process with no root activity has no task steps, so the test runs without a property
        // sheet.
        if (process.getActivityGraph().getRootActivity() == null) {
            return PropSheetDefResource.getInstance().testDefaultHttpValuesNoPropSheet(labelFilter, range, response,
                    httpUrl, httpUsername, httpFormat, httpBasePath, httpValuePath, httpLabelPath, httpPassword);
        }

        // The named step must be an AbstractTaskActivity; its own property sheet definition is
        // used in place of the process's.
        AbstractTaskActivity manualTask = (AbstractTaskActivity)process.getActivityGraph()
                .getRootActivity().getDescendantWithName(activityName);
        PropSheetDefParam propSheetDef = new PropSheetDefParam(manualTask.getPropSheetDef());

        return PropSheetDefResource.getInstance().testDefaultHttpValues(propSheetDef, labelFilter, range, response,
                httpUrl, httpUsername, httpFormat, httpBasePath, httpValuePath, httpLabelPath,
                httpPassword, propDefName);
    }

    @GET
    @Path("/{processId}/{activityName}/propDefs/resolveHttpValues/{propDefName}")
    @Produces("application/json")
    public JSONArray resolveManualTaskHttpPropDefValues(
            @PathParam("processId") UUID processId,
            @PathParam("activityName") String activityName,
            @PathParam("propDefName") String propDefName,
            @QueryParam("label") String labelFilter,
            @HeaderParam("Range") String range,
            @Context HttpServletResponse response
            ) throws Exception {

        // Finds the process by matching the "id" metadata written by ProcessMetadataGenerator
        // among the latest persisted objects, so any stored process type with that id qualifies.
        List<Persistent> latestPersistents = VCUtil.getInstance().getSession().getLatestPersistentsWithAllMetadata(
                new RecordMetadataCondition(ProcessMetadataGenerator.class, "id", processId.toString(),
                        RecordMetadataCondition.MetadataComparison.EQ));

        // Exactly one match is required; both zero and several matches are reported as an invalid
        // process id.
        if(latestPersistents.size() == 1) {
            PersistentProcess process = (PersistentProcess) latestPersistents.get(0);

            AbstractTaskActivity manualTask = (AbstractTaskActivity)process.getActivityGraph()
                    .getRootActivity().getDescendantWithName(activityName);
            PropSheetDefParam propSheetDef = new PropSheetDefParam(manualTask.getPropSheetDef());

            return PropSheetDefResource.getInstance().resolveHttpValues(propSheetDef, propDefName,
                    labelFilter, range, response);
        }
        else {
            throw new TranslatableException("The process id is invalid");
        }
    }

    /**
     * Saves basic settings through saveProcessInternal and returns the result with basic and
     * linked fields.
     */
    @PUT
    @Produces("application/json")
    public JSONObject saveProcess(String input) throws Exception {
        SecuredPersistentProcess process = saveProcessInternal(input);
        JSONObject result = toJSON(process, JSONOutputType.BASIC, JSONOutputType.LINKED);

        return result;
    }


    /**
     * Without "existingId" a new process is created, optionally as a copy of the process named by
     * "copyId", with a new security resource that gets the team mappings. With "existingId" the
     * stored process is edited after a permission check and name validation. In both cases
     * description, notification scheme and properties are then replaced.
     */
    public SecuredPersistentProcess saveProcessInternal(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String notificationSchemeId = JSONUtilities.getStringFromJsonObject(submittedJson, "notificationSchemeId");
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");
        JSONObject properties = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");

        SecuredPersistentProcess result;

        if (existingId == null) {
            UUID copyId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "copyId");
            SecurityResource resource = getApplicationProcessFactory().createResourceForSecured(
                    SecuredPersistentProcess.class, name);
            createTeamMappings(resource, teamMappings);
            if (copyId != null) {
                SecuredPersistentProcess copy = getProcessFactory().getProcess(copyId);
                result = getProcessFactory().copySecuredPersistentProcess(name, copy, resource);
            } else {
                result = getProcessFactory().createSecuredPersistentProcess(name, resource);
            }
        } else {
            result = getProcessFactory().getProcess(existingId);
            result.assertAction("Edit Basic Settings");
            getProcessFactory().validateProcessName(name, result);
            result.setName(name);
            saveTeamMappings(result, teamMappings);
        }

        result.setDescription(description);
        result.setNotificationSchemeForId(notificationSchemeId);

        // The sheet is cleared first, so any property missing from the submitted "properties"
        // object is removed.
        result.getPropSheet().clear();
        Iterator<?> keys = properties.keys();
        while (keys.hasNext()) {
            String propertyName = (String) keys.next();
            String value = JSONUtilities.getStringFromJsonObject(properties, propertyName);
            result.getPropSheet().setPropValue(propertyName, value);
        }

        // The context type is always Resource
        result.getPropSheet().setPropValue("contextType", "Resource");

        // Set or clear the defaultResourceId property
        UUID defaultResourceId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "defaultResourceId");
        if (defaultResourceId != null) {
            // Validate that this resource exists
            ResourceParam rparam = new ResourceParam(defaultResourceId.toString());
            // The returned value is discarded; the call is made only so that the resource id is
            // looked up before it is stored.
            rparam.getValue();
            // This value, or the null below, replaces any "defaultResourceId" that arrived in the
            // submitted properties.
            result.getPropSheet().setPropValue("defaultResourceId", defaultResourceId.toString());
        }
        else {
            result.getPropSheet().setPropValue("defaultResourceId", null);
        }

        return result;
    }

    @DELETE
    @Path("{processId}")
    public void deleteProcess(@PathParam("processId") UUID processId) {
        SecuredPersistentProcess process = getProcessFactory().getProcess(processId);
        process.delete();
    }

    /**
     * Replaces the process's activities once "Edit Basic Settings" is granted; a processVersion
     * header that differs from the stored relative version yields 409 CONFLICT instead of an
     * exception.
     */
    @PUT
    @Path("{processId}/activities")
    @Produces("application/json")
    public Response saveActivities(@PathParam("processId") UUID processId,
                               @HeaderParam("processVersion") int processVersion,
                               String input) throws Exception {
        SecuredPersistentProcess process = getProcessFactory().getProcess(processId);

        process.assertAction("Edit Basic Settings");

        Response response;
        if (process.getPersistenceData().getRelativeVersion() != processVersion) {
            response = Response.status(Response.Status.CONFLICT).build();
        } else {
            JSONObject submittedJson = new JSONObject(input);
            // optString returns an empty string when no comment is submitted.
            String comment = submittedJson.optString("comment");
            getProcessFactory().saveActivities(process, submittedJson, comment);
            response = Response.status(Response.Status.OK).build();
        }

        return response;
    }

    /**
     * Sends the export JSON, indented by 4 spaces, as a file download named after the process.
     */
    @GET
    @Path("/{processId}/export")
    @Produces("application/json")
    public Response exportProcess(@PathParam("processId") UUID processId) throws Exception {
        SecuredPersistentProcess process = getProcessFactory().getProcess(processId);
        JSONObject result = toJSON(process, JSONOutputType.EXPORT);
        String stringResult = result.toString(4);
        // The name is given both as a plain filename and as an RFC 5987 filename* value;
        // URLEncoder turns spaces into "+", so "Deploy App" becomes "Deploy+App.json" in both.
        Response.ResponseBuilder builder = Response.ok(stringResult)
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition", "attachment; filename=\""
                        + URLEncoder.encode(result.getString("name"), "UTF-8") + ".json\""
                        + "; filename*=UTF-8''"
                        + URLEncoder.encode(result.getString("name") + ".json", "UTF-8"));
        return builder.build();
    }

    /**
     * The "file" part is bound twice: once as its text content and once as its content-disposition
     * header. The reply is the basic JSON wrapped in a textarea element and served as text/html.
     */
    @POST
    @Path("/import")
    @Consumes("multipart/form-data")
    @Produces("text/html")
    public String importProcess(
            @FormDataParam("file") String input,
            @FormDataParam("file") FormDataContentDisposition fileDetail)
                    throws Exception {
        JSONObject result = null;
        try {
            JSONObject submittedJson = new JSONObject(input);
            SecuredPersistentProcess process = importProcessFromJSON(submittedJson, false);
            result = toJSON(process, JSONOutputType.BASIC);
            result.put("status", "ok");
        }
        catch (Exception e) {
            result = new JSONObject();
            result.put("status", "failed");
            if (e.getMessage() == null) {
                result.put("error", "An exception ( " + e.toString() + " ) occurred");
            }
            else {
                result.put("error", e.getMessage());
            }
            log.error(e.getMessage(), e);
            throw new TextareaWrappedException(result.toString(), e);
        }
        return "<textarea>" + result + "</textarea>";
    }

    /**
     * Same flow as importProcess, but the named process must already exist, since isUpgrade is
     * true.
     */
    @POST
    @Path("/upgrade")
    @Consumes("multipart/form-data")
    @Produces("text/html")
    public String upgradeProcess(
            @FormDataParam("file") String input,
            @FormDataParam("file") FormDataContentDisposition fileDetail)
                    throws Exception {
        JSONObject result = null;
        try {
            JSONObject submittedJson = new JSONObject(input);
            SecuredPersistentProcess process = importProcessFromJSON(submittedJson, true);
            result = toJSON(process, JSONOutputType.BASIC);
            result.put("status", "ok");
        }
        catch (Exception e) {
            result = new JSONObject();
            result.put("status", "failed");
            if (e.getMessage() == null) {
                result.put("error", "An exception ( " + e.toString() + " ) occured");
            }
            else {
                result.put("error", e.getMessage());
            }
            log.error(e.getMessage(), e);
            throw new TextareaWrappedException(result.toString(), e);
        }
        return "<textarea>" + result + "</textarea>";
    }

    /**
     * Entry point for a top-level import, where the existence rules for the name apply.
     */
    public SecuredPersistentProcess importProcessFromJSON(JSONObject submittedJson,
    		boolean isUpgrade) throws Exception, JSONException {
    	return importProcessFromJSON(submittedJson, isUpgrade, true);
    }

    /**
     * When topLevel is true, a plain import fails if the name exists and an upgrade fails if it
     * does not; nested calls skip both checks. Every process in the JSON tree is resolved or
     * created first, then each one is filled from its JSON. The returned process is the one mapped
     * to the top-level name.
     */
    public SecuredPersistentProcess importProcessFromJSON(JSONObject submittedJson,
    		boolean isUpgrade, boolean topLevel) throws Exception, JSONException {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");

        SecuredPersistentProcess process = getProcessFactory().getProcess(name);

        if (topLevel) {
			if (process != null && !isUpgrade) {
				throw new TranslatableException("Process already exists with name: %s", name);
			}

			if (process == null && isUpgrade) {
				throw new TranslatableException("Process does not exist with name: %s", name);
			}
		}

        // Map of process objects -> JSON
        Map<SecuredPersistentProcess, JSONObject> proc2Conf = new HashMap<SecuredPersistentProcess, JSONObject>();
        Map<String, SecuredPersistentProcess> name2ProcMap = new HashMap<String, SecuredPersistentProcess>();

        // first create linked processes if necessary
        // Map into a set so we can have a name -> process map
        createProcessObjectsIfNeccessary(submittedJson, proc2Conf, name2ProcMap);


        // HashMap iteration order is unspecified, so linked processes are updated in no defined
        // order; each update reads only its own JSON node.
        for (Map.Entry<SecuredPersistentProcess, JSONObject> ent: proc2Conf.entrySet()) {
        	updateProcess(ent.getValue(), ent.getKey());
        }

        return name2ProcMap.get(name);
    }

    /**
     * Applies one JSON node to an existing process: team mappings when present, description,
     * property definitions, property values, and finally a new activity graph that replaces the
     * old one.
     */
    private void updateProcess(JSONObject submittedJson, SecuredPersistentProcess process) throws
    	Exception {

        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");

        JSONArray teams = submittedJson.optJSONArray("teamMappings");
        if (teams != null) {
        	saveTeamMappings(process, teams);
        }
        process.setDescription(description);

        PropSheetDef sheetDef = process.getPropSheetDef();
        JSONArray propDefJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "propDefs");

        if (propDefJson != null) {
            // The "justCreated" marker added by createProcessObjectsIfNeccessary is passed as the
            // third argument, so definitions are imported differently for processes this import
            // has just created.
            importPropertyDefs(sheetDef, propDefJson, submittedJson.optBoolean("justCreated", false));
        }

        PropSheet propSheet = process.getPropSheet();
        JSONArray propJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "properties");

        if (propJson != null) {
            importProperties(propSheet, propJson);
        }

        try {
            Activity activity = ActivityResource.getInstance().fromJSON(
                JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "rootActivity"));
            // The whole graph is rebuilt from "rootActivity" and replaces the previous one rather
            // than being merged into it.
            VersionedActivityGraph graph = new VersionedActivityGraph(activity);
            process.setActivityGraph(graph);
        } catch(TranslatableException e) {
            throw new TranslatableException("Error importing generic process with name %s: %s", process.getName(), e.getMessage());
       } catch(WebApplicationException e){
           throw new TranslatableException("Error importing generic process with name %s: %s", process.getName(), e.getResponse().getEntity().toString());
       }
    }


	/**
	 * Walks the JSON tree depth-first, starting at the given node and then its "linkedProcesses"
	 * entries. Each name is resolved to a stored process or a newly created one, and both maps are
	 * filled for updateProcess to use later.
	 */
	private void createProcessObjectsIfNeccessary(JSONObject submittedJson,
			Map<SecuredPersistentProcess, JSONObject> proc2Conf,
			Map<String, SecuredPersistentProcess> name2ProcMap) throws JSONException {
		// getString throws JSONException when a node has no "name".
		String name = submittedJson.getString("name");
        SecuredPersistentProcess process = getProcessFactory().getProcess(name);

        if (process == null) {
            // When the factory finds no process, this rejects a second node naming a process that
            // this same import has already created.
            if (name2ProcMap.containsKey(name)) {
            	throw new TranslatableException("Cannot create two processes with the same name: %s", name);
            }
            SecurityResource resource = getApplicationProcessFactory()
                    .createResourceForSecured(SecuredPersistentProcess.class, name);
            process = getProcessFactory().createSecuredPersistentProcess(name, resource);
            // Marks the submitted JSON itself, so updateProcess can tell new processes from
            // existing ones.
            submittedJson.put("justCreated", true);
        }

        // When an existing process is named more than once, the later node's JSON replaces the
        // earlier one in proc2Conf, so only the last node is applied.
        name2ProcMap.put(name, process);
        proc2Conf.put(process, submittedJson);
        JSONArray procArray = submittedJson.optJSONArray("linkedProcesses");
        if (procArray != null) {
	        for (int i = 0; i < procArray.length(); i++) {
	        	createProcessObjectsIfNeccessary(procArray.getJSONObject(i), proc2Conf, name2ProcMap);
	        }
        }

	}

	private void importProperties(PropSheet propSheet, JSONArray propJson) throws Exception {
        PropSheetResource.getInstance().importProperties(propSheet, propJson);
    }

    /**
     * The boolean passed in here is the "justCreated" flag from updateProcess.
     */
    private void importPropertyDefs(PropSheetDef sheetDef, JSONArray propDefJson, boolean isUpgrade) throws JSONException {
        PropDefResource.getInstance().importPropertyDefs(sheetDef, propDefJson, isUpgrade);
    }

    /**
     * Lets the secured-resource base class load a process by id.
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        return getProcessFactory().getProcess(id);
    }

    /**
     * Lists the property names and prefixes available for autocomplete in an application or
     * component process; the template variants use the same lookups. Names are deduplicated and
     * sorted alphabetically, while prefixes keep the order the context returns.
     */
    @GET
    @Path("{processType}/{processId}/propContext")
    @Produces("application/json")
    public JSONObject getFullPropertyContextNamesForProcess(
            @PathParam("processType") String processType,
            @PathParam("processId") UUID processId,
            @QueryParam("name") String filterString)
                    throws Exception {
        JSONObject result = new JSONObject();
        Set<String> uniqueNames = new HashSet<String>();
        List<String> propertyNames = new ArrayList<String>();
        PropertyContext propContext = null;
        PersistentProcess process = null;

        if (APPLICATION_PROCESS_TYPE.equals(processType) || APPLICATION_TEMPLATE_PROCESS_TYPE.equals(processType)) {
            process = getApplicationProcessFactory().getApplicationProcessForId(processId);
            propContext = PropertyContextHelper.getInstance()
                    .mapPropertyContextForApplicationProcessAutocomplete((ApplicationProcess)process);
        } else if (COMPONENT_PROCESS_TYPE.equals(processType) || COMPONENT_TEMPLATE_PROCESS_TYPE.equals(processType)) {
            process = getComponentProcessFactory().getComponentProcessForId(processId);
            propContext = PropertyContextHelper.getInstance()
                    .mapPropertyContextForComponentProcessAutocomplete((ComponentProcess)process);
        } else {
            // Any other processType is rejected before any lookup is made.
            throw new TranslatableException("Unsupported Process Type: " + processType);
        }

        // With no context, an empty object is returned.
        if (propContext != null) {
            uniqueNames.addAll(propContext.getPropertyResolutionMap().keySet());
            propertyNames.addAll(uniqueNames);
            Collections.sort(propertyNames);
            result.put("properties", buildPropertyNameArray(propertyNames));
            result.put("prefixes", buildPropertyNameArray(propContext.getPropertyPrefixes()));
        }

        return result;
    }

    /**
     * Wraps each name as {"name": value}, keeping the list order.
     */
    protected JSONArray buildPropertyNameArray(List<String> propNames) throws JSONException {
        JSONArray result = new JSONArray();
        for (String prop : propNames) {
            JSONObject temp = new JSONObject();
            temp.put("name", prop);
            result.put(temp);
        }
        return result;
    }

    /**
     * Imports one process under the given upgrade policy and returns the stored process under its
     * final name. The name is first looked up as the system user, so a process exists for the
     * check even when the caller cannot see it; access is then checked with assertRead where an
     * existing process is used.
     */
    public SecuredPersistentProcess importProcessForUpgradeType(ProcessUpgradeType upgradeType, JSONObject processJson, JSONObject parentJson)
            throws Exception, JSONException {
        String procName = JSONUtilities.getStringFromJsonObject(processJson, "name");

        SecurityUser currentUser = UserLookup.getUser();
        SecuredPersistentProcess proc = null;
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            proc = getProcessFactory().getProcess(procName);
        } finally {
            UserLookup.setUser(currentUser);
        }

        String newProcName = procName;

        switch (upgradeType) {
            case FAIL_IF_EXISTS:
                if (proc != null) {
                    throw new TranslatableException("Process '%s' exists!", procName);
                }
                importProcessFromJSON(processJson, false);
                break;

            case FAIL_IF_DOESNT_EXIST:
                if (proc == null) {
                    throw new TranslatableException("Process '%s' doesn't exists!", procName);
                }

                proc.assertRead();
                importProcessFromJSON(processJson, true);
                break;

            // A clash appends a random UUID to the name, so "Deploy" becomes "Deploy" followed by
            // 36 characters, and JSONUtilities.changeValue is called with key "processName", the
            // old and new names, and parentJson to carry the rename into it.
            case CREATE_NEW_IF_EXISTS:
                if (proc != null) {
                    newProcName = procName + UUID.randomUUID().toString();
                    processJson.put("name", newProcName);
                    JSONUtilities.changeValue("processName", procName, newProcName, parentJson);
                }
                importProcessFromJSON(processJson, false);
                break;

            case UPGRADE_IF_EXISTS:
                if (proc != null) {
                    importProcessFromJSON(processJson, true);
                } else {
                    importProcessFromJSON(processJson, false);
                }
                break;

            // An existing process is left untouched and is returned by the lookup below.
            case USE_EXISTING_IF_EXISTS:
                if (proc == null) {
                    importProcessFromJSON(processJson, false);
                } else {
                    proc.assertRead();
                }
                break;

            // The five constants are all handled above, so this branch is reached only if a
            // constant is added without a case.
            default:
                throw new TranslatableException("Got a unknown upgrade type: " + upgradeType);
        }

        // Looked up again with the caller's own identity and the possibly renamed name, so the
        // result reflects the import just done.
        proc = getProcessFactory().getProcess(newProcName);
        return proc;
    }

    /**
     * Fetched on every call, like the other factory getters.
     */
    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }

    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }
}
