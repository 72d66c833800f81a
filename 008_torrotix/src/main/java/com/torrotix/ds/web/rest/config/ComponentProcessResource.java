/*
 * Publishes component processes over REST under /deploy/componentProcess and handles reading,
 * editing, activating, deleting and promoting them. Output is built in layers through the
 * AbstractResource hooks: basic fields, linked component and template, extended property and
 * activity data, and an export form for moving a process elsewhere. Each call fetches its
 * factories from FactoryLookup, and no state is kept between requests. Writes first pass
 * assertManageProcesses, and most compare a version sent by the client with the stored relative
 * version so stale edits are rejected. When safe edit is enabled, reads and saves go to the draft
 * copy instead of the live process.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.web.param.PropSheetDefParam;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefTreeResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.Features;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.DraftComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.conversion.ActivityGraphUpgrader;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.ComponentProcessPromotionFactory;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.rest.plugin.CommandResource;
import com.torrotix.ds.web.rest.process.CopiedActivityResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;
import com.torrotix.ds.web.rest.workflow.ResourceDiscoveryActivityResource;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 *         Rest interface for constructing and retrieving component processes
 */
@Path("/deploy/componentProcess")
public class ComponentProcessResource
extends AbstractResource<ComponentProcess> {
    // Attributes ----------------------------------------------------------------------------------

    private static final Logger log = Logger.getLogger(ComponentProcessResource.class);

    @Context
    UriInfo uriInfo;

    // Public --------------------------------------------------------------------------------------

    public static ComponentProcessResource getInstance() {
        // Each call makes a new instance, not a shared one, so the container injects nothing into
        // the instance made here and its @Context field stays unset.
        return new ComponentProcessResource();
    }

    /**
     * Flat fields of the process plus its persistence data: the total version count, the relative
     * version the client later sends back for version checks, the commit, the path and the deleted
     * flag. getExportJSON starts from this object and removes the keys that identify this copy.
     */
    @Override
    protected JSONObject getBasicJSON(ComponentProcess target)
            throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        result.put("defaultWorkingDir", target.getDefaultWorkingDir());
        result.put("takesVersion", target.isTakesVersion());
        result.put("inventoryActionType", target.getInventoryActionType());
        result.put("status", target.getStatus());
        result.put("configActionType", target.getConfigActionType());
        result.put("active", target.isActive());
        result.put("versionCount", target.getPersistenceData().getVersionCount());
        result.put("version", target.getPersistenceData().getRelativeVersion());
        result.put("commit", target.getPersistenceData().getCommit());
        result.put("path", target.getPersistenceData().getPath());
        result.put("deleted", target.getPersistenceData().isDeleted());
        return result;
    }

    /**
     * Component and template are each written at BASIC plus SECURITY level. The template is read
     * through getComponentTemplateAsAdmin, so this part of the output goes through that accessor
     * and not getComponentTemplate.
     */
    @Override
    protected JSONObject getLinkedJSON(ComponentProcess target)
            throws Exception {
        JSONObject result = new JSONObject();
        result.put("component", ComponentResource.getInstance()
                .toJSON(target.getComponent(), JSONOutputType.BASIC, JSONOutputType.SECURITY));
        result.put("componentTemplate", ComponentTemplateResource.getInstance()
                .toJSON(target.getComponentTemplateAsAdmin(), JSONOutputType.BASIC,
                    JSONOutputType.SECURITY));
        result.put("requiredRoleId", target.getRequiredRoleId());
        return result;
    }

    /**
     * Adds the property sheet, its property definitions and the unfilled properties, and points
     * every HTTP value lookup at this resource. It also adds the root activity, upgraded to the
     * graph form if needed, and, for drafts only, whether a promotion is pending.
     */
    @Override
    protected JSONObject getExtendedJSON(ComponentProcess target)
            throws Exception {
        JSONObject result = new JSONObject();
        PropSheetDef propSheetDef = target.getPropSheetDef();
        result.put("propSheetDef",
                PropSheetDefResource.getInstance().toJSON(propSheetDef, JSONOutputType.BASIC));
        result.put("propDefs", PropSheetDefResource.getInstance()
                .getPropDefs(target.getPropSheetDef()));
        // For a process id X this gives
        // "rest/deploy/componentProcess/X/propDefs/resolveHttpValues". A property named "port"
        // then gets ".../resolveHttpValues/port", which matches the path of
        // resolveHttpPropDefValues. The URL has no version segment, so lookups always resolve
        // against the process fetched by id alone.
        String testHttpValuesUrl = "rest/deploy/componentProcess/" + target.getId().toString() +
                "/propDefs/resolveHttpValues";
        // Jettison's put returns the object it was called on, so this stores the same propSheetDef
        // object again, now with the URL added.
        result.put("propSheetDef", result.getJSONObject("propSheetDef")
                .put("resolveHttpValuesUrl", testHttpValuesUrl));
        // The array is read again on each pass, but it holds the same objects, so adding the URL
        // to each entry changes the stored result directly.
        for (int i = 0; i < result.getJSONArray("propDefs").length(); i ++) {
            JSONObject propDef = result.getJSONArray("propDefs").getJSONObject(i);
            propDef.put("resolveHttpValuesUrl", testHttpValuesUrl + "/" + propDef.getString("name"));
        }

        // get additional properties needed to fill in before running
        PropSheetDefTree unfilledProperties = target.getUnfilledProperties();
        // The unfilled properties come back as one flat array, whatever the nesting of the tree.
        JSONArray unfilledPropertiesJson =
                PropSheetDefTreeResource.getInstance().getFlatPropDefArray(unfilledProperties);
        for (int i = 0; i < unfilledPropertiesJson.length(); i++) {
            JSONObject unfilledPropertyJson = unfilledPropertiesJson.getJSONObject(i);
            String resolveHttpValuesUrl =
                    JSONUtilities.getStringFromJsonObject(unfilledPropertyJson,
                            "resolveHttpValuesUrl");

            // override httpUrl to point at this prop def
            if (resolveHttpValuesUrl != null
                    && resolveHttpValuesUrl.contains("property/propSheetDef/")) {
                unfilledPropertyJson.put("resolveHttpValuesUrl", testHttpValuesUrl + "/"
                        + unfilledPropertyJson.getString("name"));
            }
        }
        result.put("unfilledProperties", unfilledPropertiesJson);

        // A process whose graph has no root activity gets no "rootActivity" key at all.
        ActivityGraph graph = target.getActivityGraph();
        Activity activity = graph.getRootActivity();
        if (activity != null) {
            // An older root that is not a GraphActivity is converted in place by the upgrader. The
            // root is then read again, because the old reference would still point at the
            // pre-upgrade activity.
            if (!(activity instanceof GraphActivity)) {
                new ActivityGraphUpgrader().upgrade(graph);
                activity = graph.getRootActivity();
            }
            result.put("rootActivity", ActivityResource.getInstance().toJSON(activity));
        }

        // Only drafts can have a pending promotion, so live processes leave out this key.
        if (target instanceof DraftComponentProcess) {
            result.put("promotionPending",
                getComponentProcessPromotionFactory().isPromotionPending(
                    (DraftComponentProcess) target));
        }

        return result;
    }

    /**
     * Starts from the basic JSON and takes out the id, version count, version and commit, so an
     * import elsewhere is not tied to this stored copy. A null name becomes "" through
     * trimToEmpty. The status, path and deleted keys stay in.
     */
    @Override
    protected JSONObject getExportJSON(ComponentProcess target)
            throws Exception {
        JSONObject result = getBasicJSON(target);
        result.put("name", StringUtils.trimToEmpty(target.getName()));
        result.remove("id");
        result.remove("versionCount");
        result.remove("version");
        result.remove("commit");

        // remove the parent role id on export
        result.remove("componentRoleId");

        PropSheetDef propSheetDef = target.getPropSheetDef();
        // Property definitions are exported in EXPORT form, and only when a property sheet exists.
        // Without one the export has no "propDefs" key.
        if (propSheetDef != null) {
            result.put("propDefs", PropDefResource.getInstance()
                    .toJSON(propSheetDef.getPropDefList(), JSONOutputType.EXPORT));
        }

        // The cast needs the graph to be a VersionedActivityGraph; any other type throws
        // ClassCastException. The root activity is upgraded here the same way as in
        // getExtendedJSON before it is serialized with the export flag.
        VersionedActivityGraph graph = (VersionedActivityGraph) target.getActivityGraph();
        Activity activity = graph.getRootActivity();
        if (activity != null) {
            if (!(activity instanceof GraphActivity)) {
                new ActivityGraphUpgrader().upgrade(graph);
                activity = graph.getRootActivity();
            }
            result.put("rootActivity", ActivityResource.getInstance().toJSON(activity, true));
        }

        return result;
    }

    /**
     * Only UUID ids are accepted, and any other type throws IllegalArgumentException. A null id
     * fails the instanceof test and then throws NullPointerException at id.getClass().
     */
    @Override
    public ComponentProcess restore(Object id) {
        ComponentProcess result;
        if (id instanceof UUID) {
            result = getComponentProcessFactory().getComponentProcessForId((UUID) id);
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
        return result;
    }

    /**
     * Returns one stored version of the process with every output level that AbstractResource
     * combines under ALL.
     */
    @GET
    @Path("/{componentProcessId}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getComponentProcess(
            @PathParam("componentProcessId") UUID componentProcessId,
            @PathParam("version") Integer version)
            throws Exception {
        ComponentProcess componentProcess =
                getComponentProcessFactory().getComponentProcessForId(componentProcessId, version);
        JSONObject result = toJSON(componentProcess, JSONOutputType.ALL);
        return result;
    }

    /**
     * Reads the draft copy at the given version. If safe edit is turned off it throws before any
     * lookup.
     */
    @GET
    @Path("/draft/{componentProcessId}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getDraftComponentProcess(
            @PathParam("componentProcessId") UUID componentProcessId,
            @PathParam("version") Integer version)
            throws Exception {
        if (!Features.isSafeEditEnabled()) {
            throw new UnsupportedOperationException("This feature is not yet implemented");
        }

        ComponentProcess componentProcess =
                getComponentProcessFactory().getDraftComponentProcessForId(componentProcessId, version);
        JSONObject result = toJSON(componentProcess, JSONOutputType.ALL);
        return result;
    }

    /**
     * Same as the per-process tree but with no process. Because the id is null, the Manual Task
     * entry is left out.
     */
    @GET
    @Path("/activityTree")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentProcessActivityTree()
            throws Exception {
        return getComponentProcessActivityTree(null);
    }

    /**
     * Builds the palette of step types for the process editor. The top level holds Finish, a
     * Utility Steps folder, every plugin command entry, copied activities and resource discovery
     * activities, in that order.
     */
    @GET
    @Path("/{componentProcessId}/activityTree")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentProcessActivityTree(
            @PathParam("componentProcessId") UUID componentProcessId)
            throws Exception {
        // The lookup runs for the given id before anything is built. Its return value is not kept.
        if (componentProcessId != null) {
            getComponentProcessFactory().getComponentProcessForId(componentProcessId);
        }

        JSONArray result = new JSONArray();
        JSONObject endTask = new JSONObject();
        endTask.put("type", "finish");
        endTask.put("name", TranslateUtil.getInstance().getValue("Finish"));
        // A new random id on every request, so the Finish entry's id differs from call to call.
        endTask.put("id", UUID.randomUUID().toString());
        result.put(endTask);

        JSONArray utilitySteps = new JSONArray();

        JSONObject utilityFolder = new JSONObject();
        utilityFolder.put("name", TranslateUtil.getInstance().getValue("Utility Steps"));
        utilityFolder.put("type", "folder");
        // The empty utilitySteps array is placed in the folder first. Because it is the same
        // object, every step added below shows up inside the folder.
        utilityFolder.put("children", utilitySteps);
        utilityFolder.put("path", "/Utility Steps");
        result.put(utilityFolder);

        JSONObject acquireLock = new JSONObject();
        acquireLock.put("type", "acquireLock");
        acquireLock.put("name", TranslateUtil.getInstance().getValue("Acquire Lock"));
        acquireLock.put("path", "/Utility Steps/Acquire Lock");
        utilitySteps.put(acquireLock);

        JSONObject releaseLock = new JSONObject();
        releaseLock.put("type", "releaseLock");
        releaseLock.put("name", TranslateUtil.getInstance().getValue("Release Lock"));
        releaseLock.put("path", "/Utility Steps/Release Lock");
        utilitySteps.put(releaseLock);

        JSONObject setStatusTask = new JSONObject();
        setStatusTask.put("type", "setStatus");
        setStatusTask.put("name", TranslateUtil.getInstance().getValue("Set Status"));
        setStatusTask.put("path", "/Utility Steps/Set Status");
        utilitySteps.put(setStatusTask);

        JSONObject switchTask = new JSONObject();
        switchTask.put("type", "switch");
        switchTask.put("name", TranslateUtil.getInstance().getValue("Switch"));
        switchTask.put("path", "/Utility Steps/Switch Task");
        utilitySteps.put(switchTask);

        JSONObject joinTask = new JSONObject();
        joinTask.put("type", "join");
        joinTask.put("name", TranslateUtil.getInstance().getValue("Join"));
        joinTask.put("path", "/Utility Steps/Join");
        utilitySteps.put(joinTask);
        
        JSONObject noteTask = new JSONObject();
        noteTask.put("type", "note");
        noteTask.put("name", TranslateUtil.getInstance().getValue("Note"));
        noteTask.put("path", "/Utility Steps/Note");
        utilitySteps.put(noteTask);
        
        // A manual task is offered only when the tree is asked for on a specific process.
        if (componentProcessId != null) {
            JSONObject manualTask = new JSONObject();
            manualTask.put("type", "componentManualTask");
            manualTask.put("name", TranslateUtil.getInstance().getValue("Manual Task"));
            manualTask.put("path", "/Utility Steps/Manual Task");
            utilitySteps.put(manualTask);
        }

        JSONObject addInventory = new JSONObject();
        addInventory.put("type", "addResourceInventory");
        addInventory.put("name", TranslateUtil.getInstance().getValue("Add Inventory Status"));
        addInventory.put("path", "/Utility Steps/Add Inventory Status");
        utilitySteps.put(addInventory);

        JSONObject removeInventory = new JSONObject();
        removeInventory.put("type", "removeResourceInventory");
        removeInventory.put("name", TranslateUtil.getInstance().getValue("Remove Inventory Status"));
        removeInventory.put("path", "/Utility Steps/Remove Inventory Status");
        utilitySteps.put(removeInventory);

        JSONObject componentProcessTask = new JSONObject();
        componentProcessTask.put("type", "componentProcess");
        componentProcessTask.put("name", TranslateUtil.getInstance().getValue("Run Component Process"));
        componentProcessTask.put("path", "/Utility Steps/Run Component Process");
        utilitySteps.put(componentProcessTask);

        JSONObject genericProcessTask = new JSONObject();
        genericProcessTask.put("type", "runProcess");
        genericProcessTask.put("name", TranslateUtil.getInstance().getValue("Run Generic Process"));
        genericProcessTask.put("path", "/Utility Steps/Run Generic Process");
        utilitySteps.put(genericProcessTask);

        // Plugin entries are copied one by one into the top-level array rather than nested as one
        // element.
        JSONArray allPluginSteps = CommandResource.getInstance().getPluginCommandTree();
        for (int i = 0; i < allPluginSteps.length(); i++) {
            result.put(allPluginSteps.get(i));
        }
        // Copied activities are filtered using these two step types as extra acceptable types,
        // together with the singleton set passed beside them.
        Set<String> additionalAcceptableStepTypes = new HashSet<String>();
        additionalAcceptableStepTypes.add("plugin");
        additionalAcceptableStepTypes.add("componentProcess");
        CopiedActivityResource.getInstance().addCopiedActivitiesToJSON(result,
            additionalAcceptableStepTypes, Collections.singleton("APPLICATION"));

        ResourceDiscoveryActivityResource.getInstance().addResourceDiscoveryActivitiesToJSON(result);

        return result;
    }

    /**
     * Lists the commits in the order getCommits returns them and numbers them from 1. With three
     * commits the entries get versions 1, 2 and 3. Each committer's display name is used when a
     * user by that name exists; otherwise the raw name stored in the commit is shown.
     */
    @GET
    @Path("/{componentProcessId}/changelog")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentProcessChangelog(
            @PathParam("componentProcessId") UUID componentProcessId)
            throws Exception {
        ComponentProcess componentProcess =
                getComponentProcessFactory().getComponentProcessForId(componentProcessId);
        JSONArray result = new JSONArray();
        List<Commit> commits = getComponentProcessFactory().getCommits(componentProcess);
        long counter = 0;
        for (Commit commit : commits) {
            counter++;
            long commitId = commit.getId();
            String committer = commit.getUser();
            SecurityUser user = SecurityConfiguration.getUserFactory().getUserByName(committer);
            long commitTime = commit.getTime();
            String comment = commit.getComment();
            JSONObject historyEntry = new JSONObject();
            historyEntry.put("version", counter);
            historyEntry.put("commitId", commitId);
            if (user != null) {
                historyEntry.put("committer", user.getDisplayName());
            }
            else {
                historyEntry.put("committer", committer);
            }
            historyEntry.put("commitTime", commitTime);
            historyEntry.put("comment", comment);
            result.put(historyEntry);
        }
        return result;
    }

    /**
     * The permission check runs before the flag changes. The response is always an empty object,
     * and this method makes no explicit save call.
     */
    @PUT
    @Path("/{componentProcessId}/inactivate")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject inactivateComponentProcess(
            @PathParam("componentProcessId") UUID componentProcessId)
            throws Exception {
        ComponentProcess componentProcess =
                getComponentProcessFactory().getComponentProcessForId(componentProcessId);
        assertManageProcesses(componentProcess);
        componentProcess.setActive(false);
        return new JSONObject();
    }

    /**
     * Same as inactivate, with the active flag set to true.
     */
    @PUT
    @Path("/{componentProcessId}/activate")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject activateComponentProcess(
            @PathParam("componentProcessId") UUID componentProcessId)
            throws Exception {
        ComponentProcess componentProcess =
                getComponentProcessFactory().getComponentProcessForId(componentProcessId);
        assertManageProcesses(componentProcess);
        componentProcess.setActive(true);
        return new JSONObject();
    }

    /**
     * The version arrives in a header and is compared with the relative version of the draft (with
     * safe edit) or the live process. For example, header 4 against stored 5 returns 409 CONFLICT
     * without parsing the body. A missing "comment" gives an empty string through optString.
     */
    @PUT
    @Path("/{componentProcessId}/saveActivities")
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveActivities(@PathParam("componentProcessId") UUID componentProcessId,
            @HeaderParam("componentProcessVersion") int componentProcessVersion, String input)
            throws Exception {
        ComponentProcess componentProcess = null;

        if (Features.isSafeEditEnabled()) {
            componentProcess =
                getComponentProcessFactory().getDraftComponentProcessForId(componentProcessId);
        }
        else {
            componentProcess =
                getComponentProcessFactory().getComponentProcessForId(componentProcessId);
        }

        assertManageProcesses(componentProcess);

        Response response;
        if (componentProcess.getPersistenceData().getRelativeVersion() != componentProcessVersion) {
            response = Response.status(Response.Status.CONFLICT).build();
        }
        else {
            JSONObject submittedJson = new JSONObject(input);
            String comment = submittedJson.optString("comment");
            getComponentProcessFactory().saveActivities(componentProcess, submittedJson, comment);
            response = Response.status(Response.Status.OK).build();
        }
        return response;
    }

    /**
     * Creates or updates a process from the request body and returns it at BASIC plus LINKED
     * level.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveComponentProcess(String input)
            throws Exception {
        ComponentProcess componentProcess = saveComponentProcessInternal(input);
        JSONObject result = toJSON(componentProcess, JSONOutputType.BASIC, JSONOutputType.LINKED);
        return result;
    }

    /**
     * Parses every field, then creates a process when "existingId" is absent and updates that
     * process otherwise. The component is looked up only when "componentId" is given. An unknown
     * inventory or config action name throws IllegalArgumentException from valueOf before anything
     * is saved.
     */
    public ComponentProcess saveComponentProcessInternal(String input)
            throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        UUID componentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "componentId");
        Component component = null;
        if (componentId != null) {
            component = getComponentFactory().getComponentForId(componentId);
        }
        UUID componentTemplateId =
                JSONUtilities.getUUIDFromJsonObject(submittedJson, "componentTemplateId");
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String defaultWorkingDir =
                JSONUtilities.getStringFromJsonObject(submittedJson, "defaultWorkingDir");
        Boolean takesVersion = JSONUtilities.getBooleanFromJsonObject(submittedJson, "takesVersion");
        String typeString =
                JSONUtilities.getStringFromJsonObject(submittedJson, "inventoryActionType");
        String status = JSONUtilities.getStringFromJsonObject(submittedJson, "status");
        String configTypeString =
                JSONUtilities.getStringFromJsonObject(submittedJson, "configActionType");
        String requiredRoleId =
                JSONUtilities.getStringFromJsonObject(submittedJson, "requiredRoleId");

        InventoryChange.ChangeType type = null;
        if (typeString != null) {
            type = InventoryChange.ChangeType.valueOf(typeString);
        }

        InventoryChange.ChangeType configType = null;
        if (configTypeString != null) {
            configType = InventoryChange.ChangeType.valueOf(configTypeString);
        }

        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        ComponentProcess componentProcess = null;
        if (existingId == null) {
            componentProcess =
                    saveNewComponentProcess(component, componentTemplateId, name, description,
                        defaultWorkingDir, takesVersion, requiredRoleId, type, status, configType);
        }
        else {
            // The version is read only on the update path, because a new process has nothing to
            // check against.
            int componentProcessVersion =
                    JSONUtilities.getIntegerFromJsonObject(submittedJson, "componentProcessVersion");
            componentProcess =
                    updateExistingComponentProcess(existingId, componentProcessVersion, name,
                        description, defaultWorkingDir, takesVersion, requiredRoleId, type, status,
                        configType);
        }
        return componentProcess;
    }

    /**
     * Returns the property definitions of one stored version, wrapped into a Response by
     * JSONUtilities.
     */
    @GET
    @Path("/{componentProcessId}/{version}/propDefs")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPropDefs(@PathParam("componentProcessId") UUID componentProcessId,
            @PathParam("version") Integer version)
            throws Exception {
        ComponentProcess componentProcess =
                getComponentProcessFactory().getComponentProcessForId(componentProcessId, version);
        JSONArray propDefJsonArray =
                PropSheetDefResource.getInstance()
                    .getPropDefs(componentProcess.getPropSheetDef());
        return JSONUtilities.jsonArrayToResponse(propDefJsonArray);
    }

    /**
     * Adds or updates one property definition on the live process. Unlike saveActivities, the
     * version comes in the body, and a mismatch throws a translatable error instead of returning
     * 409. The process is serialized before it is marked dirty, and the dirty flag is what marks
     * the changed sheet for saving.
     */
    @PUT
    @Path("/{componentProcessId}/savePropDef")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject savePropDef(@PathParam("componentProcessId") UUID componentProcessId,
            String input)
            throws Exception {
        ComponentProcess componentProcess =
                getComponentProcessFactory().getComponentProcessForId(componentProcessId);
        assertManageProcesses(componentProcess);
        JSONObject submittedJson = new JSONObject(input);

        int componentProcessVersion =
                JSONUtilities.getIntegerFromJsonObject(submittedJson, "componentProcessVersion");
        // For example, a client that opened version 3 while the stored relative version is now 4
        // is refused before any property changes.
        if (componentProcessVersion != componentProcess.getPersistenceData().getRelativeVersion()) {
            log.trace("Version mismatch: " + componentProcessVersion + ", "
                    + componentProcess.getPersistenceData().getRelativeVersion());
            throw new TranslatableException(
                    "Property not added. This process has been modified since you opened it. Refresh the page before making changes.");
        }

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String typeString = JSONUtilities.getStringFromJsonObject(submittedJson, "type");
        PropSheetDef group = componentProcess.getPropSheetDef();
        // Properties are matched by name. An existing definition is updated in place and the
        // submitted "type" is ignored; "type" is used only to create a missing one, and an unknown
        // type name throws from valueOf.
        PropDef propDef = group.getPropDef(name);
        if (propDef == null) {
            PropDef.PropDefType type = PropDef.PropDefType.valueOf(typeString);
            propDef = group.createPropDef(type, name);
        }
        PropDefResource.getInstance().setValuesFromJSON(propDef, submittedJson);
        JSONObject result = toJSON(componentProcess);
        componentProcess.getPersistenceData().setDirty(true);
        return result;
    }

    /**
     * The ".+" pattern lets the property name include slashes. A name that is not found is
     * skipped, but the process is still marked dirty.
     */
    @DELETE
    @Path("/{componentProcessId}/deletePropDef/{propertyName:.+}")
    public void deletePropDef(@PathParam("componentProcessId") UUID componentProcessId,
            @HeaderParam("componentProcessVersion") int componentProcessVersion,
            @PathParam("propertyName") String propertyName)
            throws Exception {
        ComponentProcess componentProcess =
                getComponentProcessFactory().getComponentProcessForId(componentProcessId);
        assertManageProcesses(componentProcess);

        if (componentProcessVersion != componentProcess.getPersistenceData().getRelativeVersion()) {
            log.trace("Version mismatch: " + componentProcessVersion + ", "
                    + componentProcess.getPersistenceData().getRelativeVersion());
            throw new TranslatableException(
                    "Property not removed. This process has been modified since you opened it. Refresh the page before making changes.");
        }

        PropSheetDef group = componentProcess.getPropSheetDef();
        PropDef propDef = group.getPropDef(propertyName);
        if (propDef != null) {
            group.removePropDef(propDef);
        }
        componentProcess.getPersistenceData().setDirty(true);
    }

    /**
     * Tries out HTTP value settings sent as query parameters against the property sheet of the
     * component process with this id. The lookup, label filter, Range header and response handling
     * are all passed to PropSheetDefResource.
     */
    @GET
    @Path("/{applicationProcessId}/propDefs/resolveHttpValues")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray testHttpPropDefValues(@PathParam("applicationProcessId") UUID processId,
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
            @QueryParam("propDefName") String propDefName)
            throws Exception {

        ComponentProcess process = getComponentProcessFactory().getComponentProcessForId(processId);
        PropSheetDefParam propSheetDef = new PropSheetDefParam(process.getPropSheetDef());

        return PropSheetDefResource.getInstance()
                .testDefaultHttpValues(propSheetDef, labelFilter, range, response,
                        httpUrl, httpUsername, httpFormat, httpBasePath, httpValuePath,
                        httpLabelPath, httpPassword, propDefName);
    }

    /**
     * Resolves HTTP values for a stored property definition by name. The resolveHttpValuesUrl
     * entries built in getExtendedJSON point here.
     */
    @GET
    @Path("/{processId}/propDefs/resolveHttpValues/{propDefName}")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray resolveHttpPropDefValues(@PathParam("processId") UUID processId,
            @PathParam("propDefName") String propDefName,
            @QueryParam("label") String labelFilter,
            @HeaderParam("Range") String range,
            @Context HttpServletResponse response)
            throws Exception {

        ComponentProcess process = getComponentProcessFactory().getComponentProcessForId(processId);
        PropSheetDefParam propSheetDef = new PropSheetDefParam(process.getPropSheetDef());

        return PropSheetDefResource.getInstance().resolveHttpValues(propSheetDef,
                propDefName, labelFilter, range, response);
    }

    /**
     * Applies imported or upgraded JSON to an existing process: scalar fields, inventory status,
     * property definitions and the activity graph. Whatever the JSON helpers return for absent
     * keys is passed straight to the setters. The isUpgrade flag is passed only to
     * importPropertyDefs.
     */
    public void updateProcessFromJson(JSONObject submittedJson, ComponentProcess componentProcess,
            boolean isUpgrade) throws JSONException, Exception {
        assertManageProcesses(componentProcess);

        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String defaultWorkingDir =
                JSONUtilities.getStringFromJsonObject(submittedJson, "defaultWorkingDir");
        Boolean takesVersion = JSONUtilities.getBooleanFromJsonObject(submittedJson, "takesVersion");
        Boolean active = JSONUtilities.getBooleanFromJsonObject(submittedJson, "active");

        String typeString =
                JSONUtilities.getStringFromJsonObject(submittedJson, "inventoryActionType");
        String statusName = JSONUtilities.getStringFromJsonObject(submittedJson, "status");
        String configTypeString =
                JSONUtilities.getStringFromJsonObject(submittedJson, "configActionType");

        // A non-blank status name that has no inventory status yet is created as an INVENTORY
        // status first. For example, "Deployed" is created and then stored on the process below.
        if ((statusName != null) && (statusName.trim().length() > 0)) {
            Status status = getStatusFactory().getInventoryStatus(statusName);
            if (status == null) {
                getStatusFactory().createStatus(Status.StatusType.INVENTORY, statusName);
            }
        }

        componentProcess.setDescription(description);
        componentProcess.setDefaultWorkingDir(defaultWorkingDir);
        componentProcess.setTakesVersion(takesVersion);
        componentProcess.setActive(active);

        InventoryChange.ChangeType type = null;
        if (typeString != null) {
            type = InventoryChange.ChangeType.valueOf(typeString);
        }
        componentProcess.setInventoryActionType(type);
        componentProcess.setStatus(statusName);

        InventoryChange.ChangeType configType = null;
        if (configTypeString != null) {
            configType = InventoryChange.ChangeType.valueOf(configTypeString);
        }
        componentProcess.setConfigActionType(configType);

        PropSheetDef group = componentProcess.getPropSheetDef();
        // Property definitions are imported into the process's existing sheet rather than a new
        // one.
        JSONArray propDefs = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "propDefs");
        PropDefResource.getInstance().importPropertyDefs(group, propDefs, isUpgrade);

        JSONObject rootActivity =
                JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "rootActivity");
        // Only TranslatableException is rewrapped, with the component and process names when a
        // component exists. Other exceptions propagate unchanged.
        try {
            importProcessActivities(componentProcess, rootActivity);
        }
        catch (TranslatableException e) {
            if (componentProcess.getComponent() != null) {
                throw new TranslatableException(
                        "Error importing component with name %s because of error importing component process %s : %s",
                        e, componentProcess.getComponent().getName(), componentProcess.getName(),
                        e.getMessage());
            }
            else {
                throw new TranslatableException("Error importing component because of : %s", e,
                        e.getMessage());
            }
        }
    }

    // Private ------------------------------------------------------------------------------------

    private void importProcessActivities(ComponentProcess proc, JSONObject rootActivityJson)
            throws Exception {
        // The permission check runs again here, so this method is guarded even when called alone.
        // The graph's root is then replaced by the activity built from the JSON.
        assertManageProcesses(proc);
        Activity rootActivity = ActivityResource.getInstance().fromJSON(rootActivityJson);
        proc.getActivityGraph().setRootActivity(rootActivity);
    }

    /**
     * The component template's permission takes precedence: when the process has a template, only
     * the template is checked for "Manage Processes"; otherwise the component is checked. Each
     * check throws SecurityException when the action is not allowed.
     */
    private void assertManageProcesses(ComponentProcess process) throws SecurityException {
        ComponentTemplate template = process.getComponentTemplate();
        if (template != null) {
            template.assertAction("Manage Processes");
        }
        else {
            Component component = process.getComponent();
            if (component != null) {
                component.assertAction("Manage Processes");
            }
        }
    }

    // Delete
    @DELETE
    @Path("{componentProcessId}")
    public void deleteComponentProcess(
            @PathParam("componentProcessId") UUID componentProcessId) {
        // A SecurityException raised by the lookup or by delete is rethrown as a translatable
        // permission message. Other exceptions pass through unchanged.
        try {
            ComponentProcess componentProcess =
                    getComponentProcessFactory().getComponentProcessForId(componentProcessId);
            componentProcess.delete();
        }
        catch (SecurityException e) {
            throw new TranslatableException("User does not have permission to delete this process.", e,
                    e.getMessage());
        }
    }

    /**
     * Collects the active processes of an application's components, optionally only for components
     * carrying a tag, and keeps one process per name. Every component must pass assertRead, even
     * ones the tag filter skips.
     */
    @GET
    @Path("unique/{applicationId}/{tagId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getUniqueComponentProcessesForComponentsWithTagForApplication(
            @PathParam("applicationId") ApplicationParam applicationParam,
            @PathParam("tagId") String tagId) throws Exception {

        Application application = applicationParam.getValue();
        application.assertRead();
        Tag tag = null;
        // "-1" means no tag filter. Any other value must parse as a UUID, or fromString throws
        // IllegalArgumentException.
        if (!tagId.equals("-1")) {
            UUID tagUUID = UUID.fromString(tagId);
            tag = getTagFactory().getTagForId(tagUUID);
        }

        List<Component> components = application.getComponentList();
        Set<ComponentProcess> processes = new HashSet<ComponentProcess>();
        Set<String> procNames = new HashSet<String>();
        for (Component component : components) {
            component.assertRead();
            if (tag == null || component.getTags().contains(tag)) {
                for (ComponentProcess process : component.getActiveComponentProcessList()) {
                    // The first process seen for a name wins, in component-list order. If
                    // components A and B both have "Deploy", only A's is returned. The result
                    // comes from a HashSet, so output order is not fixed.
                    if (!procNames.contains(process.getName())) {
                        procNames.add(process.getName());
                        processes.add(process);
                    }
                }
            }
        }

        return toJSON(processes, new JSONOutputType[] {JSONOutputType.BASIC});
    }

    /**
     * Promotes a draft version, or submits it for approval when the system requires approval. A
     * version of zero or less returns 400 with a plain-text reason before any lookup.
     */
    @PUT
    @Path("promote/{componentProcessId}/{version}")
    @Produces({MediaType.TEXT_PLAIN})
    public Response submitComponentProcessDraftForPromotion(
            @PathParam("componentProcessId") UUID processId,
            @PathParam("version") int version) {

        if (!Features.isSafeEditEnabled()) {
            throw new UnsupportedOperationException("This feature is not yet implemented");
        }

        if (version <= 0) {
            return Response.status(400)
                .entity("Must specify a particular version of the process to promote.").build();
        }

        DraftComponentProcess draft =
                getComponentProcessFactory().getDraftComponentProcessForId(processId, version);

        if (SystemConfiguration.getInstance().isRequireProcessPromotionApproval()) {
            getComponentProcessPromotionFactory().submitDraftForPromotion(draft);
        }
        else {
            getComponentProcessFactory().promoteDraft(draft);
        }

        return Response.ok().build();
    }

    // Private --------------------------------------------------------------------------------------

    private ComponentProcess saveNewComponentProcess(Component component,
            UUID componentTemplateId, String name, String description, String defaultWorkingDir,
            Boolean takesVersion, String requiredRoleId, InventoryChange.ChangeType type, String status,
            InventoryChange.ChangeType configType) {
        ComponentProcess componentProcess = null;
        if (component != null) {
            componentProcess = getComponentProcessFactory().createComponentProcess(component, name);
        }
        else if (componentTemplateId != null) {
            ComponentTemplate componentTemplate = null;
            componentTemplate =
                    getComponentTemplateFactory().getComponentTemplateForId(componentTemplateId);
            if (componentTemplate != null) {
                componentProcess =
                        getComponentProcessFactory().createComponentProcess(componentTemplate, name);
            }
            else {
                throw new TranslatableException("The specified component template could not be found.");
            }
        }
        else {
            throw new TranslatableException("Must specify either a component ID or a component template ID.");
        }

        getComponentProcessFactory().updateComponentProcess(componentProcess, name, description,
                defaultWorkingDir, takesVersion, requiredRoleId, type, status, configType);

        if (Features.isSafeEditEnabled()) {
            ComponentProcess draft =
                getComponentProcessFactory().getDraftComponentProcessForId(
                    componentProcess.getId());

            getComponentProcessFactory().updateComponentProcess(draft, name, description,
                defaultWorkingDir, takesVersion, requiredRoleId, type, status, configType);
        }

        return componentProcess;
    }

    /**
     * Loads the draft (with safe edit) or the live process, checks permission, then compares
     * versions. A stale version throws before any field changes, and otherwise every field is
     * written through the factory.
     */
    private ComponentProcess updateExistingComponentProcess(UUID existingId,
            int componentProcessVersion, String name, String description,
            String defaultWorkingDir, Boolean takesVersion, String requiredRoleId,
            InventoryChange.ChangeType type, String status, InventoryChange.ChangeType configType) {

        ComponentProcess componentProcess = null;
        if (Features.isSafeEditEnabled()) {
            componentProcess = getComponentProcessFactory().getDraftComponentProcessForId(existingId);
        }
        else {
            componentProcess = getComponentProcessFactory().getComponentProcessForId(existingId);
        }

        assertManageProcesses(componentProcess);

        if (componentProcessVersion != componentProcess.getPersistenceData()
            .getRelativeVersion()) {
            log.trace("Version mismatch: " + componentProcessVersion + ", "
                    + componentProcess.getPersistenceData().getRelativeVersion());
            throw new TranslatableException(
                    "Process not saved. This process has been modified since you opened it. Refresh the page before making changes.");
        }

        getComponentProcessFactory().updateComponentProcess(componentProcess, name, description,
                defaultWorkingDir, takesVersion, requiredRoleId, type, status, configType);

        return componentProcess;
    }

    /**
     * The factory getters below ask FactoryLookup on every call; nothing is cached in the
     * resource.
     */
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

    private ComponentProcessPromotionFactory getComponentProcessPromotionFactory() {
        return FactoryLookup.getComponentProcessPromotionFactory();
    }
}
